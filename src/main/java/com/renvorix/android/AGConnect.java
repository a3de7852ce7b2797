/*
 * Sends game and purchase analytics to Mixpanel through static methods that share static state, so
 * initialize must run before anything else. initialize stores the application context, opens the
 * Mixpanel instance, picks or creates a device ID, adds the game to a comma-separated game list,
 * and registers super properties that Mixpanel attaches to later events. Per-device values such as
 * install date, first purchase date, spender flag and device ID are kept in Settings.System under
 * keys prefixed with the package name. onActivityStart and onActivityStop count visible activities
 * to emit App_Start and App_Finish, and every event goes out through trackEventWithProperties on a
 * new thread.
 */
package com.renvorix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * -- Mobile Ignite SDK for Android --
 *
 *  Mobile Ignite SDK for Android provides helpful information useful for gaining insights on your in-game users and their behavior.
 *
 *
 *  1. Initialization
 *
 *  In your application onCreate method, add the following code:
 *
 *  AGConnect.initialize(this, "game.name.here", "GAMEIDHERE", true, "1234abcd1234abcd1234abcd1234abcd");
 *
 *
 *  2. Event Tracking
 *
 *  Purchase Start
 *
 *  AGConnect.trackAppPurchaseStart(properties);
 *
 *  Purchase Complete
 *
 *  AGConnect.trackAppPurchaseComplete(properties);
 *
 *  Game Funnel
 *
 *  AGConnect.trackGameFunnelWithName(name, stepId, stepName, stepValue);
 */

public class AGConnect
{
	private final static String TAG = AGConnect.class.getSimpleName();

	public final static String InstallDatePrefKey = "Install_Date";
	public final static String FirstPurchaseDatePrefKey = "First_Purchase_date";
	public final static String SpenderPrefKey = "is_spender";
	public final static String DeviceIDKey = "device_id";
	public final static String GameListPrefKey = "Game_List";
	private final static String AppPurchaseStartEvent = "App_Purchase_Start";
	private final static String AppPurchaseCompleteEvent = "App_Purchase_Complete";
	private final static String GameFunnelEvent = "Game_Funnel";
	private final static String FirstTimeKey = "First_Time";
	public final static String ItemNameKey = "Item_Name";
	public final static String ItemIDKey = "Item_ID";
	public final static String ItemCostKey = "Item_Cost";
	public final static String CurrencyKey = "Currency_Code";
	public final static String FunnelNameKey = "Funnel_Name";
	public final static String FunnelStepIdKey = "Funnel_Step_ID";
	public final static String FunnelStepNameKey = "Funnel_Step_Name";
	public final static String FunnelStepValueKey = "Funnel_Step_Value";
	private final static String Unknown = "Unknown";
	/**
	 * productionToken is used by the four-argument initialize, and sandboxToken replaces any token
	 * whenever sandboxed is true.
	 */
	private static final String productionToken = "YOUR_MIXPANEL_PRODUCTION_TOKEN";
	private static final String sandboxToken = "YOUR_MIXPANEL_SANDBOX_TOKEN";
	private static final String sdkVersion = "2.0.7";
	/**
	 * Number of started but not yet stopped activities: a 0 to 1 change emits App_Start and a 1 to
	 * 0 change emits App_Finish.
	 */
	private static int sActivityCount = 0;
	/**
	 * mixpanel, prefs and context stay null until initialize has run.
	 */
	private static MixpanelAPI mixpanel;
	private static SharedPreferences prefs;
	private static Context context;

