/*
 * Schedules local notices from JSON records through AlarmManager and keeps them recoverable.
 * pushNotice parses id, tag and tip_time (in seconds), replaces any notice with the same id_tag
 * key, and records it in noticeMap and SharedPreferences. It then sets a wake-up alarm whose
 * PendingIntent broadcasts to YLNoticeService. Cancelling works by rebuilding that same
 * PendingIntent in getAlarmPIntent from the stored JSON, so a record must still exist in the map
 * or preferences when its alarm is cancelled. resetNotice re-pushes stored records, cleanRecord
 * drops one after its alarm fires, and two helpers check foreground state and find the app's top
 * activity for the receivers.
 */
package org.cocos2dx.notice;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that keeps pending notices in noticeMap under "id_tag" keys, with a copy in
 * SharedPreferences under "yl_notice_" plus that key. setContext must be called before any method
 * that uses mContext.
 */
public class YLNoticeManager {

	/**
	 * Name of the SharedPreferences file holding the notice records; cleanAll clears the whole
	 * file, so anything else stored in it would be lost too.
	 */
	private static final String LOCAL_CASH_KEY = "yl_notification_cash";
	/**
	 * Multiplier on the 10 and 240 second offsets in getNotificationMsg; with 1 they stay 10 s and
	 * 240 s.
	 */
	private static final int DEBUG_MOD = 1;
	private static final String TAG = YLNoticeManager.class.getSimpleName();
	
	private static volatile YLNoticeManager instance = null;
	/**
	 * getSystemService and getSharedPreferences are called on this, so every method that uses it
	 * throws NullPointerException until setContext runs.
	 */
	private Context mContext = null;
	/**
	 * In-memory records keyed by formatKey; getAlarmPIntent falls back to preferences when a key
	 * is missing here, for example after the process restarts.
	 */
	private HashMap<String, String> noticeMap = new HashMap<String, String>();
	
	private YLNoticeManager(){}
	
