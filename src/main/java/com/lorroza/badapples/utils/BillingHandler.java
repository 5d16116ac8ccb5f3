/*
 * Wires the game to in-app billing. init builds one handler, one purchase observer and one billing
 * service, registers the observer and asks whether billing is supported. A supported answer starts
 * a restore of past transactions, and each reported purchase state is turned into the saved
 * purchased flag and Config.LITE_VERSION. Once the title is up, these changes go through an alert
 * whose button reaches applyFullVersion or applyRefund by name through Invocation. Before that,
 * the flag is set quietly with no scene reset.
 */
package com.lorroza.badapples.utils;

import android.os.Handler;

import com.lorroza.badapples.Config;
import com.lorroza.badapples.game.BoardManager;
import com.lorroza.badapples.layers.InterstitialLayer;
import com.lorroza.badapples.utils.market_billing.BillingService;
import com.lorroza.badapples.utils.market_billing.BillingService.RequestPurchase;
import com.lorroza.badapples.utils.market_billing.BillingService.RestoreTransactions;
import com.lorroza.badapples.utils.market_billing.Consts.PurchaseState;
import com.lorroza.badapples.utils.market_billing.Consts.ResponseCode;
import com.lorroza.badapples.utils.market_billing.PurchaseObserver;
import com.lorroza.badapples.utils.market_billing.ResponseHandler;

import org.cocos2d.nodes.CCDirector;

public class BillingHandler extends Handler{
	private static BillingHandler mHandler;
	private static BillingService mBillingService;
	private static BHPurchaseObserver mBHPurchaseObserver;
	
	/**
	 * Must run before any other static call here, since every one uses the fields it sets; the
	 * observer is given mHandler, so the handler is created first.
	 */
	public static void init(){
		mHandler = new BillingHandler();
		mBHPurchaseObserver = new BHPurchaseObserver(mHandler);
		
		mBillingService = new BillingService();
    	mBillingService.setContext(CCDirector.theApp);
    	
		// The observer is registered before the support check is sent, and onBillingSupported is
		// what starts the restore.
		ResponseHandler.register(mBHPurchaseObserver);
		mBillingService.checkBillingSupported();
	}
	
	public static PurchaseObserver getObserver(){
		return mBHPurchaseObserver;
	}
	
	public static void unbind(){
		mBillingService.unbind();
	}
	
	/**
	* Sends a RESTORE_TRANSACTIONS request to Android Market to get the list
	* of purchased items for this user.
	*/
	private static void restoreDatabase() {
		mBillingService.restoreTransactions();
	}

	
	public static void upgradeToFull(){
		// A false return is only logged; the outcome of the purchase itself arrives later through
		// onRequestPurchaseResponse and onPurchaseStateChange.
		if (!mBillingService.requestPurchase("adremoval",null)) {
			DLog.i("upgradeToFull test request fail");
		}
	}
	
	/**
	 * Public with no parameters because DialogHandler calls it through reflection by the name
	 * "applyFullVersion"; renaming it or adding a parameter leaves the Activate button doing
	 * nothing.
	 */
	public void applyFullVersion(){
		applyVersion(false);
	}
	
	public void applyRefund(){
		applyVersion(true);
	}
	
