package com.garvanix.cmromdownloader;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import unnamed.LineageUpdateHelper;

/**
 * Keeps the CPU and Wi-Fi awake during long transfers. The locks are static, so acquire and
 * release may be called from different components.
 */
public class WifiLockHelper {

	public static WifiManager.WifiLock wifiLock;
	public static PowerManager.WakeLock wakeLock;

	
	//per evitare il sospendimento del telefono prendo il wake lock e il wifi lock
	public static void acquire(Context context){
		// The locks are taken only while on Wi-Fi. On any other connection nothing is acquired,
		// and release then has nothing to do.
		if(LineageUpdateHelper.isOnWifi(context)){
			//wake lock
			//oggetto per catturare wakelock
		    PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
	        if(wakeLock == null)
	        	wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, 
	        		context.getString(R.string.app_name));   
	        if(!wakeLock.isHeld())
	        {
	            wakeLock.acquire();
	        }
	        
	        //oggetto per catturare il wifilock
	        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	        // High-performance mode keeps the Wi-Fi radio from entering its power-saving state
	        // while the lock is held.
	        if(wifiLock == null)
	        	wifiLock=wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,context.getString(R.string.app_name));
	        //se non ho già il wifi lock lo prendo 
	        if(!wifiLock.isHeld())
	        {
	            wifiLock.acquire();
	        }
		}
	}
	
	
	//rilascio il wake lock e il wifi lock
	public static void release(){
		//se l'ho preso prima lo rilascio
		if(wifiLock!=null && wifiLock.isHeld())
		{
			wifiLock.release();
		}
		if(wakeLock!=null && wakeLock.isHeld())
		{
			wakeLock.release();
		}
		// Clearing both references lets release be called again safely. It also lets the next
		// acquire create fresh locks.
		wakeLock=null;
		wifiLock=null;
	}
	
	
	

}
