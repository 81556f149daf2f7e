/*
 * Sends game events to Google Analytics through one shared tracker. The constructor stores the
 * activity and this instance in static fields and creates the tracker, so the static
 * googleAnalyticsEvent entry point works only after an instance has been constructed. Recharge
 * events are parsed from a JSON string and sent as an ecommerce purchase on a screen-view hit.
 * Level, resource-load and other events become plain event hits. The lifecycle callbacks do
 * nothing, apart from onInit recording the debug flag.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Map;

import org.cocos2dx.event.EventParamsName;
import org.cocos2dx.event.EventType;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class pluginGoogleAnalytics implements PluginInterface {

	//  google play
	private static GoogleApiClient mGoogleApiClient;

	private static Cocos2dxActivity mContext = null;
	/**
	 * Set by the constructor so the static event method can reach the tracker; a later instance
	 * replaces it.
	 */
	private static pluginGoogleAnalytics sInstance = null;
	private static String TAG = "pluginGoogleAnalytics";
	private boolean mDebug;
	private Tracker mTracker = null;

	
	public pluginGoogleAnalytics(Context context, Bundle bundle) {
		mContext = (Cocos2dxActivity)context;
		sInstance = this;
		initGoogleAnalytics(bundle);
	}
	
	/**
	 * Creates the tracker on the first call and returns the same one afterwards; synchronized so
	 * concurrent first calls do not each build a tracker.
	 */
	synchronized public  Tracker getDefaultTracker() {
		if (mTracker == null) {
			mTracker = GoogleAnalytics.getInstance(mContext).newTracker("UA-00000000-0");
		}

		return mTracker;
	}
	
	public void initGoogleAnalytics(Bundle bundle) {

		mTracker = getDefaultTracker();
		// The bundle is not read; tracker setup happens once, at construction, enabling
		// advertising-id collection and automatic activity tracking.
		mTracker.enableAdvertisingIdCollection(true);
		mTracker.enableAutoActivityTracking(true);
	}

	public static void googleAnalyticsEvent(String eventType, String eventName, String data) {
		// Reads sInstance, so an instance must already exist; nothing is sent while the tracker is
		// null.
		if (sInstance.mTracker == null) return ;

		if (eventType.equals(EventType.ET_Recharge)) {
			JSONObject firstData = null;
			try {

				firstData = new JSONObject(data);
				// getString and getDouble throw JSONException when a key is absent, so a missing
				// item name, price, micros or currency value aborts the whole recharge hit.
				String sku = firstData.getString(EventParamsName.EPN_ItemName);
				firstData.getString(EventParamsName.EPN_Price);
				// Scaled below from micros to currency units, for both product price and transaction revenue.
				double priceAmountMicros = firstData.getDouble("PriceAmountMicros");
				String priceCurrencyCode = firstData.getString("currency_type");

				// Example: PriceAmountMicros 990000 becomes 0.99 after dividing by one million;
				// eventName becomes the product name.
				sInstance.trackerRecharge(sku,eventName,priceAmountMicros / 1000000,priceCurrencyCode);

            } catch (JSONException e) {
                // A parse failure is only printed, and no hit is sent for that recharge.
                e.printStackTrace();
            }
		}
		else  if (eventType.equals(EventType.ET_RechargeCount)) {
			// recharge counts are not tracked
		}
		else if (eventType.equals(EventType.ET_Level)){

			JSONObject firstData = null;
			try {
				firstData = new JSONObject(data);
				firstData.getString(EventParamsName.EPN_Level);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// This send sits outside the try block, so a level event goes out even when its JSON
			// fails to parse; the category is the event type, and both action and label are the
			// event name.
			sInstance.mTracker.send(new HitBuilders.EventBuilder()
					.setCategory(eventType)
					.setAction(eventName)
					.setLabel(eventName)
					.build());
		}
		else if (eventType.equals(EventType.ET_LoadRes)) {
			sInstance.mTracker.send(new HitBuilders.EventBuilder()
							.setCategory(EventType.ET_LoadRes)
							.setAction(eventName)
							.setLabel(eventName)
							.build());
		}
		else if (eventType.equals(EventType.ET_Other)) {
			// Other events use the event name as both category and action, with no label.
			sInstance.mTracker.send(new HitBuilders.EventBuilder()
					.setCategory(eventName)
					.setAction(eventName)
					.build());
		}
	}

	/**
	 * Builds a single-quantity product and a purchase action that use the same price for item
	 * price and transaction revenue, with the SKU also serving as transaction id. The ecommerce
	 * data travels on a screen-view hit, not an event hit.
	 */
	public void trackerRecharge(String sku, String name, double price,String priceCurrencyCode) {
		Product product = new Product()
				.setId(sku)
				.setName(name)
				.setCategory("In-Game Store")
				.setBrand("Google")
				.setVariant("black")
				.setPrice(price)
				.setCouponCode("APPARELSALE")
				.setQuantity(1);

		ProductAction productAction = new ProductAction("purchase")
				.setTransactionId(sku)
				.setTransactionAffiliation("Google Store - Online")
				.setTransactionRevenue(price)
				.setTransactionTax(0)
				.setTransactionShipping(0)
				.setTransactionCouponCode("SUMMER2013");

		HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
				.addProduct(product)
				.setProductAction(productAction);
		// The currency and screen name are set on the tracker itself, so they stay set for later
		// hits from this tracker until changed.
		mTracker.set("&cu", priceCurrencyCode);
		mTracker.setScreenName("Recharge");
		mTracker.send(builder.build());
	}

	/**
	 * Records a product click in the Recharge_Count list, suffixing id and name with _count and
	 * setting custom dimension 1 to Member.
	 */
	public void trackerRechargeCount(String sku, String name, double price,String priceCurrencyCode) {
		Product product = new Product()
				.setId(sku + "_count")
				.setName(name + "_count")
				.setCategory("In-Game Store")
				.setBrand("Google")
				.setVariant("Black")
				.setPosition(1)
				.setCustomDimension(1, "Member");

		ProductAction productAction = new ProductAction("click")
				.setProductActionList("Recharge_Count");
		HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
				.addProduct(product)
				.setProductAction(productAction);

		mTracker.setScreenName("RechargeCount");
		mTracker.send(builder.build());
	}


	@Override
	public boolean onInit(Map<String, String> map, PluginWrapper.PluginWrapperListener pluginWrapperListener, boolean debugMode) {
		// Only stores the debug flag and returns false.
		mDebug = debugMode;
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

	}

	@Override
	public void onResume() {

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
}
