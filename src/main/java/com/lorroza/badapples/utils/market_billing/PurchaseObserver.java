package com.lorroza.badapples.utils.market_billing;

import android.app.Activity;
import android.os.Handler;

import com.lorroza.badapples.utils.market_billing.BillingService.RequestPurchase;
import com.lorroza.badapples.utils.market_billing.BillingService.RestoreTransactions;
import com.lorroza.badapples.utils.market_billing.Consts.PurchaseState;
import com.lorroza.badapples.utils.market_billing.Consts.ResponseCode;

/**
 * Receives the Market's answers. ResponseHandler calls every method on the thread of the handler
 * given here.
 */
public abstract class PurchaseObserver {
	final Handler mHandler;
	
	// The activity is where the Market's checkout screen would be started; no answer of this
	// version carries one, so only the handler is kept.
	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}
	
	public abstract void onBillingSupported(boolean supported);
	
	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);
	
	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);
	
	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);
}
