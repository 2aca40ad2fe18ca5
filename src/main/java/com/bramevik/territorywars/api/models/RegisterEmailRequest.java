/*
 * Request model carrying a single email address to register with the account.
 */
package com.bramevik.territorywars.api.models;

import com.bramevik.territorywars.api.AbstractModel;

public class RegisterEmailRequest extends AbstractModel {
	public String email;
}
