/*
 * Runs the in-app billing flow against PlayStoreBillingService, bound as the Play Store's billing
 * service, and checks what reaches Lua through the bridge log. startWithStore registers the store
 * for the billing bind intent before starting the activity, then sets the key and sku list and
 * initialises payment, in that order. The plain store answers every buy as canceled. PaidStore
 * signs a purchase and keeps it owned, and a test feeds its purchaseResult to onActivityResult as
 * the purchase screen's answer.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.PlayStoreBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.cocos2dx.plugin.pluginGooglPlay;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BillingTest extends AppTestBase {

	/**
	 * Two sku details entries, which the store indexes by productId; the inventory test expects
	 * them in this order, as keys 1 and 2.
	 */
	private static final String[] CATALOG = {
			"{\"productId\":\"diamond_100\",\"type\":\"inapp\",\"price\":\"$0.99\",\"price_amount_micros\":990000,"
					+ "\"price_currency_code\":\"USD\",\"title\":\"100 Diamonds\",\"description\":\"A pouch\"}",
			"{\"productId\":\"diamond_500\",\"type\":\"inapp\",\"price\":\"$3.99\",\"price_amount_micros\":3990000,"
					+ "\"price_currency_code\":\"USD\",\"title\":\"500 Diamonds\",\"description\":\"A chest\"}"};

	/** A store that takes payment, which only tests may have: it signs each purchase with its key. */
	static class PaidStore extends PlayStoreBillingService {
		/**
		 * A fresh 1024-bit RSA pair per store, so a second PaidStore has an unrelated key, which
		 * the rejection test relies on.
		 */
		final KeyPair keys;
		/**
		 * Set by the latest getBuyIntent; it is null until a buy starts.
		 */
		Intent purchaseResult;

		PaidStore() throws Exception {
			super(CATALOG);
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			keys = generator.generateKeyPair();
		}

		String publicKey() {
			// The X.509 encoding of the public key in Base64 without line breaks, the form passed
			// to setBase64PublicKey.
			return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			try {
				// The purchase token is "token-" plus the sku, e.g. token-diamond_100, which is
				// the key that consumePurchase later removes from mOwned.
				String json = new JSONObject().put("orderId", "GPA.1").put("packageName", packageName)
						.put("productId", sku).put("purchaseState", 0).put("developerPayload", payload)
						.put("purchaseToken", "token-" + sku).toString();
				// The exact JSON bytes are signed with SHA1withRSA, and the same json text goes
				// into the result intent, so verification sees identical data.
				Signature signer = Signature.getInstance("SHA1withRSA");
				signer.initSign(keys.getPrivate());
				signer.update(json.getBytes());
				String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
				// Recording the purchase as owned makes getPurchases list it until it is consumed.
				mOwned.put("token-" + sku, new String[] {sku, json, signature});
				purchaseResult = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
						.putExtra("INAPP_DATA_SIGNATURE", signature);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			Bundle bundle = new Bundle();
			// An empty immutable PendingIntent suffices, since the test delivers the purchase
			// result itself through onActivityResult.
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(),
					PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}
	}

	/** The host's part: the Play Store's billing service is there to bind. */
	private AppActivity startWithStore(PlayStoreBillingService store, String publicKey) {
		// The billing bind intent, with this action and package, resolves to store; one test
		// passes null here and expects setup to report billing unavailable.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "BillingService"), store);
		AppActivity activity = start(true, null);
		pluginGooglPlay.setBase64PublicKey(publicKey);
		pluginGooglPlay.addQueryListItem("diamond_100");
		pluginGooglPlay.addQueryListItem("diamond_500");
		// The call without an argument is expected only to log a warning, not to add an item.
		pluginGooglPlay.addQueryListItem();
		pluginGooglPlay.initGooglePayment();
		idle();
		return activity;
	}

	@Test
	public void setupQueriesTheInventory() throws Exception {
		startWithStore(new PlayStoreBillingService(CATALOG), "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		assertTrue(log("pluginGooglPlay").contains("call method addQueryListItem without argument!"));
		// Sku details are expected keyed by position from 1, with micros as strings, and an empty
		// purchases map, since the plain store owns nothing.
		assertTrue(lua().contains("call M_HandleQueryInventory {\"sku_data\":{"
				+ "\"1\":{\"Sku\":\"diamond_100\",\"Price\":\"$0.99\",\"Title\":\"100 Diamonds\",\"Type\":\"inapp\","
				+ "\"PriceAmountMicros\":\"990000\",\"PriceCurrencyCode\":\"USD\",\"Description\":\"A pouch\"},"
				+ "\"2\":{\"Sku\":\"diamond_500\",\"Price\":\"$3.99\",\"Title\":\"500 Diamonds\",\"Type\":\"inapp\","
				+ "\"PriceAmountMicros\":\"3990000\",\"PriceCurrencyCode\":\"USD\",\"Description\":\"A chest\"}},"
				+ "\"puschases_data\":{}}"));
	}

	@Test
	public void storeFailuresReachLua() throws Exception {
		startWithStore(new PlayStoreBillingService(CATALOG) {
			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
				Bundle bundle = new Bundle();
				// A non-OK code from getPurchases is expected to reach Lua unchanged through the
				// inventory failure handler.
				bundle.putInt("RESPONSE_CODE", 6);
				return bundle;
			}
		}, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		assertTrue(lua().contains("call M_HandleQueryInventoryFailed 6"));
		// The first activity is destroyed before the second start replaces controller.
		controller.destroy();

		startWithStore(null, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		assertTrue(log("pluginGooglPlay").contains("Problem setting up In-app Billing: IabResult: Billing service unavailable"));
	}

	@Test
	public void anUnpaidPurchaseFails() throws Exception {
		// Before any start, payment is not initialised, so the flow is refused with only a log
		// line.
		pluginGooglPlay.launchPurchaseFlow("diamond_100", "100");
		assertTrue(log("pluginGooglPlay").contains("init payment first !"));

		startWithStore(new PlayStoreBillingService(CATALOG), "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		pluginGooglPlay.launchPurchaseFlow("diamond_100", "100");
		idle();
		// The plain store answers RESULT_USER_CANCELED, which reaches Lua as 1.
		assertTrue(lua().contains("call M_HandlePurchaseFailed 1"));
	}

	@Test
	public void aPaidPurchaseIsHandledThenConsumed() throws Exception {
		PaidStore store = new PaidStore();
		AppActivity activity = startWithStore(store, store.publicKey());
		pluginGooglPlay.launchPurchaseFlow("diamond_100", "100");
		// The signed result is delivered under request code 10001; Lua must then receive the
		// signature and the purchase JSON together.
		activity.onActivityResult(10001, Activity.RESULT_OK, store.purchaseResult);
		idle();
		String json = store.purchaseResult.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = store.purchaseResult.getStringExtra("INAPP_DATA_SIGNATURE");
		assertTrue(lua().contains("call M_HandlePurchase {\"signature\":\"" + signature + "\",\"data\":" + json + "}"));

		// The purchase was handled but not consumed, so a fresh query still finds it owned and
		// must report it as unhandled.
		pluginGooglPlay.queryInventoryAsync();
		idle();
		assertTrue(lua().contains("call M_UnHandledPurchase {\"signature\":\"" + signature + "\",\"data\":" + json + "}"));
		assertTrue(lua().contains("\"puschases_data\":{\"1\":{\"DeveloperPayload\":\"\",\"ItemType\":\"inapp\","
				+ "\"OrderId\":\"GPA.1\",\"PackageName\":\"org.cocos2dx.lua\",\"Sku\":\"diamond_100\"}}"));

		pluginGooglPlay.consumePurchase();
		idle();
		assertTrue(lua().contains("call M_HandleConsumeFinish " + json));
		// Consuming removes the token from mOwned, so the store's own inapp purchase list comes
		// back empty.
		assertTrue(store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
	}

	@Test
	public void aPurchaseSignedWithAnotherKeyIsRejected() throws Exception {
		PaidStore store = new PaidStore();
		// The app gets the key of a second, separate PaidStore, so signatures made with store's
		// key cannot verify.
		AppActivity activity = startWithStore(store, new PaidStore().publicKey());
		pluginGooglPlay.launchPurchaseFlow("diamond_500", "500");
		activity.onActivityResult(10001, Activity.RESULT_OK, store.purchaseResult);
		idle();
		// A failed verification is expected to reach Lua as -1003 with no purchase handed over,
		// and the later query must not report the purchase as unhandled either.
		assertTrue(lua().contains("call M_HandlePurchaseFailed -1003"));
		assertFalse(lua().contains("M_HandlePurchase {"));

		pluginGooglPlay.queryInventoryAsync();
		idle();
		assertFalse(lua().contains("M_UnHandledPurchase"));
	}

	@Test
	public void purchasesUpdatedQueriesAgain() throws Exception {
		startWithStore(new PlayStoreBillingService(CATALOG), "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		// A PURCHASES_UPDATED broadcast must trigger a second inventory query, so the handler is
		// called twice in all.
		app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		idle();
		assertEquals(2, lua().split("call M_HandleQueryInventory ").length - 1);
	}
}
