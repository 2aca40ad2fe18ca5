/*
 * Registration request carrying a username, an email address and a client hash.
 */
package com.bramevik.territorywars.api.models;

import com.bramevik.territorywars.api.AbstractModel;

public class RegisterRequest extends AbstractModel
{
    public String username;
    public String email;
    public String clientHash;
}
