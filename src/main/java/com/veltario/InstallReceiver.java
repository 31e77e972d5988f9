/*
 * Handles an install referral broadcast: reads the referrer extra as a URI, passes its c, u and h
 * query values to Data.Write_Referrer, and then calls Data.Write_ProperInstalled in every case.
 */
package com.veltario;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class InstallReceiver extends BroadcastReceiver {
	
     @Override
     public void onReceive(Context context, Intent intent) {
		
		try{
			String[] keys 	= {"c", "u", "h"};
			String referrer = intent.getExtras().getString("referrer");
			
			Log.d("DSM", "BroadcastReceiver Triggered - Referrer: " + referrer);
			
			Uri uri = Uri.parse(referrer);
	
			String c 	= uri.getQueryParameter(keys[0]);
			String u 	= uri.getQueryParameter(keys[1]);
			String h 	= uri.getQueryParameter(keys[2]);
			
			// A key missing from the referrer yields null here, and that null is passed on
			// unchanged.
			Data.Write_Referrer(context, c, u, h);
			
		}catch (Exception ex){
			Log.d("DSM", "Broadcast Receiver Error: " + ex.getMessage());
		}
		
		// Placed outside the try so it runs even when the referrer extra is absent or cannot be
		// parsed.
		Data.Write_ProperInstalled(context);
		
		
     }

}
