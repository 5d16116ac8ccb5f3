package com.lorroza.badapples.utils.market_billing;

/**
 * Names and codes of the Android Market in-app billing service, version 1.
 */
public class Consts {
	// The Market's response codes, in the order of their numbers.
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;
		
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = values();
			return (index < 0 || index >= values.length) ? RESULT_ERROR : values[index];
		}
	}
	
	// The purchase states of an order: 0 purchased, 1 canceled, 2 refunded.
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;
		
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = values();
			return (index < 0 || index >= values.length) ? CANCELED : values[index];
		}
	}
	
	public static final int API_VERSION_1 = 1;
	
	// The Market's billing service is bound with this action in the Market app's package.
	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String MARKET_PACKAGE = "com.android.vending";
	
	// Request types.
	public static final String CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
	public static final String REQUEST_PURCHASE = "REQUEST_PURCHASE";
	public static final String RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";
	
	// Bundle keys of requests and answers.
	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
	public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	// The Market's JSON of order states: {"orders":[{"productId","purchaseState","purchaseTime","developerPayload"}]}.
	public static final String INAPP_SIGNED_DATA = "INAPP_SIGNED_DATA";
}
