/*
 * Server response model holding an access token and its matching secret.
 */
package com.bramevik.territorywars.api.models;

public class AuthenticationResponse extends Response
{
    public String accessToken;
    public String accessTokenSecret;
}
