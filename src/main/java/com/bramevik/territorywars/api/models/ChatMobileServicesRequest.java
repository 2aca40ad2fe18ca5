/*
 * Chat message request with capitalised field names, built on the mobile-services model base.
 */
package com.bramevik.territorywars.api.models;

import com.bramevik.territorywars.api.AbstractMobileServicesModel;

public class ChatMobileServicesRequest extends AbstractMobileServicesModel {

	public long GameId;
	public String Text;
}
