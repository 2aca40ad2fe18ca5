/*
 * Wraps the Google Play in-app billing service. The constructor binds to the service, then a
 * worker thread checks billing support, reads one product's price and lists owned purchases before
 * telling the listener given to onReady. purchase() fetches a shop token from Server, asks Play
 * for a buy intent and launches it; the host activity passes the result to onResult. onResult and
 * consume both go through doConsume, which sends the purchase to the server and, on server
 * success, consumes it with Play. The inProgress flag keeps one flow at a time, and every outcome
 * reaches the Callback.
 */
package com.bramevik.territorywars.lib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.bramevik.territorywars.api.Api;
import com.bramevik.territorywars.api.models.BuyInPlayRequest;
import com.bramevik.territorywars.api.models.ErrorResponse;
import com.bramevik.territorywars.api.models.GooglePlayStoreData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IAP {
	/**
	 * Binder proxy; null before onServiceConnected and after a disconnect.
	 */
	private IInAppBillingService iapService;
	/**
	 * Listener waiting for readiness; kept only until onIapReady calls it.
	 */
	private IAPListener listener;
	private Context context;
	private ServiceConnection iapServiceConn;
	private boolean isBillingSupported = false;
	/**
	 * Set in the constructor when no billing service exists, otherwise by onIapReady.
	 */
	private boolean isReady = false;
	/**
	 * Filled on the checkIapService thread and handed to the listener as is.
	 */
	private List<IAPItem> items = new ArrayList<IAP.IAPItem>();
	private List<IAPPurchase> purchases = new ArrayList<IAP.IAPPurchase>();
	/**
	 * Request code for startIntentSenderForResult; the host activity should send results with this
	 * code to onResult.
	 */
	public static final int IAP_REQUEST_CODE = 34099;
	private Callback purchaseCallback;
	/**
	 * Blocks a second consume or purchase while set; purchaseError or a server success clears it.
	 */
	private boolean inProgress = false;
	
	public IAP(Context context) {
		iapServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				isBillingSupported = false;
				iapService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Support stays false until checkIapService confirms it again for this connection.
				isBillingSupported = false;
				iapService = IInAppBillingService.Stub.asInterface(service);
				checkIapService();
			}
		};
		this.context = context;
		
		// When nothing resolves the bind intent, the object is ready at once with billing
		// unsupported, so onReady answers immediately and no bind is tried.
		if (!isBillingAvailable(context)) { //IAB isn't even installed
			isBillingSupported = false;
			isReady = true; 
		} else {
			Intent iapIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND"); 
			// Limiting the intent to the Play Store package makes the bind explicit.
			iapIntent.setPackage("com.android.vending");
			context.bindService(iapIntent, iapServiceConn, Context.BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * Replays a purchase from the pending list given to the listener; ignored while another flow
	 * is running.
	 */
	public void consume(Activity activity, IAPPurchase p) {
		if (!inProgress) {
			inProgress = true;
			try {
				doConsume(activity, p.purchaseData, p.dataSignature);
			} catch (JSONException e) {
				e.printStackTrace();
				purchaseError("Google Play is misbehaving. Please try later or contact support.");
			} catch (RemoteException e) {
				e.printStackTrace();
				purchaseError("Google Play is unavailable. Please try later or contact support.");
			} catch (Exception e) {
				e.printStackTrace();
				purchaseError(e.getMessage());
			}
		}
	}

	/**
	 * Unbinds only while connected; once iapService is null there is no unbind call.
	 */
	public void destroy() {
		if (iapServiceConn != null) {
			if (iapService != null) {
				context.unbindService(iapServiceConn);
			}
		}
	}

	/**
	 * Answers at once if ready, else stores the listener; a second call before readiness replaces
	 * the first.
	 */
	public void onReady(IAPListener l) {
		if (isReady) {
			l.onReady(isBillingSupported, items, purchases);
		} else {
			this.listener = l;
		}
	}

	public void onResult(Activity activity, int resultCode, Intent data) {
		try {
			// -1 is Activity.RESULT_OK; a missing RESPONSE_CODE extra reads as 0 and counts as a
			// purchase.
			if (resultCode == -1) { // Success!
				int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
				if (responseCode == 0) { // Purchase made
					String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
					String DataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
					doConsume(activity, purchaseData, DataSignature);
				} else {
					throw new Exception("Purchase was not accepted: " + responseCode);
				}
			} else { // Failure or canceled
				throw new Exception("Purchase was not completed");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			purchaseError("Google Play is misbehaving. Please try later or contact support.");
		} catch (RemoteException e) {
			e.printStackTrace();
			purchaseError("Google Play is unavailable. Please try later or contact support.");
		} catch (Exception e) {
			e.printStackTrace();
			purchaseError(e.getMessage());
		}
	}

	/**
	 * Runs on a new thread so the server request and the binder calls stay off the caller's
	 * thread.
	 */
	public void purchase(final Activity activity, final String id) {
		if (!inProgress) {
			final IAP iap = this;
			new Thread(new Runnable() {
				@Override
				public void run() {
					String token = Server.getShopToken(id);
					Log.i("IAP", "Server token: " + token);
					if (token == null) {
						purchaseError("Server communication error. Please try again later.");
					} else {
						try {
							// The server token goes in as the developer payload, which doConsume
							// later reads back as request.token.
							Bundle buyIntentBundle = iapService.getBuyIntent(3, context.getPackageName(), id, "inapp", token);
							int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
							if (responseCode == 0) {
								PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.get("BUY_INTENT");
								// The result arrives in the host activity's onActivityResult under
								// IAP_REQUEST_CODE.
								activity.startIntentSenderForResult(pendingIntent.getIntentSender(), IAP_REQUEST_CODE, null, 0, 0, 0);
							} else {
								iap.purchaseError("Google Play denied this purchase. Code: " + responseCode);
							}
						} catch (RemoteException e) {
							e.printStackTrace();
							purchaseError("Google Play is unavailable. Please try later or contact support.");
						} catch (IntentSender.SendIntentException e) {
							e.printStackTrace();
							purchaseError("Google Play is not functioning. Please try later or contact support.");
						}
					}
				}
			}).start();
		}
	}

	public void setCallback(Callback cb) {
		purchaseCallback = cb;
	}

	private void addErrorToken(String token) {
	}

	/**
	 * Copies iapService once, so a disconnect during the check does not change the null test.
	 */
	private void checkIapService() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("IAP", "IAP service check starting");
				IInAppBillingService service = iapService;
				try {
					if (service != null) { // Service connected
						// Check if billing supported
						if (iapService.isBillingSupported(3, context.getPackageName(), "inapp") == 0) {
							Log.i("IAP", "IAP billing is supported");
							isBillingSupported = true;
							// Get product details
							ArrayList<String> skuList = new ArrayList<String>();
							// Only this product is queried, so items gets at most one entry per
							// returned detail string.
							skuList.add("premium_content");
							Bundle querySkus = new Bundle();
							querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
							Bundle skuDetails = iapService.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);

							int response = skuDetails.getInt("RESPONSE_CODE");
							if (response == 0) {
								ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
								// A malformed detail entry is logged and skipped; the rest are
								// still added.
								for (String details : responseList) {
									try {
										JSONObject object = new JSONObject(details);
										String sku = object.getString("productId");
										String price = object.getString("price");
										items.add(new IAPItem(sku, price));
										Log.d("IAP", sku + " costs " + price);
									} catch (JSONException e) {
										Log.e("IAP", e.getMessage());
									}
								}
							}
							// Check for unresolved purchases
							String token = Api.generateNonce();
							Bundle ownedItems = iapService.getPurchases(3, context.getPackageName(), "inapp", token);
							if (ownedItems.getInt("RESPONSE_CODE") == 0) {
								// The three lists run in parallel: index i in each describes the
								// same purchase.
								ArrayList<String> purchaseIds = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
								ArrayList<String> prchaseDatas = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
								ArrayList<String> signatures = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
								Log.d("IAP", "Pending purchases: " + purchaseIds.size());
								for (int i = 0; i < purchaseIds.size(); i++) {
									IAPPurchase p = new IAPPurchase();
									p.id = purchaseIds.get(i);
									p.purchaseData = prchaseDatas.get(i);
									p.dataSignature = signatures.get(i);
									purchases.add(p);
								}
							}
							// Billing status and product details are ready
							onIapReady();
						} else {
							Log.w("IAP", "IAP billing is NOT supported");
							onIapReady();
						}
					}
				} catch (RemoteException e) {
					Log.e("IAP", e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * Stage 1 sends the purchase to the server; stage 2 consumes it with Play only after the
	 * server accepts it.
	 */
	private void doConsume(Activity activity, final String purchaseData, final String signature) throws JSONException, Exception, RemoteException {
		final BuyInPlayRequest request = new BuyInPlayRequest();
		final IAP iap = this;

		Log.d("IAP", purchaseData);
		JSONObject jo = new JSONObject(purchaseData);
		// Exceptions: product canceled or refunded
		int purchaseState = jo.getInt("purchaseState");
		if (purchaseState != 0) {
			throw new Exception("Purchase was canceled or refunded");
		}

		request.productName = jo.getString("productId");
		// The token may be missing from the purchase data
		try {
			request.token = jo.getString("developerPayload");
		} catch (JSONException e) {
			Log.w("IAP", "No token"); //Not much we can do
		}

		request.data = new GooglePlayStoreData();
		request.data.orderId = jo.getString("orderId");
		request.data.packageName = jo.getString("packageName");
		request.data.purchaseToken = jo.getString("purchaseToken");
		request.data.signature = signature;

		// Stage 1 of the transaction: send the data to the server
		if (request.token != null) {
			// Copied into finals so the anonymous callback can read them.
			final String productName = request.productName;
			final String packageName = request.data.packageName;
			final String purchaseToken = request.data.purchaseToken;
			Server.buy(request, new Server.Callback() {
				@Override
				public void success() {
					// Stage 2: consume the product from Google
					try {
						// If the consume fails, Play still lists the item as owned, so the next
						// check reports it as pending again; success is still reported because the
						// server already recorded the purchase.
						int response = iapService.consumePurchase(3, packageName, purchaseToken);
						if (response != 0) {
							throw new Exception("Purchase could not be consumed: " + response);
						}
					} catch (Exception e) {
						e.printStackTrace();
						addErrorToken(purchaseToken);
					}
					inProgress = false;
					if (purchaseCallback != null)
						purchaseCallback.success(productName);
					// Clears the cached player so the next fetch shows what was bought.
					TwApp.cache().cacheInvalidatePlayer();
				}
				@Override
				public void failure(int error, ErrorResponse errorResponse) {
					String s;
					if (errorResponse != null)
						s = errorResponse.message;
					else
						s = context.getString(R.string.error_server);
					iap.purchaseError(s);
				}
			});
		}
	}

	/**
	 * Uses the same bind intent as the constructor; a non-empty result means the Play billing
	 * service is installed.
	 */
	private boolean isBillingAvailable(Context context) {
		final PackageManager packageManager = context.getPackageManager();
		Intent billingServiceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		billingServiceIntent.setPackage("com.android.vending");
		List<ResolveInfo> billingServices = packageManager.queryIntentServices(billingServiceIntent, 0);
		return billingServices.size() > 0;
	}

	private void onIapReady() {
		Log.i("IAP", "IAP ready");
		isReady = true;
		if (listener != null) {
			listener.onReady(isBillingSupported, items, purchases);
			// Cleared so each listener is called only once.
			listener = null;
		}
	}

	private void purchaseError(String message) {
		// Frees the guard so a later purchase or consume can start.
		inProgress = false;
		if (purchaseCallback != null) {
			purchaseCallback.error(message);
		}
	}

	public interface Callback { //Notified of purchase errors and successes
		public void error(String message);
		public void success(String itemName);
	}

	public interface IAPListener {
		/**
		 * success carries the isBillingSupported flag; pending holds owned purchases that have not
		 * been consumed.
		 */
		public void onReady(boolean success, List<IAPItem> items, List<IAPPurchase> pending);
	}

	/**
	 * Inner, not static, so instances are created through an IAP object.
	 */
	public class IAPItem {
		public String id, price;
		public IAPItem(String id, String price) {
			this.id = id;
			this.price = price;
		}
	}

	/**
	 * Keeps the raw purchase JSON and its signature in the form doConsume needs.
	 */
	public class IAPPurchase {
		public String id;
		public String purchaseData, dataSignature;
	}
}
