package com.lorroza.badapples.utils.market_billing;

import com.lorroza.badapples.utils.market_billing.BillingService.RequestPurchase;
import com.lorroza.badapples.utils.market_billing.BillingService.RestoreTransactions;
import com.lorroza.badapples.utils.market_billing.Consts.PurchaseState;
import com.lorroza.badapples.utils.market_billing.Consts.ResponseCode;

import java.util.function.Consumer;

/**
 * Hands the Market's answers to the one registered observer, on its handler's thread. Answers
 * that come while no observer is registered are dropped.
 */
public class ResponseHandler {
	private static volatile PurchaseObserver sPurchaseObserver;
	
	public static void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}
	
	public static void unregister(PurchaseObserver observer) {
		sPurchaseObserver = null;
	}
	
	private static void post(final Consumer<PurchaseObserver> call) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.mHandler.post(() -> call.accept(observer));
		}
	}
	
	static void checkBillingSupportedResponse(boolean supported) {
		post(o -> o.onBillingSupported(supported));
	}
	
	static void responseCodeReceived(RequestPurchase request, ResponseCode responseCode) {
		post(o -> o.onRequestPurchaseResponse(request, responseCode));
	}
	
	static void responseCodeReceived(RestoreTransactions request, ResponseCode responseCode) {
		post(o -> o.onRestoreTransactionsResponse(request, responseCode));
	}
	
	// Each order is one item, so the quantity is always 1.
	static void purchaseResponse(PurchaseState purchaseState, String productId,
			long purchaseTime, String developerPayload) {
		post(o -> o.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload));
	}
}
