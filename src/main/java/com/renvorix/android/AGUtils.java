/*
 * Keeps the advertising ID found in the background and reads an ID from a content provider.
 * getAdvertisingID chains AdvertisingIdLookup, CallBackTask and CallBackImpl, which writes the
 * result into advertising_id.
 */
package com.renvorix.android;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

class AGUtils {

	private static final Uri url = Uri.parse("content://com.google.android.gsf.gservices");
    /**
     * volatile, so a value written by the lookup thread is visible to the threads that read it.
     */
    public static volatile String advertising_id = null;
	
	/**
	 * Takes column 1 of the first row, parses it as a decimal long and returns it in hex, for
	 * example "255" becomes "ff". Any exception or empty result returns null.
	 */
	public static String getDeviceID(Context pContext)
	{
		Cursor c = null;
		String deviceIdHex = null;
		try {
			String[] params = { "android_id"};
			c = pContext.getContentResolver().query(url, null, null, params, null);
			if (c != null) {
				if (c.moveToFirst()) {
					deviceIdHex = Long.toHexString(Long.parseLong(c.getString(1)));
				}
			}
		} catch (Exception e) {

		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return deviceIdHex;
	}

    public static void getAdvertisingID(Context pContext)
    {
        // Fetches the advertising ID on a background thread; advertising_id keeps its
        // current value until the lookup completes.
        AdvertisingIdLookup lookup = new AdvertisingIdLookup(pContext);
        CallBackImpl call = new CallBackImpl();
        CallBackTask task = new CallBackTask(lookup, call);
        new Thread(task).start();
    }

    public static void setAdvertisingID(String advertising_id) {
        AGUtils.advertising_id = advertising_id;
    }

}
