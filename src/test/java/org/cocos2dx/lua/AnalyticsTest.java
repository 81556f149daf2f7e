/*
 * Each test calls start(true, null), drives the analytics plugins through their static methods,
 * and checks the text logged under a tag: GAv4 for the Google Analytics hits and TalkingDataGA for
 * the TalkingData calls. Results are asserted as exact strings, so the field order and formatting
 * of the expected text matter.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.cocos2dx.plugin.pluginGoogleAnalytics;
import org.cocos2dx.plugin.pluginTalkingData;
import org.junit.Test;

public class AnalyticsTest extends AppTestBase {

	/**
	 * Left without its closing brace, so each test completes the JSON with either } alone or a
	 * PriceAmountMicros field followed by }.
	 */
	private static final String RECHARGE = "{\"itemName\":\"diamond_100\",\"price\":\"$0.99\",\"currency_type\":\"USD\"";

	private static String hits() {
		// The multiline regex deletes every line that doesn't start with "hit ", together with its
		// newline, leaving only the hit lines.
		return log("GAv4").replaceAll("(?m)^(?!hit ).*\n", "");
	}

	@Test
	public void aRechargeSendsOnePurchaseScreenView() {
		start(true, null);
		// 990000 micros is 0.99, which the expected &tr and &pr1pr fields check.
		pluginGoogleAnalytics.googleAnalyticsEvent("ET_Recharge", "Buy diamonds", RECHARGE + ",\"PriceAmountMicros\":990000}");
		String hit = hits();
		assertEquals(1, hit.split("\n").length);
		for (String field : new String[] {"&t=screenview", "&tid=UA-00000000-0", "&cd=Recharge", "&cu=USD",
				"&pa=purchase", "&ti=diamond_100", "&tr=0.99", "&pr1id=diamond_100", "&pr1nm=Buy diamonds",
				"&pr1pr=0.99", "&pr1qt=1"}) {
			assertTrue(field, hit.contains(field));
		}
	}

	@Test
	public void eventTypesSendTheirHits() {
		start(true, null);
		pluginGoogleAnalytics.googleAnalyticsEvent("ET_Recharge", "Buy diamonds", RECHARGE + "}");
		pluginGoogleAnalytics.googleAnalyticsEvent("ET_RechargeCount", "Buy diamonds", RECHARGE + "}");
		pluginGoogleAnalytics.googleAnalyticsEvent("ET_Unknown", "name", "{}");
		// A recharge without PriceAmountMicros, a recharge count and an unknown type produce no
		// hits at all.
		assertEquals("", hits());

		pluginGoogleAnalytics.googleAnalyticsEvent("ET_Level", "level_up", "{\"level\":5}");
		pluginGoogleAnalytics.googleAnalyticsEvent("ET_LoadRes", "EN_LoadResEnd1", "{}");
		pluginGoogleAnalytics.googleAnalyticsEvent("ET_Other", "shop_open", "{}");
		// ET_Level and ET_LoadRes hits use the type as category and the name as action and label;
		// ET_Other uses the name as both category and action and sends no label.
		assertEquals("hit {&ea=level_up, &ec=ET_Level, &el=level_up, &t=event, &tid=UA-00000000-0}\n"
				+ "hit {&ea=EN_LoadResEnd1, &ec=ET_LoadRes, &el=EN_LoadResEnd1, &t=event, &tid=UA-00000000-0}\n"
				+ "hit {&ea=shop_open, &ec=shop_open, &t=event, &tid=UA-00000000-0}\n", hits());
	}

	@Test
	public void talkingDataGetsTheAppsCalls() {
		start(true, null);
		pluginTalkingData.onChargeRequest("order-1", "diamond_100", 0.99, "USD", 100, "GooglePlay");
		pluginTalkingData.onChargeSuccess("order-1");
		// The expected order is: init, then the onResume AppActivity line logged during start,
		// then the two calls; the virtual currency amount 100 is logged as 100.0.
		assertEquals("init appId=YOUR_TALKINGDATA_APP_KEY channelId=GooglePlay platformType=1\n"
				+ "onResume AppActivity\n"
				+ "onChargeRequest orderId=order-1 iapId=diamond_100 currencyAmount=0.99 currencyType=USD "
				+ "virtualCurrencyAmount=100.0 paymentType=GooglePlay\n"
				+ "onChargeSuccess orderId=order-1\n", log("TalkingDataGA"));
	}
}
