/*
 * Runs a blocking Google Play services lookup of the advertising ID and leaves the result in the
 * public advertising_id field, which CallBackTask reads after run returns.
 */
package com.renvorix.android;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

class AdvertisingIdLookup implements Runnable{

		public Context pContext;
	    public String advertising_id = null;

	    public AdvertisingIdLookup(Context pContext){
			this.pContext = pContext;
		}

		@Override
		public void run() {
            AdvertisingIdClient.Info adInfo = null;
			try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(pContext);
            } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            }
            // The ID is null when the lookup failed or the user limited ad tracking.
            if (null == adInfo || adInfo.isLimitAdTrackingEnabled())
                advertising_id = null;
            else
                advertising_id = adInfo.getId();
		}
	}
