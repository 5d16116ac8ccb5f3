// Stand-in for the Market app's billing service: its AIDL interface (in-app billing, version 1),
// written as plain Java for an in-process binder.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {
	/** Takes a request Bundle (BILLING_REQUEST, API_VERSION, PACKAGE_NAME...) and returns the answer. */
	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	public static abstract class Stub extends Binder implements IMarketBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The service behind binder when it lives in this process, else null. */
		public static IMarketBillingService asInterface(IBinder binder) {
			return binder == null ? null : (IMarketBillingService) binder.queryLocalInterface(DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
