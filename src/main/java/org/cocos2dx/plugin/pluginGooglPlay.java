/*
 * Connects a Cocos2d-x Lua game to Google Play sign-in, through a GoogleApiClient using the Plus
 * API, and to in-app billing, through IabHelper. The constructor stores the activity and this
 * instance in static fields so the static entry points called from Lua can reach them. Results go
 * back to Lua as JSON strings, posted to the GL thread. Billing runs as a chain: initGooglePayment
 * sets up the helper; a successful setup registers a purchases-updated receiver and queries
 * inventory; each owned purchase is reported to Lua and queued in mPurchases; consumePurchase then
 * drains that queue one purchase at a time. Sign-in ends in getInformationAndLogin, which sends
 * profile JSON either to a one-shot Lua callback or to a global handler.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.plugin.util.IabBroadcastReceiver;
import org.cocos2dx.plugin.util.IabHelper;
import org.cocos2dx.plugin.util.IabResult;
import org.cocos2dx.plugin.util.Inventory;
import org.cocos2dx.plugin.util.Purchase;
import org.cocos2dx.plugin.util.SkuDetails;
import org.json.JSONException;
import org.json.JSONObject;

public class pluginGooglPlay implements PluginInterface, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, IabBroadcastReceiver.IabBroadcastListener {
    /**
     * Shared by every static sign-in method. It stays null when initGoogle finds Play services
     * unavailable, and signIn creates it later in that case.
     */
    private static GoogleApiClient mGoogleApiClient = null;/// google client
    /**
     * Set while a resolution activity or error dialog is pending, so onConnectionFailed ignores
     * further failures. Only onActivityResult with REQUEST_RESOLVE_ERROR clears it, and
     * onSaveInstanceState preserves it.
     */
    private boolean mResolvingError = false;
    /**
     * Request code passed to resolution intents and error dialogs; onActivityResult matches it to
     * clear mResolvingError and reconnect.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    private static final String DIALOG_ERROR = "dialog_error";
    private static final String STATE_RESOLVING_ERROR = "resolving_error";
    /**
     * When onActivityResult receives this code, it reads the profile again through
     * getInformationAndLogin.
     */
    private static final int RC_SIGN_IN = 9001;

    // (arbitrary) request code for the purchase flow
    private static final int RC_REQUEST = 10001;
    
    // Google App License Key
    private static String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	// The helper object
    private static IabHelper mHelper;
    
    /**
     * Created only once, after the first successful billing setup. It calls receivedBroadcast when
     * purchases change.
     */
    private IabBroadcastReceiver mBroadcastReceiver;

    /**
     * The cast requires the constructor's context to be a Cocos2dxActivity, or construction throws
     * ClassCastException.
     */
    private static Cocos2dxActivity mContext = null;
    /**
     * Static methods reach instance listeners through this field, so the most recently constructed
     * instance receives every callback.
     */
    private static pluginGooglPlay sInstance = null;
    private static String TAG = "pluginGooglPlay";
    /**
     * SKUs passed to each inventory query. addQueryListItem keeps entries unique.
     */
    private static ArrayList<String> mItemSkusList = new ArrayList<String>();
    /**
     * Filled by each successful inventory query, keyed by SKU, and read by launchPurchaseFlow.
     */
    private static HashMap<String, SkuDetails> mOwnedSkuMap = new HashMap<String, SkuDetails>();
    /**
     * Queue of purchases awaiting consumption: handlePurchase appends, the consume listener
     * removes, and consumeAsync always takes the first entry.
     */
    private static List<Purchase> mPurchases = new ArrayList<Purchase>();
    /**
     * Set by onInit. It only affects a helper created after that call.
     */
    private boolean mDebug;
    private static final boolean initWithGPlus = false;

    public pluginGooglPlay(Context context, Bundle savedInstanceState) {
        mContext = (Cocos2dxActivity) context;
        sInstance = this;
        initGoogle(savedInstanceState);
    }
    
    /**
     * Used for purchases found by an inventory query rather than by a fresh purchase flow, so Lua
     * can tell the two apart by the handler name.
     */
    public void unhandledPurchase(Purchase purchase){
    	handlePurchase(purchase, "M_UnHandledPurchase");
    }
    
  //付款成功后通过这个把已付款信息返回给lua的方法
    public void handlePurchase(Purchase purchase, String methodName){
    	{
	        //提供数据
	        String PurchaseData =
			        "\"signature\":\"" + purchase.getSignature() + "\"" +
			 		",\"data\":" + purchase.getOriginalJson() + "";
	
        	{   // 通知lua层处理该购买
        		// The payload becomes {"signature":"...","data":{...}}. The original purchase JSON
        		// is inserted unquoted because it is already an object.
        		Log.d(TAG, PurchaseData);
	        	callGlobalLuaFunction(methodName, "{" + PurchaseData + "}");
        	}
        }
        
    	{	//加入已购买的列表
	        // Queued after Lua is notified, whether or not Lua acts on it; it waits here until
	        // consumePurchase consumes it.
	        mPurchases.add(purchase);
        }
    }
    
    //重连
    public static void connect(){
    	// Does nothing if no client was ever built.
    	if(null != mGoogleApiClient){
    		mGoogleApiClient.connect();
    		Log.d(TAG, "connect google api client");
    	}
    }
    
    //将已购买的道具消耗掉
    public static void consumePurchase(){
        // Runs consumeAsync on the UI thread, where the helper's async calls are started.
        mContext.runOnUiThread(new Runnable() {
            public void run() {
            	consumeAsync();
            }
        });
    }
    
    //消耗掉列表中第一个已购买的道具
    private static void consumeAsync() {
        try {
	        // The loop breaks after one iteration, so it consumes only the head of the queue, and
	        // an empty queue does nothing. The consume listener calls back here to process the
	        // next entry.
	        for (Purchase p : mPurchases) {
	        	mHelper.consumeAsync(p, sInstance.mConsumeFinishedListener);
	        	break;
	        }
        } catch (Exception e) {
        	// Failures, for example mHelper being null after onDestroy, are logged and not
        	// retried.
        	Log.e(TAG, e.getMessage());
        }
    }
    	
    //如果不再需要支付功能，则销毁helper
    private void destroyGooglePayment(){
    	// Dispose errors are logged. mHelper is nulled in every case, so a later initGooglePayment
    	// builds a fresh helper.
    	if(null != mHelper) {
    		try {
	    		mHelper.dispose();
    		} catch (Exception e) {
    			Log.e(TAG, e.getMessage());
    		}
    	}
    	mHelper = null;
    }
    
    //断开连接
    public static void disconnect(){
    	if(null != mGoogleApiClient){
    		mGoogleApiClient.disconnect();
    		Log.d(TAG, "disconnect google api client");
    	}
    }
    
    //弹出面板进行登陆
    public static void signIn(){//通过点击方式调用登陆
    	// Disconnects first, so the connect that follows triggers onConnected and a fresh profile
    	// read. The else branch reads the profile directly if the client still reports connecting.
    	if(mGoogleApiClient != null) {
    		disconnect();
    		if(mGoogleApiClient.isConnecting() == false) {
    			Log.d(TAG, "signIn connect GoogleApiClient");
    			mGoogleApiClient.connect();
    		} else {
    			getInformationAndLogin();
    		}
    	} else {
    		Log.d(TAG, "sInstance createNormalClient");
    		// Covers the case where initGoogle skipped client creation. The new client registers
    		// this instance for callbacks.
    		sInstance.createNormalClient();
    		mGoogleApiClient.connect();
    	}    	
    }
    
    /**
     * Lua function handle for the next login result. 0 means no callback, so the result goes to
     * the global M_HandleLogin. After one use the handle is released and reset to 0.
     */
    private static int m_iSignInLuaCallbackFunction = 0;
    /**
     * Same flow as signIn(), but the profile JSON goes to the given Lua function once.
     */
    public static void signIn(int luaCallbackFunction){
    	m_iSignInLuaCallbackFunction = luaCallbackFunction;
    	
    	if(mGoogleApiClient != null) {
    		disconnect();
    		if(mGoogleApiClient.isConnecting() == false) {
    			Log.d(TAG, "signIn connect GoogleApiClient");
    			mGoogleApiClient.connect();
    		} else {
    			getInformationAndLogin();
    		}
    	} else {
    		Log.d(TAG, "sInstance createNormalClient");
    		sInstance.createNormalClient();
    		mGoogleApiClient.connect();
    	}        	
    }
    
    public static void silentSignIn(int luafunction){
    	// Calls back at once with an empty string and releases the handle; no connection is
    	// attempted.
    	Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luafunction, "");
		Cocos2dxLuaJavaBridge.releaseLuaFunction(luafunction);
    }
    
    //注销登陆
    public static void signOut(){
    	// Signing out only disconnects the client. The cached mPersonInfo is kept.
    	disconnect();
    	Log.d(TAG, "sign in Google Play");
    }
    
    //初始化google play service
    public void initGoogle(Bundle savedInstanceState){
    	// 先查看play service是否有效
        final int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        // On any other result, an error dialog is shown on the UI thread and no client is created
        // here.
        if(GooglePlayServicesUtil.getErrorString(errorCode)!="SUCCESS"){
            Log.d("mGoogleApiClient","GooglePlayServicesUtil" + GooglePlayServicesUtil.getErrorString(errorCode));
            mContext.runOnUiThread(new Runnable() {
                public void run() {
                    GooglePlayServicesUtil.getErrorDialog(errorCode, mContext,0).show();
                }
            });
            Log.d("TAG","GooglePlayServicesUtil begin");
        } else {
            // 创建google play服务客户端
            createNormalClient();
            // Restores a pending resolution across activity recreation, so a new failure does not
            // start a second resolution.
            mResolvingError = savedInstanceState != null
                    && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);
        }
    }
    
    /**
     * 静态方法进行google支付初始化操作
     */
    public static void initGooglePayment(){
    	// Starts the retry counter at 0. initPayment stops once the counter exceeds 2.
    	sInstance.initPayment(0);
    }
    
    /**
     * 静态方法获取包名
     */
    static public void getPacageNameLua(int luafunction) {
	    // Sends the package name to the given Lua function, then releases the handle.
	    String msg = mContext.getPackageName();
	    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luafunction, msg);
        Cocos2dxLuaJavaBridge.releaseLuaFunction(luafunction);  // 不释放会有内存泄露
	}
    
    private static void callGlobalLuaFunction(final String functionName, final String param){
    	// Lua may only be called on the GL thread, so every global Lua call in this class goes
    	// through here with a JSON or plain string argument.
    	mContext.runOnGLThread(new Runnable(){
    		public void run(){
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(functionName, param);
    		}
    	});
    }
    
    //用于监听购买成功后对数据的处理
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // On success, Lua gets the purchase's original JSON, the purchase leaves the queue, and
        // the next one is consumed. On failure the purchase stays at the head, so the next
        // consumePurchase call retries it.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result); 

            if (result.isSuccess()) {//这里可以开始处理玩家的数据了
                Log.d(TAG, "Consumption successful. Provisioning.");
                callGlobalLuaFunction("M_HandleConsumeFinish", purchase.getOriginalJson());
                // Removing before consumeAsync makes the next call take the following queued
                // purchase instead of this one.
                mPurchases.remove(purchase);
                consumeAsync();
            }
            else {
                Log.e(TAG, "Error while consuming: " + result);
            }
            Log.d(TAG, "End consumption flow.");
        }
    };
    
    //连接成功的回调函数
    // Called when the service has been connected
    public void onConnected(Bundle bundle) {
        // Each successful connect, whether from signIn, a resolution retry or a suspension, leads
        // to a profile read.
        Log.d(TAG, "onConnected: connected to Google APIs");
        getInformationAndLogin();
    }
    
    /**
     * Runs on whichever thread invoked it but hands all Lua calls to the GL thread. Exceptions
     * such as a null image or client are logged and swallowed, so Lua gets no reply in that case.
     */
    private static void getInformationAndLogin(){
    	try {
	        Log.d(TAG, "start getInformationAndLogin");
	        // google play登陆成功,可以获取到用户数据
	        if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
	            Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
	            mPersonInfo.mPersonName = currentPerson.getDisplayName();
	            mPersonInfo.mPhotoUrl = currentPerson.getImage().getUrl();
	            mPersonInfo.mProfileURL = currentPerson.getUrl();
	            mPersonInfo.mID=currentPerson.getId();
	            // Only the display name goes through JSONObject.quote. The other fields are placed
	            // between literal quotes without escaping, e.g.
	            // {"displayName":"Ann","id":"123","profileURL":"...","photoUrl":"...","email":"..."}.
	            final String personJson = "{\"displayName\":" + JSONObject.quote(mPersonInfo.mPersonName) +
	                    ",\"id\":\"" + mPersonInfo.mID +
	                    "\",\"profileURL\":\"" + mPersonInfo.mProfileURL +
	                    "\",\"photoUrl\":\"" + mPersonInfo.mPhotoUrl +
						"\",\"email\":\"" + mPersonInfo.mEmail +
	                    "\"}";
	            Log.d(TAG, personJson);
	            mContext.runOnGLThread(new Runnable() {
		            @Override
		            public void run() {
                        // The handle is read on the GL thread, so a signIn(int) call that lands
                        // before this runnable runs changes which callback receives the result.
                        if (0 == m_iSignInLuaCallbackFunction) {
                            Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("M_HandleLogin", personJson);
                        } else {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(m_iSignInLuaCallbackFunction, personJson);
                            Cocos2dxLuaJavaBridge.releaseLuaFunction(m_iSignInLuaCallbackFunction);  // 不释放会有内存泄露
                            m_iSignInLuaCallbackFunction = 0;
                        }
		            }
	            });
	        } else {
	            // A null person, for example when the client is not connected, sends Lua
	            // {"LoginType":"GooglePlay","msg":"error"} through M_HandleLoginError. A pending
	            // one-shot callback is not invoked or released here.
	            Log.e(TAG, "mGoogleApiClient is not connected! getInformationAndLogin later");
	            mContext.runOnGLThread(new Runnable() {
		            @Override
		            public void run() {
		                try {
		                    JSONObject jsonObject = new JSONObject();
		                    jsonObject.put("LoginType", "GooglePlay");
		                    jsonObject.put("msg", "error");
		                    Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("M_HandleLoginError", jsonObject.toString());
		                } catch (JSONException e) {
		                    e.printStackTrace();
		                }
		            }
	            });
	        }
    	}catch (Exception e){
	    	e.printStackTrace();
    	}
    }

    /**
     * Handles three cases: a resolution already pending is left alone; a resolvable error launches
     * its resolution activity; anything else shows the Play services error dialog. Both of the
     * last two set mResolvingError until onActivityResult clears it.
     */
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (mResolvingError) {
            // 正在解决错误
            Log.d(TAG, "onConnectionFailed, resolvingError");
        } else if (connectionResult.hasResolution()) {
            try {
                mResolvingError = true;
                connectionResult.startResolutionForResult(mContext, REQUEST_RESOLVE_ERROR);
                Log.d(TAG, "onConnectionFailed, hasResolution");
            } catch (IntentSender.SendIntentException e) {
                // 尝试重新连接
                mGoogleApiClient.connect();
                Log.d(TAG, "onConnectionFailed, reconnect");
            }
        }else{
        	 // The flag is set even without a resolution, so repeated failures do not stack
        	 // dialogs.
        	 mResolvingError = true;
             GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), mContext, REQUEST_RESOLVE_ERROR).show();
            Log.d(TAG, "onConnectionFailed:" + connectionResult);
        }
    }
    
    //断开连接的回调函数
    public void onConnectionSuspended(int i) {
        // Reconnects immediately with no limit on attempts.
        Log.d(TAG, "onConnectionSuspended : attempting to connect");
        // 尝试重新连接
        mGoogleApiClient.connect();
    }

    // 创建一个google play service接口
    private void createNormalClient() {
        // Registers this instance for connection callbacks and asks for the Plus login scope,
        // which getCurrentPerson needs.
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .build();
        Log.d(TAG, "create GoogleApiClient");
    }
    
    //进入支付的流程
    private void initPayment(int num){
    	// num counts attempts; values 0, 1 and 2 run and 3 stops. Once mHelper exists, later calls
    	// do nothing, so setup happens once per helper.
    	if(num > 2) {
    		Log.e(TAG, "error initPayment !");
    		return;
    	}
    	
    	if(null == mHelper) {
			// The public key is read only here, which is why setBase64PublicKey refuses changes
			// once a helper exists.
			mHelper = new IabHelper(mContext, base64EncodedPublicKey);
			if(mDebug) {
				mHelper.enableDebugLogging(true);
			}
	    	if(null == mHelper) {
				initPayment(num+1);
	    	} else {
		        // 这个开始与G通信,并在最后调用listener
		        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		            public void onIabSetupFinished(IabResult result) {
		                // A failed setup is only logged. mHelper stays set, so initGooglePayment
		                // will not retry until onDestroy disposes it.
		                if (!result.isSuccess()) {
		                    Log.e(TAG, "Problem setting up In-app Billing: " + result);
		                } else if (null != mHelper){
		                	// The receiver and the first inventory query happen only on the first
		                	// successful setup. Later queries come from broadcasts or explicit
		                	// queryInventoryAsync calls.
		                	if(null == mBroadcastReceiver) {
		                		mBroadcastReceiver = new IabBroadcastReceiver(pluginGooglPlay.this);
			                    IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
			                    mContext.registerReceiver(mBroadcastReceiver, broadcastFilter);
		                        
		                        Log.d(TAG, "Setup successful. Querying inventory.");
		                        queryInventoryAsync();
	                        }
	                    }
	                }
	            });
		    }
    	}
    }
    
    // 检查当前是否连接了WiFi或以太网
	private boolean isNetworkConnected(){
		// Returns true only when the active network is Wi-Fi or Ethernet; mobile data and no
		// network both return false.
		ConnectivityManager cm=(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm!=null){
			NetworkInfo activeNw=cm.getActiveNetworkInfo();
			ArrayList<Integer> networkTypes = new ArrayList<Integer>();   
	        networkTypes.add(ConnectivityManager.TYPE_WIFI);
	        
	        try {
	            // TYPE_ETHERNET is looked up by reflection. If the field is missing, only Wi-Fi
	            // counts.
	            int TYPE_ETHERNET = ConnectivityManager.class.getDeclaredField("TYPE_ETHERNET").getInt(null);
	            networkTypes.add(TYPE_ETHERNET); 
	        } catch (NoSuchFieldException nsfe) {
	        }   
	        catch (IllegalAccessException iae) { 
	            throw new RuntimeException(iae);   
	        }
	        
	        if(activeNw!=null && networkTypes.contains(activeNw.getType())){
	        	return true;
	        }
		}
		return false;
	}
    
    /**
     * Only effective before initGooglePayment creates the helper; later calls just log.
     */
    public static void setBase64PublicKey(String key){
    	if(null == mHelper) {
    		base64EncodedPublicKey = key;
    	} else {
    		Log.e(TAG, "please set base64EncodedPublicKey before IABHelper init!");
    	}
    }
    
    public static void addQueryListItem(String itemSku){
    	// Ignores repeats, so each SKU is queried once per inventory query.
    	if(!mItemSkusList.contains(itemSku)){
    		mItemSkusList.add(itemSku);
    		Log.i(TAG, "add query item:" + itemSku);
    	}
    }
    
    /**
     * Overload for Lua calls made with no argument. It only logs.
     */
    public static void addQueryListItem(){
    	Log.e(TAG, "call method addQueryListItem without argument!");
    }
    
    //得到当前拥有的所有skuDetails对象，及所有购买过的商品
    public static void queryInventoryAsync(){
    	// 在UI线程中执行
        mContext.runOnUiThread(new Runnable() {
             // The query itself runs on the UI thread; any error, including a helper that is not
             // ready, is only logged.
             public void run() {
            	 try {
	                 if (null == mHelper){
	                	 throw new Exception("Error querying inventory. Iab not init!");
	                 }
	                 // true requests SKU details for mItemSkusList; null adds no extra
	                 // subscription SKUs.
	                 mHelper.queryInventoryAsync(true, mItemSkusList, null, sInstance.mGotInventoryListener);
	             } catch (Exception e) {
	            	 Log.e(TAG, e.getMessage());
	             }
             }
        });
    }
    
    //Listener that's called when we finish querying the items and subscriptions we own
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Failure sends Lua only the numeric response code. Success sends one summary JSON after
        // each owned purchase has been reported individually.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        	if(result.isFailure()){
        		Log.e(TAG, "Failed to query inventory: " + result);
	        	callGlobalLuaFunction("M_HandleQueryInventoryFailed", Integer.toString(result.getResponse()));
            }else{
            	Log.d(TAG, "Query inventory was successful.");
            	List<SkuDetails> skuDetailsList = inventory.getAllSkuDetails();
            	List<Purchase> purchasesList = inventory.getAllPurchases();
            	{//可购买的产品 1是1, 2是2, 3是3, ,,,
            		// Entries are keyed "1", "2" and so on. For two SKUs the result is
            		// {"1":{...},"2":{...}}, with a comma only while iIndex < size, so none
            		// follows the last entry. Field values are not escaped.
            		int iIndex = 1;
            		String sku_data = "{";
	        		for (SkuDetails skuDetails : skuDetailsList){
	            		// Caches details for launchPurchaseFlow. Entries from earlier queries stay
	            		// even when a SKU is no longer returned.
	            		mOwnedSkuMap.put(skuDetails.getSku(), skuDetails);
	            		
	            		String tmpSkuStr = "\"" + iIndex + "\":{";
	            		tmpSkuStr += "\"Sku\":\"" + skuDetails.getSku() + "\"";//1000钻石,2000钻石.,,,
	            		tmpSkuStr += ",\"Price\":\"" + skuDetails.getPrice() + "\"";//6元,100元.,,,
	            		tmpSkuStr += ",\"Title\":\"" + skuDetails.getTitle() + "\"";//"商品信息",,," 
	            		tmpSkuStr += ",\"Type\":\"" + skuDetails.getType() + "\"";//inapp或subs
	            		tmpSkuStr += ",\"PriceAmountMicros\":\"" + skuDetails.getPriceAmountMicros() + "\"";//600000000など
	            		tmpSkuStr += ",\"PriceCurrencyCode\":\"" + skuDetails.getPriceCurrencyCode() + "\"";//rmbとか
	            		tmpSkuStr += ",\"Description\":\"" + skuDetails.getDescription() + "\"";//可购买东西的描述
	            		tmpSkuStr += "}";
	            		
	            		if(iIndex < skuDetailsList.size()){
	            			tmpSkuStr += ",";
	            		}
	            		sku_data += tmpSkuStr;
	            		iIndex++;
	            	}
	        		sku_data += "}";
	            	
	        		iIndex = 1;
	        		String purchases_data = "{";//所有商品在google支付平台的购买记录
	            	// Builds the same 1-based object for purchases. Each purchase also passes
	            	// through unhandledPurchase, which reports it to M_UnHandledPurchase and
	            	// queues it for consumption.
	            	for (Purchase purchase : purchasesList){
	            		String tmpPurchaseStr = "\"" + iIndex + "\":{";
	            		tmpPurchaseStr += "\"DeveloperPayload\":\"" + purchase.getDeveloperPayload() + "\"";
	            		tmpPurchaseStr += ",\"ItemType\":\"" + purchase.getItemType() + "\"";//inapp subs
	            		tmpPurchaseStr += ",\"OrderId\":\"" + purchase.getOrderId() + "\"";
	            		tmpPurchaseStr += ",\"PackageName\":\"" + purchase.getPackageName() + "\"";
	            		tmpPurchaseStr += ",\"Sku\":\"" + purchase.getSku() + "\"";
	            		tmpPurchaseStr += "}";
	            		
	            		if(iIndex < purchasesList.size()){
	            			tmpPurchaseStr += ",";
	            		}
	                    purchases_data += tmpPurchaseStr;
	                    iIndex++;
	                    
	                    //处理这些已购买的商品(把没有购买成功的给处理了)，防止出现重复购买及重复处理
	                    pluginGooglPlay.this.unhandledPurchase(purchase);
	            	}
	            	purchases_data += "}";
	            	
	            	// Combines both objects under the keys spelled exactly as shown; Lua reads
	            	// these names.
	            	String JsonData = "{" + "\"sku_data\":" + sku_data + ",\"puschases_data\":" + purchases_data + "}";
	    			
	            	Log.d(TAG, "call method M_HandleQueryInventory");
	            	callGlobalLuaFunction("M_HandleQueryInventory", JsonData);
            	}
            }
        }
    };
    
    /**
     * Verifies the developer payload of a purchase.
     */
    private boolean verifyDeveloperPayload(Purchase p) {
        /*
         * 在这里验证购买的有效性.它最好做在一个安全的平台上以防篡改设备软件。
         * 目前不做任何验证。
         */
        return true;
    }
    
    /*调用购买流程
     * 成功后mPurchaseFinishedListener会生效
     * */
    public static void launchPurchaseFlow(String sku, String diamond){
        // An empty developer payload is sent with every purchase.
        String payload = "";

        if (null != mHelper) {
        	try{
        		// Derives a price from micros, e.g. 600000000 / 1000000 = 600.0. A missing SKU
        		// just skips this step.
        		SkuDetails itemDetail = mOwnedSkuMap.get(sku);
        		if(null != itemDetail){
        			long priceAmountMicros = itemDetail.getPriceAmountMicros();//600000000
        			double price = (double)priceAmountMicros/1000000;
        		}
			}catch(Exception e){
				Log.e(TAG, e.getMessage());
			}
        	// The purchase flow ends in mPurchaseFinishedListener once onActivityResult forwards
        	// the result to the helper.
        	try{
            	/*
            	 * 注意:购买流程是异步的，需要一段时间去完成
        		 */
                mHelper.launchPurchaseFlow(mContext, sku, RC_REQUEST,
    					sInstance.mPurchaseFinishedListener, payload);
			}catch(Exception e){
				Log.e(TAG, e.getMessage());
			}
        } else {
            // Without initGooglePayment, nothing is launched and Lua is not notified.
            Log.e(TAG, "init payment first !");
        }
    }
 
    
    // Callback for when a purchase is finished
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Failures report the response code to M_HandlePurchaseFailed. Successes go to
        // M_HandlePurchase and join the consumption queue; consumption waits until Lua calls
        // consumePurchase.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                Log.e(TAG, "Error purchasing:" + result);
                callGlobalLuaFunction("M_HandlePurchaseFailed", Integer.toString(result.getResponse()));
                return;
            } else if (!verifyDeveloperPayload(purchase)) {//验证支付是否成功
                Log.e(TAG, "Error purchasing. Authenticity verification failed.");
                callGlobalLuaFunction("M_HandlePurchaseFailed", Integer.toString(result.getResponse()));
                return;
            }

            pluginGooglPlay.this.handlePurchase(purchase, "M_HandlePurchase");
        }
    };

    /**
     * Records the debug flag for the helper created later. The return value is false.
     */
    public boolean onInit(Map<String, String> developerInfo, PluginWrapper.PluginWrapperListener listener, boolean bDebug) {
   	 	mDebug = bDebug;
        return false;
    }
    //activity结束时销毁支付helper
    @Override
    public void onDestroy() {
        // Disposes the billing helper when the activity is destroyed.
        destroyGooglePayment();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
        // onStart does not reconnect, so after a stop the client reconnects only on the next
        // connect or signIn call.
        disconnect();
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

    /**
     * The helper sees every result first, so a purchase flow can finish. Sign-in and resolution
     * request codes are then handled separately.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
         // 让购买方法继续下去
        if(null != mHelper) {
	        // Pass on the activity result to the helper for handling
	        mHelper.handleActivityResult(requestCode, resultCode, data);
        }
        
        if (requestCode == RC_SIGN_IN) {
            getInformationAndLogin();
        } else if (requestCode == REQUEST_RESOLVE_ERROR) {
            // Clearing the flag lets onConnectionFailed attempt resolution again. A reconnect
            // happens only if the user resolved the error and the client is idle.
            mResolvingError = false;
            if (resultCode == Activity.RESULT_OK) {
                // 尝试重连
                if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                }
            }
        }
    }

    @Override
    public void setDebugMode(boolean bDebug) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Pairs with the restore in initGoogle.
        outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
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
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }
    
  //支付的购物车发生变化时会执行这里
  	@Override
  	public void receivedBroadcast() {
          // Triggered by the purchases-updated broadcast. It re-queries inventory, which reports
          // any owned purchases to Lua again.
          if (null != mHelper){
  	        // Received an IABHelper update/ Reloading owned sku list from Google Play.
  	        Log.d(TAG, "Received broadcast notification. Querying inventory.");
  	        queryInventoryAsync();
          }
  	}

	/**
	 * Profile fields filled by getInformationAndLogin and formatted into the login JSON.
	 */
	private static class PersonInfo{
		public String mID;
		public String mPersonName;
		public String mPhotoUrl;
		public String mProfileURL;
		public String mEmail;
	}
	/**
	 * One shared instance, overwritten on each successful profile read.
	 */
	private static PersonInfo mPersonInfo = new PersonInfo();
}