	public static void initialize(Context _context, String gameName, String gameId, boolean sandboxed)
	{
	    initialize(_context, gameName, gameId, sandboxed, productionToken);
    }
	/**
	 * The token argument is ignored when sandboxed is true, and the order of steps matters because
	 * the device ID and install date must exist before the super properties are built.
	 */
	public static void initialize(Context _context, String gameName, String gameId, boolean sandboxed, String token)
	{
        if(!(_context instanceof Activity))
		{
			Log.d(TAG,"Received Context is not an Activity context. This may impair Mobile Ignite.");
		}
		
		// The application context is stored instead of the one passed in, so this static field
		// does not keep an activity alive.
		context = _context.getApplicationContext();
		// The lookup runs on another thread, so advertising_id read below may still be null on
		// this call.
		AGUtils.getAdvertisingID(context);
        if(sandboxed) token = sandboxToken;
		
		// Commas are removed because the game list is comma-separated; for example "AB,12" becomes
		// "AB12" and stays one entry.
		String game_id = gameId.replaceAll(",","");
		mixpanel = MixpanelAPI.getInstance(context, token);
		String unique_id = getDevice();
		// When no device ID is stored yet, a random UUID is written and then read back.
		if(null == unique_id) { setDevice(_context); unique_id = getDevice(); }
		mixpanel.identify(unique_id);
		boolean app_first_start = false;
		// The "MixPanel" preferences hold App_Start_Time for the start and stop handlers.
		prefs = _context.getSharedPreferences("MixPanel", Context.MODE_PRIVATE);
		
	    // Unlike the other stored values, this key has no package prefix, so it is the same key
	    // for any package that runs this code.
	    String gameList = Settings.System.getString(context.getContentResolver(),"com.renvorix.Game_List");
	    if (gameList == null || gameList.isEmpty()) {
			gameList = game_id;
	    	Settings.System.putString(context.getContentResolver(),"com.renvorix.Game_List", gameList);
	    }
	    ArrayList<String> gameIds = new ArrayList<String>(Arrays.asList(gameList.split(",")));
	    
	    boolean found = false;
	    for (int i=0; i < gameIds.size(); i++) {
	        if (game_id.equals(gameIds.get(i))) {
	            found = true;
	            break;
	        }
	    }
	    
	    // For example, with list "G1,G2" and game_id "G3", the list becomes "G1,G2,G3" and
	    // game_count becomes 3.
	    if (!found) {
	        gameIds.add(game_id);
	        gameList = gameList + "," + game_id;
	    	Settings.System.putString(context.getContentResolver(),"com.renvorix.Game_List", gameList);
	    }
		
		// Dates are formatted in UTC with a numeric offset, so they end in "+0000".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		Date start = getInstallDate();
		// A missing install date marks the first start: the date is set to now and App_First_Start
		// is tracked once at the end.
		if(null == start)
		{
			setInstallDate(new Date());
			start = getInstallDate();
			app_first_start = true;
		}
		
		String dateString = start == null ? "N/A" : sdf.format(start);

		JSONObject superProperties = new JSONObject();
	    // If one put throws, the properties added before it are kept and the rest are skipped, and
	    // the partial object is still registered.
	    try {
			superProperties.put("game_list", new JSONArray(gameIds));
			superProperties.put("game_count", gameIds.size());
			superProperties.put("install_date", dateString);
			superProperties.put("device_id", getDevice());
			superProperties.put("advertising_id", AGUtils.advertising_id);
			superProperties.put("defice_idfa", "N/A");
			superProperties.put("push_notification", "N/A");
			superProperties.put("game_id", game_id);
			superProperties.put("game_name", gameName);
			superProperties.put("game_version", _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName);
			superProperties.put("spender", getSpender());
		    Date firstPurchase = getFirstPurchaseDate();
		    superProperties.put("first_purchase_date", firstPurchase == null ? "N/A" : sdf.format(firstPurchase));
			superProperties.put("sdk_version", sdkVersion());
	    } catch (JSONException e) {
			e.printStackTrace();
	    } catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
	    mixpanel.registerSuperProperties(superProperties);
	    
	    if(app_first_start) {trackEventWithProperties("App_First_Start", new JSONObject());}
		
	}

    public static String sdkVersion()
    {
        return sdkVersion;
    }

    public static String deviceId() {
        return getDevice();
    }

