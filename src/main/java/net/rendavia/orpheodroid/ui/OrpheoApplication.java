/*
 * Application-wide setup and shared state. At process start onCreate reads the charge state,
 * applies the stored or configured speaker routing, sets the system screen timeout, schedules the
 * daily auto-update alarm, switches Wi-Fi by power state and may start the UDP server service, all
 * driven by resource flags. Afterwards it holds the site configuration, site, language flag and
 * player intent factory for screens to share, and toggleSpeakerHeadphone changes audio routing and
 * saves the choice that onCreate reads on the next start.
 */
package net.rendavia.orpheodroid.ui;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.model.site.SiteConf;
import net.rendavia.orpheodroid.ui.player.PlayerIntentFactory;
import net.rendavia.orpheodroid.ui.services.AlarmAutoUpdateReceiver;
import net.rendavia.orpheodroid.ui.services.UDPServerService;

public class OrpheoApplication extends Application {
    /**
     * Static and shared by all users of the class; resetEnigme fills it with one "?" per entry of
     * the SiteGameEnigme array.
     */
    public static String[] enigme;
    /**
     * Static and true until onCreate reads the real charge state; setPluggedPower can change it
     * later.
     */
    public static boolean isPluggedPower = true;
	/**
	 * Set by screens through setConf and setSite; null until then.
	 */
	private SiteConf mConf;
	private Site mSite;
	private PlayerIntentFactory mPlayerIntentFactory = null;
	/**
	 * Current output route, set in onCreate and flipped by toggleSpeakerHeadphone.
	 */
	private boolean speakerEnable = true;
	private boolean onlyOneLanguage = false;
	
