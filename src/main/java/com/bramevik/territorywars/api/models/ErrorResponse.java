/*
 * Response carrying an error message; Monitor hands it to watchers when requests fail.
 */
package com.bramevik.territorywars.api.models;

public class ErrorResponse extends Response
{
	public String message;
}
