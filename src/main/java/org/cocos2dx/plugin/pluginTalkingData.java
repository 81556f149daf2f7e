/*
 * Connects the TalkingData game analytics SDK to the plugin lifecycle and exposes static calls for
 * reporting virtual-currency charges. The constructor stores the activity statically. onInit sets
 * the platform type and initializes the SDK with the key and channelId from the config map, while
 * the pause and resume callbacks pass the activity to the SDK. The two charge calls depend on
 * onInit having run, and they are linked by the same order id.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class pluginTalkingData implements PluginInterface {

	private static String TAG = "TalkingData";
 
    private static Cocos2dxActivity mContext = null;   // 上下文
    private static pluginTalkingData sInstance = null; 

	public pluginTalkingData(Context context, Bundle bundle) 
	{
		mContext = (Cocos2dxActivity)context;
		sInstance = this;
	}
	
	@Override
	public boolean onInit(Map<String, String> map,
			PluginWrapper.PluginWrapperListener pluginWrapperListener,
			boolean debugMode) {
		
		TalkingDataGA.sPlatformType = 1;
	     
		// A missing key or channelId comes back from the map as null and is passed to init
		// unchanged.
		String key = map.get("key");
		String channelId = map.get("channelId");

		TalkingDataGA.init(mContext.getApplicationContext(), key, channelId);
		
		return false;
	}
	@Override
	public void onDestroy() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onPause() {
		TalkingDataGA.onPause(mContext);
	}

	@Override
	public void onResume() {
		TalkingDataGA.onResume(mContext);
	}

	@Override
	public void onAppBackground() {
	}

	@Override
	public void onAppForeground() {
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	@Override
	public void setDebugMode(boolean debug) {		
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
	}

	@Override
	public void onRestart() {
	}

	@Override
	public void onNewIntent(Intent intent) {
	}

	@Override
	public void onBackPressed() {
	}
	@Override
	public void onRestoreInstanceState(Bundle bundle) {
	}
	
	/**
	 * Reports a started charge; onChargeSuccess later receives this same orderId to mark it
	 * complete. Any exception from the SDK is logged and swallowed, so callers never see a
	 * failure.
	 */
	public static void onChargeRequest(String orderId, String iapId, double currencyAmount, String currencyType, double virtualCurrencyAmount, String paymentType) {
		try {
        	TDGAVirtualCurrency.onChargeRequest(orderId, iapId, currencyAmount, currencyType, virtualCurrencyAmount, paymentType);
        	Log.d(TAG, "onChargeRequest:" + orderId);
        }
        catch(Exception ex) {
           // String.valueOf turns a null message into the text null, so the log call itself does
           // not throw.
           Log.e(TAG, String.valueOf(ex.getMessage()));
        }
    }
 
		
    /**
     * Marks the charge opened by onChargeSuccess's matching onChargeRequest as paid, with the same
     * swallow-and-log handling.
     */
    public static void onChargeSuccess(String orderId) {

    	try {
	        TDGAVirtualCurrency.onChargeSuccess(orderId);
	        Log.d(TAG, "onChargeSuccess:" + orderId);
	    }
	    catch(Exception ex) {
	       Log.e(TAG, String.valueOf(ex.getMessage()));
	    }
    }
}
