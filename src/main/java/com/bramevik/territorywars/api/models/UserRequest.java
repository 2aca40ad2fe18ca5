/*
 * Request identifying a user by username or email; FriendRequest extends it unchanged.
 */
package com.bramevik.territorywars.api.models;

import com.bramevik.territorywars.api.AbstractModel;

public class UserRequest extends AbstractModel {
	public String usernameOrEmail;
}
