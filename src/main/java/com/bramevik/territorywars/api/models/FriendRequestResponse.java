/*
 * Response returning the User object for the friend this request concerns.
 */
package com.bramevik.territorywars.api.models;

import com.bramevik.territorywars.models.User;

public class FriendRequestResponse extends Response
{
	public User friend;
}
