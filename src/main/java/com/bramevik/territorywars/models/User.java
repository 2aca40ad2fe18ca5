/*
 * A user identified by id and username.
 */
package com.bramevik.territorywars.models;

import com.bramevik.territorywars.api.AbstractModel;

public class User extends AbstractModel {

	public int id;
	public String username;
	
	@Override
	public boolean equals(Object o) {
		// Requires the exact User class, so a GamePlayer is never equal to a User; username
		// comparison accepts null.
		if (o != null && o.getClass() == User.class) {
			User u = (User) o;
			
			return u.id == id && (u.username == null ? username == null : u.username.equals(username));
		}
		else return false;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
