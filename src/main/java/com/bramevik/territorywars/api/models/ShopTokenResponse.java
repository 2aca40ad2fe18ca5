/*
 * Response model carrying a single token string returned by the server.
 */
package com.bramevik.territorywars.api.models;

public class ShopTokenResponse extends Response
{
    public String token;
}
