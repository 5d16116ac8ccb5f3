/*
 * Runs billing requests against the Market's bound billing service. Each public request method
 * builds a BillingRequest subclass and passes it to run, which sends it at once when a service
 * interface is held, or else queues it and binds. onServiceConnected takes the interface and
 * drains the queue in order. A failed bind or a null interface instead answers every waiting
 * request RESULT_SERVICE_UNAVAILABLE. Each answer's response code goes to the request's own
 * responseCodeReceived, and any order JSON goes through purchaseStateChanged, both ending in
 * ResponseHandler. setContext must come before the first request, since binding and sending both
 * use the context.
 */
package com.lorroza.badapples.utils.market_billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.lorroza.badapples.utils.DLog;
import com.lorroza.badapples.utils.market_billing.Consts.PurchaseState;
import com.lorroza.badapples.utils.market_billing.Consts.ResponseCode;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends requests to the Market's billing service and hands each answer to ResponseHandler.
 * Requests made before the service is connected wait in a queue and go out on onServiceConnected.
 */
public class BillingService implements ServiceConnection {
	private Context mContext;
	/**
	 * Non-null only from onServiceConnected until unbind or onServiceDisconnected; run uses it to
	 * choose between sending now and queueing.
	 */
	private IMarketBillingService mService;
	/**
	 * Stays true after onServiceDisconnected, so a later request only queues and waits for the
	 * next onServiceConnected instead of binding again; only unbind or a failed bind clears it.
	 */
	private boolean mBound;
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	
	abstract class BillingRequest {
		private final String mMethod;
		
		BillingRequest(String method) {
			mMethod = method;
		}
		
		/** Sends the request and hands on the answer; false if the service could not take it. */
		boolean send() {
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, mMethod);
			request.putInt(Consts.BILLING_REQUEST_API_VERSION, Consts.API_VERSION_1);
			request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
			addParams(request);
			try {
				Bundle response = mService.sendBillingRequest(request);
				// A missing code reads as RESULT_ERROR's ordinal, and valueOf turns any number
				// outside the enum into RESULT_ERROR: 3 gives RESULT_BILLING_UNAVAILABLE, 9 gives
				// RESULT_ERROR.
				responseCodeReceived(ResponseCode.valueOf(response.getInt(
						Consts.BILLING_RESPONSE_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal())));
				// An answer without order data gives null here, which purchaseStateChanged
				// ignores.
				purchaseStateChanged(response.getString(Consts.INAPP_SIGNED_DATA));
				return true;
			} catch (RemoteException e) {
				DLog.e("BillingService", "sendBillingRequest " + mMethod, e);
				responseCodeReceived(ResponseCode.RESULT_SERVICE_UNAVAILABLE);
				return false;
			}
		}
		
		/**
		 * Adds nothing by default; only RequestPurchase puts extra keys into the bundle.
		 */
		void addParams(Bundle request) {
		}
		
		abstract void responseCodeReceived(ResponseCode responseCode);
	}
	
	class CheckBillingSupported extends BillingRequest {
		CheckBillingSupported() {
			super(Consts.CHECK_BILLING_SUPPORTED);
		}
		
		void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.checkBillingSupportedResponse(responseCode == ResponseCode.RESULT_OK);
		}
	}
	
	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;
		
		RequestPurchase(String productId, String developerPayload) {
			super(Consts.REQUEST_PURCHASE);
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}
		
		void addParams(Bundle request) {
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			// A null payload leaves the key out of the bundle entirely.
			if (mDeveloperPayload != null) {
				request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			}
		}
		
		void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}
	
	public class RestoreTransactions extends BillingRequest {
		RestoreTransactions() {
			super(Consts.RESTORE_TRANSACTIONS);
		}
		
		void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}
	
	public void setContext(Context context) {
		mContext = context;
	}
	
	public boolean checkBillingSupported() {
		return run(new CheckBillingSupported());
	}
	
	public boolean requestPurchase(String productId, String developerPayload) {
		return run(new RequestPurchase(productId, developerPayload));
	}
	
	public boolean restoreTransactions() {
		return run(new RestoreTransactions());
	}
	
	public void unbind() {
		if (mBound) {
			// Only a successful bind is undone; clearing both fields afterwards makes the next run
			// bind anew.
			mContext.unbindService(this);
		}
		mBound = false;
		mService = null;
	}
	
	/** Sends now if connected, else queues and binds; false when the service cannot be reached. */
	private boolean run(BillingRequest request) {
		if (mService != null) {
			return request.send();
		}
		// Queued even while a bind is already under way, so several requests made before the
		// connection all wait and go out in the order they were made.
		mPendingRequests.add(request);
		if (!mBound) {
			Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
			mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
			if (!mBound) {
				DLog.w("BillingService", "could not bind to the Market billing service");
				failPendingRequests();
				return false;
			}
		}
		return true;
	}
	
	// Every waiting request is answered RESULT_SERVICE_UNAVAILABLE, so billing reads as unsupported.
	private void failPendingRequests() {
		BillingRequest request;
		while ((request = mPendingRequests.poll()) != null) {
			request.responseCodeReceived(ResponseCode.RESULT_SERVICE_UNAVAILABLE);
		}
	}
	
	/** Hands each order of the Market's JSON to ResponseHandler. No signature is checked. */
	private static void purchaseStateChanged(String signedData) {
		if (signedData == null) {
			return;
		}
		try {
			// A JSON without an orders array leaves orders null, so the loop never runs.
			JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				// A purchaseState outside 0..2 reads as CANCELED, a missing purchaseTime as 0 and
				// a missing payload as null. A missing productId throws, ending the loop: the
				// orders before it have already been handed on, and those after it are not.
				ResponseHandler.purchaseResponse(PurchaseState.valueOf(order.getInt("purchaseState")),
						order.getString("productId"), order.optLong("purchaseTime"),
						order.optString("developerPayload", null));
			}
		} catch (JSONException e) {
			DLog.e("BillingService", "bad order data: " + signedData, e);
		}
	}
	
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		if (mService == null) {
			// Nothing answers behind this binding: drop it, so the next request binds anew.
			unbind();
			failPendingRequests();
			return;
		}
		BillingRequest request;
		// mService is set before this drain, so a request made while it runs is sent directly; the
		// result of send is not checked, because a RemoteException has already reported that
		// request as unavailable.
		while ((request = mPendingRequests.poll()) != null) {
			request.send();
		}
	}
	
	public void onServiceDisconnected(ComponentName name) {
		// Leaves mBound and the queue untouched; see mBound for what the next request then does.
		mService = null;
	}
}