    /**
     * App_Start is tracked and its time saved only when no activity was counted as started, so
     * moving between activities sends nothing.
     */
    public static void onActivityStart(Activity activity)
	{
		if(sActivityCount < 1)
		{
			if(mixpanel != null)
			{
				JSONObject properties = new JSONObject();
				trackEventWithProperties("App_Start", properties);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("App_Start_Time",System.currentTimeMillis());
				editor.commit();
			}
		}
		sActivityCount++;
	}
	
	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
	}
	
	public static void onActivityStop(Activity activity)
	{
		// The check is taken before the decrement, and the count is clamped so extra stop calls
		// cannot drive it below zero.
		boolean isEnteringBackground = sActivityCount == 1;
		sActivityCount = Math.max(0, sActivityCount - 1);
		
		if(isEnteringBackground)
		{
			// Same preferences file as in initialize, so this reads the App_Start_Time written by
			// onActivityStart.
			SharedPreferences prefs = activity.getSharedPreferences("MixPanel", Context.MODE_PRIVATE);
			long start = prefs.getLong("App_Start_Time", 0);
			if(mixpanel != null)
			{
				JSONObject  properties = new JSONObject();
				long timeElapsed = (System.currentTimeMillis() - start);
				try {
					// Elapsed time is sent in whole seconds; for example 95400 ms becomes 95.
					properties.put("Time_Elapsed", timeElapsed / 1000);
					trackEventWithProperties("App_Finish", properties);
				} catch (JSONException e) {			
					e.printStackTrace();
					trackEventWithProperties("App_Finish", properties);
				}
			    // flush asks Mixpanel to send queued events now that the app is leaving the
			    // foreground.
			    mixpanel.flush();
			}
		}
	}
	
	/**
	 * Each call starts its own thread, so events are not guaranteed to reach Mixpanel in the order
	 * they were tracked.
	 */
	public static void trackEventWithProperties(final String keyEvent, final JSONObject properties)
	{
		new Thread(new Runnable() {
			public void run() {
				mixpanel.track(keyEvent, properties);
			}
		}).start();
	}
	
	/**
	 * Tracks nothing unless both item name and ID are present; cost and currency are copied only
	 * as a pair, otherwise both become "Unknown". A non-numeric cost throws JSONException, and the
	 * event is dropped.
	 */
	public static void trackAppPurchaseStart (JSONObject properties) {
		if(properties != null && properties.has(ItemNameKey) && properties.has(ItemIDKey))
		{
			JSONObject obj = new JSONObject();
			try {
				obj.put(ItemNameKey, properties.getString(ItemNameKey));
				obj.put(ItemIDKey, properties.getString(ItemIDKey));
				if(properties.has(ItemCostKey) && properties.has(CurrencyKey))
				{
					obj.put(ItemCostKey, properties.getDouble(ItemCostKey));
					obj.put(CurrencyKey, properties.getString(CurrencyKey));
				}
				else
				{
					obj.put(ItemCostKey, Unknown);
					obj.put(CurrencyKey, Unknown);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			trackEventWithProperties(AppPurchaseStartEvent, obj);
		}
	}
	
	/**
	 * A paid purchase with cost above 0 marks the device as a spender and, the first time only,
	 * stores the purchase date; for example, the first 0.99 purchase sends First_Time true and
	 * later ones send false.
	 */
	public static void trackAppPurchaseComplete (JSONObject properties) {
		if(properties != null && properties.has(ItemNameKey) && properties.has(ItemIDKey))
		{
			JSONObject obj = new JSONObject();
			try {
				obj.put(ItemNameKey, properties.getString(ItemNameKey));
				obj.put(ItemIDKey, properties.getString(ItemIDKey));
                boolean first_time = false;
				if(properties.has(ItemCostKey) && properties.has(CurrencyKey))
				{
					double cost = properties.getDouble(ItemCostKey);
					if(cost > 0)
					{
						setSpender(true);
                        if(getFirstPurchaseDate() == null) { setFirstPurchaseDate(new Date());first_time=true; }
					}
					obj.put(ItemCostKey, cost);
					obj.put(CurrencyKey, properties.getString(CurrencyKey));
				}
				else
				{
					obj.put(ItemCostKey, Unknown);
					obj.put(CurrencyKey, Unknown);
				}
                obj.put(FirstTimeKey, first_time);
				trackEventWithProperties(AppPurchaseCompleteEvent, obj);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
		}
	}

    /**
     * A null name tracks nothing, and a null step name or value is sent as "Unknown".
     */
    public static void trackGameFunnelWithName(String name, int stepId, String stepName, String stepValue) {
        if(name != null)
		{
			JSONObject obj = new JSONObject();
			try {
				obj.put(FunnelNameKey, name );
				obj.put(FunnelStepIdKey, stepId );
				obj.put(FunnelStepNameKey, stepName == null ? Unknown : stepName);
				obj.put(FunnelStepValueKey, stepValue == null ? Unknown : stepValue);

			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			trackEventWithProperties(GameFunnelEvent, obj);
		}
    }
	
	/**
	 * Reads a key such as "com.example.game.Install_Date" and returns null when the setting does
	 * not exist.
	 */
	private static Date getInstallDate()
	{
		Date installDate = null;
		try {
			installDate = new Date(Settings.System.getLong(context.getContentResolver(), context.getApplicationContext().getPackageName() + "." + InstallDatePrefKey));
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return installDate;
	}
	
	private static void setInstallDate(Date date)
	{
		Settings.System.putLong(context.getContentResolver(), context.getApplicationContext().getPackageName() + "." + InstallDatePrefKey,date.getTime());
	}
	
	private static Date getFirstPurchaseDate()
	{
		Date firstPurchaseDate = null;
		try {
			firstPurchaseDate = new Date(Settings.System.getLong(context.getContentResolver(), context.getApplicationContext().getPackageName() + "." + FirstPurchaseDatePrefKey));
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return firstPurchaseDate;
	}
	
	/**
	 * Also registers the date as a super property, so later events carry it without calling
	 * initialize again.
	 */
	private static void setFirstPurchaseDate(Date date)
	{
		Settings.System.putLong(context.getContentResolver(), context.getApplicationContext().getPackageName() + "." + FirstPurchaseDatePrefKey,date.getTime());
		JSONObject superProperties = new JSONObject();
	    try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			superProperties.put("first_purchase_date", sdf.format(date));
	    } catch (JSONException e) {
			e.printStackTrace();
	    }
	    mixpanel.registerSuperProperties(superProperties);
	}
	
	private static boolean getSpender()
	{
		// A missing setting falls back to 0, which reads as not a spender.
		return Settings.System.getInt(context.getContentResolver(), context.getApplicationContext().getPackageName() + "." + SpenderPrefKey, 0) == 1;
	}
	
	/**
	 * Stores 1 or 0 and updates the spender super property for later events.
	 */
	private static void setSpender(boolean spender)
	{
		Settings.System.putInt(context.getContentResolver(), context.getApplicationContext().getPackageName() + "." + SpenderPrefKey,spender?1:0);
		JSONObject superProperties = new JSONObject();
	    try {
			superProperties.put("spender", spender);
	    } catch (JSONException e) {
			e.printStackTrace();
	    }
	    mixpanel.registerSuperProperties(superProperties);
	}
	
	/**
	 * Returns null until setDevice has stored an ID.
	 */
	public static String getDevice()
	{
		return Settings.System.getString(context.getContentResolver(), context.getApplicationContext().getPackageName() + "." + DeviceIDKey);
	}

	/**
	 * Uses the passed context, because this runs before the stored one is used for the device ID.
	 */
	private static void setDevice(Context _context) {
		String device_id = UUID.randomUUID().toString();
		Settings.System.putString(_context.getContentResolver(), _context.getApplicationContext().getPackageName() + "." + DeviceIDKey,device_id);
	}
}
