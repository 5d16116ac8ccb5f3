/*
 * Shows blocking dialogs from anywhere in the game by posting them to one Handler. Static calls
 * queue a message, and handleMessage builds and shows the dialog on the looper of the thread that
 * called init. Alert buttons call back into the game by method name through Invocation, and
 * release cancels what is open. init must run before any other call, since each one goes through
 * mHandler.
 */
package com.lorroza.badapples.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.lorroza.badapples.utils.sounds.SoundManager;

import org.cocos2d.nodes.CCDirector;

public class DialogHandler extends Handler{
	private static DialogHandler mHandler;
	/**
	 * Only the most recently shown alert is kept here, so release cancels that one.
	 */
	private static Dialog mDialog;
	private static Dialog mLoadingDialog;
	
	//Handler constants
	private static final int MSG_LOADING_START = 0;
	private static final int MSG_LOADING_STOP = 1;
	private static final int MSG_ALERT_CONFIRMATION = 2;
	
	public static void init(){
		mHandler = new DialogHandler();
	}
	
	public static void startLoading(){
		mHandler.sendEmptyMessage(MSG_LOADING_START);
	}
	
	public static void stopLoading(){
		mHandler.sendEmptyMessage(MSG_LOADING_STOP);
	}
	
	/**
	 * A null selector makes that button only close the dialog; otherwise the selector names a
	 * public no-argument method on its object. The billing code passes null for the whole second
	 * button.
	 */
	public static void showAlertDialog(
			String text_title, String text_body, 
			String text_btn1, final Object obj1, final String selector1,
			String text_btn2, final Object obj2, final String selector2){
		mHandler.showAlert(text_title, text_body, 
				text_btn1, obj1, selector1, 
				text_btn2, obj2, selector2);
	}
	
	private void showAlert(
			String text_title, String text_body, 
			String text_btn1, final Object obj1, final String selector1,
			String text_btn2, final Object obj2, final String selector2){
        AlertDialog.Builder builder = new AlertDialog.Builder(CCDirector.theApp);
        
        builder.setTitle(text_title);
        builder.setMessage(text_body);
        // Not cancelable, so the back key cannot dismiss the alert without a button's action
        // running.
        builder.setCancelable(false);
        builder.setPositiveButton(text_btn1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The tap sound plays only when there is an action to run, and the dialog closes
				// after the action returns.
				if(selector1!=null){
					SoundManager.playSoundEffect(SoundManager.SFX_TAP, 0.01f);
					new Invocation(obj1, selector1).invoke();
				}
				dialog.cancel();
			}
        });
        builder.setNegativeButton(text_btn2, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		if(selector2!=null){
        			SoundManager.playSoundEffect(SoundManager.SFX_TAP, 0.01f);
        			new Invocation(obj2, selector2).invoke();
        		}
        		dialog.cancel();
        	}
        });

        
        
    	// Each queued message carries its own builder, so alerts asked for together all show.
        sendMessage(obtainMessage(MSG_ALERT_CONFIRMATION, builder));
    
	}
	
	/* (non-Javadoc)
	 * @see android.os.Handler#handleMessage(android.os.Message)
	 */
	@Override
	public void handleMessage(Message msg) {
		// Each start makes a new indeterminate dialog and overwrites mLoadingDialog, so after two
		// starts a stop cancels only the latest.
		if(msg.what==MSG_LOADING_START){
			ProgressDialog dlg = new ProgressDialog(CCDirector.theApp);
			dlg.setMessage("Loading...");
			dlg.setIndeterminate(true);
			dlg.setCancelable(false); //Cannot be canceled by the user
			mLoadingDialog = dlg;
			mLoadingDialog.show();
		}
		else if(msg.what==MSG_LOADING_STOP){
			// Cancels the loading dialog, even when an alert was shown after loading started.
			mLoadingDialog.cancel();
			mLoadingDialog = null;
		}
		else if(msg.what==MSG_ALERT_CONFIRMATION){
			 mDialog = ((AlertDialog.Builder) msg.obj).create();
			 mDialog.show();
		}
	}
	
	public static void release(){
		if(mDialog!=null){
			mDialog.cancel();
			mDialog = null;
		}
		if(mLoadingDialog!=null){
			mLoadingDialog.cancel();
			mLoadingDialog = null;
		}
		// Drops the pending alerts as well as the open dialogs.
		mHandler.removeMessages(MSG_ALERT_CONFIRMATION);
	}
}