	@Override
    public void onCreate() {
        super.onCreate();
        
        //chcke si l'appareil est plugue au secteur
        Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Registering a null receiver for the sticky battery intent returns the last broadcast
        // without subscribing; -1 is used when the extra is missing.
        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // Only USB and AC count as plugged; any other value, including -1, sets the flag to false.
        if (chargePlug == BatteryManager.BATTERY_PLUGGED_USB || chargePlug == BatteryManager.BATTERY_PLUGGED_AC) {
            Log.e("DEBUG","device plugged to power");
            isPluggedPower = true;
        } else {
        	Log.e("DEBUG","device not plugged to power");
        	isPluggedPower = false;
        }
        

        
        mPlayerIntentFactory = new PlayerIntentFactory(this);
        
        //force speaker to use if enable
        SharedPreferences prefs = getSharedPreferences("net.rendavia.orpheodroid", MODE_PRIVATE);        
        // A saved Speaker preference, written by toggleSpeakerHeadphone, overrides the
        // SiteForceUseSpeaker resource; with neither, the speaker stays off.
        if(prefs.contains("Speaker")) {
        	if(prefs.getBoolean("Speaker", false)) {
        		speakerEnable = true;
        		//activer le Speaker
        		AudioManager audiomanager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        		audiomanager.setMode(AudioManager.MODE_IN_CALL);
        		audiomanager.setSpeakerphoneOn(true);
        	}
        	else {
        		speakerEnable = false;
        	}
        }
        else if(getResources().getBoolean(R.bool.SiteForceUseSpeaker)){
        	speakerEnable = true;	    		
    		//activer le Speaker
    		AudioManager audiomanager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    		audiomanager.setMode(AudioManager.MODE_IN_CALL);
    		audiomanager.setSpeakerphoneOn(true);
        }
        else {
    		speakerEnable = false;
        }
        
        // Only the listed timeout values are written to the system setting, and any other
        // configured value leaves it unchanged; the checks are separate ifs, but at most one can
        // match.
        if(getResources().getInteger(R.integer.SiteScreenTimeOut) == 15000) {
			Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 15000);
		} if(getResources().getInteger(R.integer.SiteScreenTimeOut) == 30000) {
			Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
		} if(getResources().getInteger(R.integer.SiteScreenTimeOut) == 60000) {
			Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
		} if(getResources().getInteger(R.integer.SiteScreenTimeOut) == 120000) {
			Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 120000);
		} if(getResources().getInteger(R.integer.SiteScreenTimeOut) == 600000) {
			Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 600000);
		} if(getResources().getInteger(R.integer.SiteScreenTimeOut) == 1800000) {
			Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1800000);
		} if(getResources().getInteger(R.integer.SiteScreenTimeOut) == -1) { //-1 open always
			Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
		}
        
    	//(Re)sheduler l'auto update du site
        if(getResources().getBoolean(R.bool.SiteAutoUpdate)) {
			Log.e("DEBUG","Auto Update alarm sheduled...");
			
			Calendar calendar = Calendar.getInstance();
			// Keeps today's date with the configured hour and minute; seconds and milliseconds
			// keep the current time's values.
			calendar.set(Calendar.HOUR_OF_DAY, getResources().getInteger(R.integer.SiteAutoUpdateHour));
			calendar.set(Calendar.MINUTE, getResources().getInteger(R.integer.SiteAutoUpdateMinutes)); 
			
			// A time already past today moves to tomorrow, e.g. at 10:00 with an hour of 3 the
			// first alarm fires tomorrow at 03:00.
			if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
			    calendar.add(Calendar.DAY_OF_YEAR, 1);
			}
			Intent intent1 = new Intent(this, AlarmAutoUpdateReceiver.class);
			// FLAG_CANCEL_CURRENT replaces the pending intent left by an earlier start instead of
			// adding another.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent1, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			// RTC_WAKEUP fires by wall-clock time even while the device sleeps, and the alarm
			// repeats every day.
			am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,  pendingIntent);
        }
        
		Log.e("DEBUG","isPluggedPower "+isPluggedPower);
		Log.e("DEBUG","enable wifi ? "+getResources().getBoolean(R.bool.SiteAutoWifiConnnectWhenPluggedPower));
		
		// Wi-Fi is switched on only when plugged in, and off only when unplugged, each if its flag
		// allows; otherwise it is left as it is.
		if(isPluggedPower && getResources().getBoolean(R.bool.SiteAutoWifiConnnectWhenPluggedPower)) {
  	         WifiManager wifiManager;
  	         Log.e("DEBUG","enable wifi");
  	        wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
  	        wifiManager.setWifiEnabled(true);
		}
		else if(!isPluggedPower && getResources().getBoolean(R.bool.SiteAutoWifiDisconnnectWhenUnpluggedPower)) {
 	         WifiManager wifiManager;
 	         Log.e("DEBUG","disable wifi");
 	        wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
 	        wifiManager.setWifiEnabled(false);
		}
		
		if(getResources().getBoolean(R.bool.SiteUseUDPServerClient)) {		
			Log.e("DEBUG","START UDP SERVICE");
			Intent intentUDPService = new Intent(this, UDPServerService.class);
			startService(intentUDPService);
		}
		
		// Runs last, so the puzzle array is reset on every process start.
		resetEnigme();
    }
	
	public void resetEnigme() {
		//Init enigme for game
        enigme = getResources().getStringArray(R.array.SiteGameEnigme);
        // Only the array's length is kept; each entry becomes "?", e.g. three configured riddles
        // give {"?", "?", "?"}.
        for(int i = 0; i < enigme.length; i++) {
        	enigme[i] = "?";
        }
	}
    
    public void setOnlyOnelanguage(boolean val) {
    	onlyOneLanguage = val;
    }
    
    /**
     * Read by LoadingFragment.enableHomeButton, which shows the home button only when this is
     * false.
     */
    public boolean hasOnlyOneLanguage() {
    	return onlyOneLanguage;
    }
	
	public void setConf(SiteConf conf) {
		mConf = conf;
	}
	
	public void setSite(Site site) {
		mSite = site;
	}
	
	public SiteConf getConf() {
		return mConf;
	}
	
	public Site getSite() {
		return mSite;
	}
	
	public void setPluggedPower(boolean isPlugged) {
		isPluggedPower = isPlugged;
	}
	
	public boolean isPluggedPower() {
		return isPluggedPower;
	}
	
	/**
	 * Flips the output and saves it under Speaker in the same preferences file onCreate reads, so
	 * the choice survives a restart.
	 */
	public void toggleSpeakerHeadphone() {
		if(speakerEnable) {
			speakerEnable = false;
    		Toast.makeText(getApplicationContext(), "Headphones output", Toast.LENGTH_SHORT).show();
    		//desactiver le Speaker
    		AudioManager audiomanager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    		// Headphone output returns to normal mode with speakerphone off; speaker output uses
    		// in-call mode with speakerphone on, the same pair onCreate applies.
    		audiomanager.setMode(AudioManager.MODE_NORMAL);
    		audiomanager.setSpeakerphoneOn(false);
		}
		else {
			speakerEnable = true;	    		
    		Toast.makeText(getApplicationContext(), "Speaker output", Toast.LENGTH_SHORT).show();
    		//activer le Speaker
    		AudioManager audiomanager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    		audiomanager.setMode(AudioManager.MODE_IN_CALL);
    		audiomanager.setSpeakerphoneOn(true);
		}
		
		//memoriser le choix de sortie audio
        SharedPreferences prefs = getSharedPreferences("net.rendavia.orpheodroid", MODE_PRIVATE);        
        SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("Speaker", speakerEnable);
		// commit writes the preference synchronously before returning.
		editor.commit();
	}
	
	public void memoryInfos(Context context) {
    	// Collects garbage before measuring so the figures track live objects more closely.
    	System.gc();
    	System.runFinalization();
    	
    	String message = ""; 

    	long totalMemHeap = Runtime.getRuntime().totalMemory();
    	long maxMeme = Runtime.getRuntime().maxMemory();
    	long freeMemHeap = Runtime.getRuntime().freeMemory();
    	// Allocated is the used heap, and freeMem counts what the heap can still grow to: with max
    	// 64 MB, total 20 MB and free 5 MB, allocated is 15 MB and freeMem 49 MB.
    	long allocatedMem = totalMemHeap - freeMemHeap;
    	long freeMem = maxMeme - allocatedMem;
    	
        // Divides by 1048576 for Mb and 1024 for Kb with integer division, so the figures round
        // down.
        Log.e("memoryInfos", message 
        		+ " - Allocated Memory = " + (allocatedMem/1048576) + " Mb / " + (maxMeme/1048576) + " Mb"
        		+ " (" + (allocatedMem/1024) + " Kb / " + (maxMeme/1024) + " Kb)"
        		+ " - free mem = " + (freeMem/1048576) + " Mb"
        		);
      
        System.gc();
    	System.runFinalization();
    }
	
	/**
	 * @return the player intent factory, created if needed
	 */
	public PlayerIntentFactory getPlayerIntentFactory() {
		// onCreate already creates the factory, so this normally returns that instance and builds
		// one only if it is still null.
		if (mPlayerIntentFactory == null) {
			mPlayerIntentFactory = new PlayerIntentFactory(this);
		}
		
		return mPlayerIntentFactory;
	}
	
	/**
	 * Vérifier si une connexion WIFI est active ou non
	 *
	 * @param ctx le context
	 * @return true si le device est connecté, false sinon
	 */
	public static boolean isWifiConnected(Context ctx) {
	    ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = null;
	    // Returns false when there is no ConnectivityManager or no Wi-Fi network info.
	    if (cm != null) {
	        networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    }       
	    return networkInfo == null ? false : networkInfo.isConnected();
	}
}
