/*
 * Purchase request pairing a token and product name with store purchase data.
 */
package com.bramevik.territorywars.api.models;

import com.bramevik.territorywars.api.AbstractModel;

public class BuyInPlayRequest extends AbstractModel
{
    
	public String token;
	public String productName;
	public GooglePlayStoreData data;
}
