/*
 * Adds nothing to UserRequest, so it sends only the usernameOrEmail field.
 */
package com.bramevik.territorywars.api.models;

public class FriendRequest extends UserRequest
{
}
