/*
 * Response model wrapping a single User object returned by the server.
 */
package com.bramevik.territorywars.api.models;

import com.bramevik.territorywars.models.User;

public class UserResponse extends Response
{
	public User user;
}
