/*
 * Request model that identifies an account by its username or email address.
 */
package com.bramevik.territorywars.api.models;

import com.bramevik.territorywars.api.AbstractModel;

public class PinRequest extends AbstractModel
{
    public String usernameOrEmail;
}