	/**
	 * The saved flag is the inverse of lite, so applyVersion(true) stores purchased=false. The ad
	 * is destroyed in both directions, and the title scene is rebuilt so screens pick up the new
	 * mode.
	 */
	protected void applyVersion(boolean lite){
		SaveDataHandler.saveBooleanForKey(SaveDataHandler.SAVE_PURCHASED, !lite);
		Config.LITE_VERSION = lite;
		//switch lite<-->full
		
		//destroy any existing add
		AdMobHandler.destroyAd();
		
		//reset the scene so the title/world maps are refreshed
		CCDirector.sharedDirector().replaceScene(
				InterstitialLayer.sceneForTitleUpgrade(false,BoardManager.RegionType.REGION_1));
	}
	
	
	private static class BHPurchaseObserver extends PurchaseObserver {
        public BHPurchaseObserver(Handler handler) {
            super(CCDirector.theApp, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            DLog.i("onBillingSupported: " + supported);
            Utils.supportsInAppBilling = supported;
            
            if (supported) {
            	restoreDatabase();
            }
        }
        
        @Override
        public void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
            DLog.i("onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
            
            // Only PURCHASED, CANCELED and REFUNDED change anything; any other state is just
            // logged.
            if(purchaseState==PurchaseState.PURCHASED){
            	DLog.e("TITLE_INITILIAZED is: "+Config.TITLE_INITIALIZED);
            	// With the title showing, the flag is not saved until the player taps Activate,
            	// which calls applyFullVersion. Before the title exists, it is saved at once with
            	// no dialog or scene change.
            	if(Config.TITLE_INITIALIZED){
	            	DialogHandler.showAlertDialog(
	            			"Bad Apples: Battle Harvest", 
	            			"Thank you for purchasing!",
	            			"Activate", mHandler, "applyFullVersion", 
	            			null, null, null);
            	}
            	else{
            		SaveDataHandler.saveBooleanForKey(SaveDataHandler.SAVE_PURCHASED, true);
            		Config.LITE_VERSION = false;
            	}
            }
            else if(purchaseState==PurchaseState.CANCELED){
            	DLog.e("Purchase Cancelled.");
            	// Unlike the other branches, a cancel while the title is showing writes lite mode
            	// right away. It is written again through applyRefund when Okay is tapped, which
            	// also reloads the scene.
            	if(Config.TITLE_INITIALIZED){
	            	SaveDataHandler.saveBooleanForKey(SaveDataHandler.SAVE_PURCHASED, false);
            		Config.LITE_VERSION = true;
            		
	            	DialogHandler.showAlertDialog(
	            			"Bad Apples: Battle Harvest", 
	            			"Transaction canceled. If this was not desired check to make sure your credit card is valid.",
	            			"Okay", mHandler, "applyRefund", 
	            			null, null, null);
            	}
            	else{
            		SaveDataHandler.saveBooleanForKey(SaveDataHandler.SAVE_PURCHASED, false);
            		Config.LITE_VERSION = true;
            	}
            }
            else if(purchaseState==PurchaseState.REFUNDED){
            	// A refund with the title showing leaves the flag untouched until Okay triggers
            	// applyRefund.
            	if(Config.TITLE_INITIALIZED){
	            	DialogHandler.showAlertDialog(
	            			"Bad Apples: Battle Harvest", 
	            			"Thank you for playing; your purchase has been refunded.",
	            			"Okay", mHandler, "applyRefund", 
	            			null, null, null);
            	}
            	else{
            		SaveDataHandler.saveBooleanForKey(SaveDataHandler.SAVE_PURCHASED, false);
            		Config.LITE_VERSION = true;
            	}
            }
            
        }
        
        @Override
        public void onRequestPurchaseResponse(RequestPurchase request,
                ResponseCode responseCode) {
            DLog.i(request.mProductId + ": " + responseCode);
            if (responseCode == ResponseCode.RESULT_OK) {
                DLog.i("purchase was successfully sent to server");
            } else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
                DLog.i("user canceled purchase");
            } else {
                DLog.i("purchase failed");
            }
        }
        
        @Override
        public void onRestoreTransactionsResponse(RestoreTransactions request,
                ResponseCode responseCode) {
            // This handler does not touch SAVE_PURCHASED; in this class that flag is written only
            // in onPurchaseStateChange and applyVersion.
            if (responseCode == ResponseCode.RESULT_OK) {
                DLog.i("completed RestoreTransactions request");
                DLog.i("SAVE_CHECK_PURCHASED set to true");
                SaveDataHandler.saveBooleanForKey(SaveDataHandler.SAVE_CHECK_PURCHASED, true);
            } else {
                DLog.i("RestoreTransactions error: " + responseCode);
            }
        }
    }
}