	//获取单例（双重检查锁，instance为volatile）
	public static YLNoticeManager getInstance(){
		if(instance == null){
			synchronized(YLNoticeManager.class){
				if(instance == null){
					instance = new YLNoticeManager();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Must run before pushNotice, the cancel methods, resetNotice or cleanRecord; YLNoticeService
	 * also sets it from its broadcast context.
	 */
	public void setContext(Context context) {
		this.mContext = context;
	}
	
	/**
	 * Builds a sample notice JSON for id 2 or 3 with tip_time in whole seconds, now plus 10 s or
	 * 240 s; e.g. cur 1,000,500 ms gives (1,000,500+10,000)/1000 = 1010 for id 2. Any other id
	 * yields an empty string.
	 */
	public String getNotificationMsg(int id) {
		long cur = System.currentTimeMillis();
		long mMil1 = cur+DEBUG_MOD*10*1000;
		long mMil2 = cur+DEBUG_MOD*240*1000;
		String strTag = "";
		if (id == 2) {
			strTag = "{\"id\":2,\"tag\":11,\"type\":\"other\",\"tip_time\":"+mMil1/1000+",\"tip_type\":0,\"tips\":\"体力大餐时间到啦！赶快来享用吧！\"}";
		} else if (id == 3) {
			strTag = "{\"id\":3,\"tag\":12,\"type\":\"development\",\"tip_time\":"+mMil2/1000+",\"tip_type\":1,\"tips\":\"建筑工人现在空闲，快指挥他们建造或者升级建筑吧。\"}";
		}
		 
		return strTag;   
	}
	
	/**
	 * Rebuilds the alarm's broadcast PendingIntent from the stored JSON, preferring noticeMap over
	 * preferences; returns null when neither holds the key, so an alarm whose record is gone
	 * cannot be cancelled through it.
	 */
	private PendingIntent getAlarmPIntent(int id, int tag) {
		String strJson = null;
		String key = formatKey(id, tag);
		PendingIntent pi = null;
		if (noticeMap.containsKey(key)) {
			strJson = noticeMap.get(key);
		} else if (bolExistInLocalCash(key)) {
			strJson = getLocalCash(key);
		}
		
		if (strJson != null) {
			String tip = null;
			// If tips is missing or the JSON is malformed, tip stays null and the intent is still
			// built.
			try {
				JSONObject jObj = new JSONObject(strJson);
				tip = jObj.getString("tips");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
			Intent intent = new Intent(mContext, YLNoticeService.class);
			intent.putExtra("notice_id", id);
			intent.putExtra("notice_tag", tag);
			intent.putExtra("notice_tip", tip);
			intent.putExtra("notice_json", strJson);
			// Request code id*100+tag, e.g. id 3 and tag 12 give 312; with FLAG_UPDATE_CURRENT a
			// matching pending intent is reused with the new extras, which lets cancelAlarm's
			// rebuilt intent match the scheduled one.
			int pId = id*100+tag;

			pi = PendingIntent.getBroadcast(mContext, pId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Log.e(TAG, "getAlarmPIntent:"+key+" | "+tip);
		}
		
		return pi;
	}

	//压入通知：先清除同id/tag的旧闹钟，再设置新闹钟并缓存到本地
	public void pushNotice(String strJson){
		// Defaults survive a parse failure: a missing id leaves -1 and the notice is ignored, and
		// a missing tag or tip_time leaves tipTime 0 so the expiry check drops it. tip_time
		// becomes milliseconds, e.g. 1010 becomes 1,010,000.
		int id = -1;
		int tag = 1;
		long tipTime = 0;
		try {
			JSONObject jObj = new JSONObject(strJson);
			id = jObj.getInt("id");
			tag = jObj.getInt("tag");
			tipTime = jObj.getLong("tip_time")*1000;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (id == -1) {
			return;
		}
		long cur = System.currentTimeMillis();
		if (tipTime<cur) {
			//已过期，不压入了
			return;
		}
		
		//先取消跟之前同样的消息
		cancelNotice(id, tag);
	
		// cancelNotice ran before this put because it acts only on keys already in noticeMap; the
		// put must precede getAlarmPIntent, which reads the JSON back from the map.
		String tpKey = formatKey(id, tag);
		noticeMap.put(tpKey, strJson);
		PendingIntent pi = getAlarmPIntent(id, tag);
		
		AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP takes wall-clock milliseconds and wakes the device; set replaces any alarm
		// with an equal PendingIntent.
		am.set(AlarmManager.RTC_WAKEUP, tipTime, pi);  
		
		//本地缓存一份用于恢复
		SharedPreferences sp = mContext.getSharedPreferences(LOCAL_CASH_KEY, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		// Stored as yl_notice_ plus the key, e.g. yl_notice_3_12; commit writes synchronously.
		editor.putString("yl_notice_"+tpKey, strJson);
		editor.commit();
		
		String strTime = formatTime(tipTime);
		Log.e(TAG, "pushNotice id:"+tpKey+" | "+strTime);
		printLocalCash();
	}
	
	/**
	 * A nonzero mode cancels everything, mode 0 with a tag cancels one key, and mode 0 without a
	 * tag cancels every key under the id. If id is missing, getInt throws before tag and mode are
	 * read, so the call returns without effect.
	 */
	public void cancelNotice(String strJson) {
		
		int id = -1;
		int tag = -1;
		// When "mode" is absent, mode stays 0. When "tag" is absent, tag stays -1 and every tag
		// under the id is cancelled.
		int mode = 0; //非0 all, 0 one
		try {
			JSONObject jObj = new JSONObject(strJson);
			id = jObj.getInt("id");
			tag = jObj.optInt("tag", -1);
			mode = jObj.optInt("mode", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Log.e(TAG, "cancelNotice:"+mode+" | "+id);
		if (mode==0 && id==-1) {
			return;
		} 
		if (mode == 0){
			if(tag != -1) {
				//说明精确id,直接删除
				cancelNotice(id, tag);
			} else {
				//说明不指定子类型,只以传过来的id为主，清除所有相关的
				if (!noticeMap.isEmpty()) {
					// Removing through the iterator avoids ConcurrentModificationException; a key
					// such as 3_12 splits into id 3 and tag 12. Only keys in noticeMap are visited
					// here, not records held only in preferences.
					Iterator<Map.Entry<String, String>> iter = noticeMap.entrySet().iterator();
					while(iter.hasNext()) {
						Map.Entry<String, String> entry = iter.next();
						String key = entry.getKey();

						String[] chs = key.split("_");
						int lId = Integer.parseInt(chs[0]);
						int lTag = Integer.parseInt(chs[1]);
						Log.e(TAG, "cancelNotice string split:"+lId+"_"+lTag);

						if (lId == id) {
							String lKey = formatKey(lId, lTag);
							// cancelAlarm precedes both removals because getAlarmPIntent needs the
							// record to rebuild the PendingIntent.
							cancelAlarm(lId, lTag);
							cleanLocalCash("clean", lKey);
							iter.remove();
						}
					}	
				}	
			}	
		} else {
			cancelAllNotice();
		}
	}
	
	/**
	 * Does nothing unless the key is in noticeMap; the alarm is cancelled before the record is
	 * deleted, since getAlarmPIntent needs the record to rebuild the PendingIntent.
	 */
	private void cancelNotice(int id, int tag) {
		
		String key = formatKey(id, tag);
		if (noticeMap.containsKey(key)){
			
			cancelAlarm(id, tag);

			//删除本地
			cleanLocalCash("clean", key);
			noticeMap.remove(key);
		}
	}
	
	/**
	 * Walks the preferences rather than noticeMap, so alarms recorded by an earlier process are
	 * cancelled as well. Every alarm is cancelled before cleanAll wipes the records they are
	 * rebuilt from, and posted notifications are cleared last.
	 */
	public void cancelAllNotice(){
		SharedPreferences sp = mContext.getSharedPreferences(LOCAL_CASH_KEY, Context.MODE_PRIVATE);
		Map<String, ?> map = sp.getAll();
		
		Iterator<?> iter = map.entrySet().iterator();
		while(iter.hasNext()) {
			@SuppressWarnings("unchecked")
			Map.Entry<String, String> entry = (Entry<String, String>) iter.next();
			String value = entry.getValue();
			if (value == null) {
				continue;
			}
			if (value.length() == 0) {
				continue;
			}
			
			int id = -1;
			int tag = 1;
			// A record whose JSON lacks id or tag throws here and keeps its alarm, yet the
			// cleanAll below still wipes it.
			try {
				JSONObject jObj = new JSONObject(value);
				id = jObj.getInt("id");
				tag = jObj.getInt("tag");
				
				cancelAlarm(id, tag);
				//从noticemap中清除
				String lKey = formatKey(id, tag);
				noticeMap.remove(lKey);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		//一次性清空
		cleanLocalCash("cleanAll", "");
		
		try {
			NotificationManager ntfMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			ntfMgr.cancelAll();
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		Log.e(TAG, "cancelAllNotice.");
	}

	/**
	 * Re-registers every stored non-empty record through pushNotice, which drops any whose
	 * tip_time has passed and re-puts the rest into noticeMap and preferences.
	 */
	public void resetNotice(){
		
		SharedPreferences sp = mContext.getSharedPreferences(LOCAL_CASH_KEY, Context.MODE_PRIVATE);
		Map<String, ?> map = sp.getAll();
		
		Iterator<?> iter = map.entrySet().iterator();
		while(iter.hasNext()) {
			@SuppressWarnings("unchecked")
			Map.Entry<String, String> entry = (Entry<String, String>) iter.next();
			String value = entry.getValue();
			Log.e(TAG, "resetNotice:"+value);

			if (value == null) {
				continue;
			}
			if (value.length() == 0) {
				continue;
			}
			pushNotice(value);
		}
		
		Log.e(TAG, "resetNotice.");
	}
	
	/**
	 * Deletes the stored record for one key without touching its alarm; YLNoticeService calls it
	 * once the alarm has fired.
	 */
	public void cleanRecord(int id, int tag) {
		String key = formatKey(id, tag);
		cleanLocalCash("clean", key);
		if (!noticeMap.isEmpty()) {
			if (noticeMap.containsKey(key)) {
				noticeMap.remove(key);
			}
		}
	}
	
	/**
	 * A null PendingIntent means no record exists, so nothing is cancelled; AlarmManager matches
	 * on the request code and the intent's target, not its extras.
	 */
	private void cancelAlarm(int id, int tag) {
		
		PendingIntent pi = getAlarmPIntent(id, tag);
		if (pi != null) {
			AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pi);
			Log.e(TAG, "cancleAlarm:"+id+"_"+tag);
		}
	}
	
	/**
	 * tp selects the action: clean removes one key if present, null or cleanAll clears the whole
	 * file, and any other value does nothing.
	 */
	private void cleanLocalCash(String tp, String key){
		SharedPreferences sp = mContext.getSharedPreferences(LOCAL_CASH_KEY, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		if (tp == null) {
			tp = "cleanAll";
		}
		if (tp.equals("clean")) {
			if (bolExistInLocalCash(key)){
				editor.remove("yl_notice_"+key);
				editor.commit();
				Log.e(TAG, "cleanLocalCash:"+key);
				printLocalCash();
			}
		} else if (tp.equals("cleanAll")){
			editor.clear();
			editor.commit();
			Log.e(TAG, "cleanLocalCash all.");
		}
	}
	
	/**
	 * Returns an empty string when the key is absent, which bolExistInLocalCash treats as not
	 * stored.
	 */
	private String getLocalCash(String key) {
		SharedPreferences sp = mContext.getSharedPreferences(LOCAL_CASH_KEY, Context.MODE_PRIVATE);
		return sp.getString("yl_notice_"+key, "");
	}
	
	private boolean bolExistInLocalCash(String key) {
		
		String str = getLocalCash(key);
		if (str == null) {
			return false;
		}
		if (str.length() == 0) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Logs every key and value in the preferences file; pushNotice and single removals call it.
	 */
	public void printLocalCash(){
		SharedPreferences sp = mContext.getSharedPreferences(LOCAL_CASH_KEY, Context.MODE_PRIVATE);
		// Get all of the values  
		Map<String, ?> map = sp.getAll();
		Iterator<?> iter = map.entrySet().iterator();
		while(iter.hasNext()) {
			@SuppressWarnings("unchecked")
			Map.Entry<String, ?> entry = (Entry<String, ?>) iter.next();
			Object key = entry.getKey();
			Object value = entry.getValue();
			Log.e(TAG, "printLocalCash: "+key+" | "+value);
		}
	}
	
	//判断应用程序是否在前台
	public boolean bolAppForeground(Context context) {
		// True only if a process named after the package has IMPORTANCE_FOREGROUND; a null process
		// list yields false.
		boolean bolApp = false;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) {
			return bolApp;
		}
		
		for (RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(context.getPackageName())
					&& appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
				bolApp = true;
				break;
			}
		}
		return bolApp;
	}
	
	//在运行中的任务里查找本应用栈顶Activity的类名
	public String getAppLaunchActivityClsName(Context context) {
		
		// Scans up to 100 running tasks in order; i stops at the first whose top activity belongs
		// to this package, and that activity's class name is returned, or null if none matches.
		ActivityManager actMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> ltTsInfo = actMgr.getRunningTasks(100);
		int i = 0;
		boolean bFind = false;
		String pkgName = context.getPackageName();
		for (RunningTaskInfo tsInfo : ltTsInfo) {
			if (tsInfo.topActivity.getPackageName().equals(pkgName)) {
				bFind = true;
				break;
			}
			i++;
		}
		String clsName = null;
		if (bFind) {
			RunningTaskInfo tsInfo = ltTsInfo.get(i);
			clsName = tsInfo.topActivity.getClassName();
			Log.e(TAG, "getAppLaunchActivityClsName: "+pkgName+" | "+clsName);
		}
		return clsName;
	}
	
	/**
	 * Record key used in noticeMap, preferences and notification tags, e.g. id 3 and tag 12 give
	 * 3_12; cancelNotice splits it back on the underscore.
	 */
	public String formatKey(int id, int tag) {
		
		return id+"_"+tag;
	}
	
	/**
	 * Formats milliseconds as a local-time string in the device locale, used only in log output.
	 */
	private String formatTime(long tm) {
		Date nowTime = new Date(tm);
		SimpleDateFormat sdFormatter = new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒",Locale.getDefault());
		return sdFormatter.format(nowTime);
	}
}
