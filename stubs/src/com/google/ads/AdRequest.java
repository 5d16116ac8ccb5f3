// Stand-in for the AdMob Android SDK (com.google.ads): an ad request (no options).
package com.google.ads;

public class AdRequest {
	public enum ErrorCode { INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR }
}
