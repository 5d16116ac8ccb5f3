// Stand-in for the Market app's billing service (in-app billing, version 1). It answers unpaid:
// billing is supported, a restore finds no purchases and every purchase is cancelled by the user.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class MarketBillingService extends Service {
	private static final String TAG = "MarketStandIn";
	// The Market's response codes used here.
	protected static final int RESULT_OK = 0;
	protected static final int RESULT_USER_CANCELED = 1;

	private final IMarketBillingService.Stub mBinder = new IMarketBillingService.Stub() {
		public Bundle sendBillingRequest(Bundle request) {
			Bundle reply = answer(request);
			Log.i(TAG, request.getString("BILLING_REQUEST") + " " + request.getString("PACKAGE_NAME")
					+ (request.containsKey("ITEM_ID") ? " " + request.getString("ITEM_ID") : "")
					+ " -> RESPONSE_CODE " + reply.getInt("RESPONSE_CODE"));
			return reply;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * The answer to one request: RESULT_USER_CANCELED for REQUEST_PURCHASE, RESULT_OK for the rest;
	 * a restore carries an empty order list. Only a test's own subclass answers otherwise.
	 */
	protected Bundle answer(Bundle request) {
		String type = request.getString("BILLING_REQUEST");
		Bundle reply = new Bundle();
		reply.putInt("RESPONSE_CODE", "REQUEST_PURCHASE".equals(type) ? RESULT_USER_CANCELED : RESULT_OK);
		if ("RESTORE_TRANSACTIONS".equals(type)) {
			reply.putString("INAPP_SIGNED_DATA", "{\"orders\":[]}");
		}
		return reply;
	}
}
