/*
 * Request model holding the single new username value to send.
 */
package com.bramevik.territorywars.api.models;

import com.bramevik.territorywars.api.AbstractModel;

public class ChangeUsernameRequest extends AbstractModel {

	public String username;
}
