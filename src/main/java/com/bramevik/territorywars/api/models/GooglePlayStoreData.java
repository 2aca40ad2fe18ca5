/*
 * Plain holder for store purchase fields, carried as the data of BuyInPlayRequest.
 */
package com.bramevik.territorywars.api.models;

public class GooglePlayStoreData {
	
	public String orderId;
	public String packageName;
	public String purchaseToken;
	public String signature;
}
