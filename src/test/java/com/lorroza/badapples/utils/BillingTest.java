package com.lorroza.badapples.utils;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.os.Bundle;

import com.android.vending.billing.MarketBillingService;
import com.lorroza.badapples.BoardTestBase;
import com.lorroza.badapples.Config;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Shadows;

/** BillingHandler's answers to each purchase state, before the title is up and on it. */
public class BillingTest extends BoardTestBase {
	/** The Market answering OK, with an "adremoval" order in the state set here (-1: no order). */
	public static class PaidMarket extends MarketBillingService {
		static int purchase = -1, restore = -1;

		@Override
		protected Bundle answer(Bundle request) {
			String type = request.getString("BILLING_REQUEST");
			int state = "REQUEST_PURCHASE".equals(type) ? purchase : "RESTORE_TRANSACTIONS".equals(type) ? restore : -1;
			Bundle reply = new Bundle();
			reply.putInt("RESPONSE_CODE", 0);
			if (state >= 0)
				reply.putString("INAPP_SIGNED_DATA", "{\"orders\":[{\"productId\":\"adremoval\",\"purchaseState\":"
						+ state + ",\"purchaseTime\":5}]}");
			return reply;
		}
	}

	@Override
	protected Class<? extends MarketBillingService> marketClass() {
		return PaidMarket.class;
	}

	@After
	public void unpaid() {
		PaidMarket.purchase = PaidMarket.restore = -1;
	}

	private static String message() {
		return String.valueOf(Shadows.shadowOf(dialog()).getMessage());
	}

	private boolean purchased() {
		return prefs().getBoolean("purchased", false);
	}

	/** Before the title, a restored order switches the build at once, with no dialog. */
	@Test
	public void ordersRestoredAtStartSwitchTheBuildSilently() throws Exception {
		PaidMarket.restore = 0;
		restart();
		idle(0.5);
		assertTrue(purchased());
		assertFalse(Config.LITE_VERSION);
		assertNull(dialog());
		PaidMarket.restore = 2;
		restart();
		idle(0.5);
		assertFalse(purchased());
		assertTrue(Config.LITE_VERSION);
		assertNull(dialog());
	}

	/** On the title, a paid purchase changes nothing until Activate, which reloads the title as the full game. */
	@Test
	public void aPaidPurchaseOnTheTitleWaitsForActivate() {
		toTitle();
		PaidMarket.purchase = 0;
		tapUpgrade();
		panned();
		tap("Android Market");
		idle(0.2);
		assertEquals("Thank you for purchasing!", message());
		assertTrue(Config.LITE_VERSION);
		assertFalse(purchased());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(purchased());
		assertFalse(Config.LITE_VERSION);
		assertTrue(until(() -> label("Options") != null, 10));
		assertNull(label("Upgrade"));
	}

	/** On the title of a full game, a refund waits for Okay, while a cancel goes back to lite at once. */
	@Test
	public void aRefundWaitsForOkayAndACancelActsAtOnce() throws Exception {
		prefs().edit().putBoolean("purchased", true).commit();
		restart();
		toTitle();
		assertFalse(Config.LITE_VERSION);
		PaidMarket.purchase = 2;
		BillingHandler.upgradeToFull();
		idle(0.2);
		assertTrue(message().contains("refunded"));
		assertFalse(Config.LITE_VERSION);
		assertTrue(purchased());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(Config.LITE_VERSION);
		assertFalse(purchased());
		assertTrue(until(() -> label("Upgrade") != null, 10));

		prefs().edit().putBoolean("purchased", true).commit();
		restart();
		toTitle();
		PaidMarket.purchase = 1;
		BillingHandler.upgradeToFull();
		idle(0.2);
		assertTrue(message().startsWith("Transaction canceled"));
		assertTrue(Config.LITE_VERSION);
		assertFalse(purchased());
	}
}
