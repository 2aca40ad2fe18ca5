/*
 * Empty base for server responses; Monitor only accepts Response subtypes as its type.
 */
package com.bramevik.territorywars.api.models;

import com.bramevik.territorywars.api.AbstractModel;

public class Response extends AbstractModel
{

}
