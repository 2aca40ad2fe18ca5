/*
 * Sign-in payload of a token and client hash; it extends no model base.
 */
package com.bramevik.territorywars.api.models;

public class GPlusSignInRequest {
	public String token;
	public String clientHash;
}
