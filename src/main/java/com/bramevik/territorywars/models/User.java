package com.bramevik.territorywars.models;

import com.bramevik.territorywars.api.AbstractModel;

public class User extends AbstractModel {

	public int id;
	public String username;
	
	@Override
	public boolean equals(Object o) {
		// Throws NullPointerException if o is null or if the other user's username is null;
		// hashCode is not overridden to match.
		if (o.getClass() == User.class) {
			User u = (User) o;
			
			return u.id == id && u.username.equals(username);
		}
		else return false;
	}
}
