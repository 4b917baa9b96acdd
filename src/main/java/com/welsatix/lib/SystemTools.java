/*
 * Static helpers for an Android app: a dim-screen wake lock, device and advertising identifiers,
 * the app version, the clipboard, asset reading, a background check, forcing a locale and showing
 * an overlay image. Key-value persistence goes through one private SharedPreferences file named
 * after the package. The String and int getters and setters all share that file, and getDeviceUUID
 * builds on them to keep a generated id stable across calls. Checked exceptions are printed and
 * turned into null or default results instead of being thrown.
 */
package com.welsatix.lib;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class SystemTools {
	/**************************************************************************
	 * System Tools: WakeLocks, PhoneStatus, AppInfo
	 *************************************************************************/
	@SuppressLint("Wakelock")
	public static PowerManager.WakeLock WakeLockAquire(final Context context, final String logtag){
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		// SCREEN_DIM_WAKE_LOCK keeps the screen on at least dimmed, and ON_AFTER_RELEASE keeps it
		// on a little longer once the lock is released. acquire() is called without a timeout, so
		// the caller owns the returned lock and must release it.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |  PowerManager.ON_AFTER_RELEASE, logtag);
		wl.acquire();
		return wl;
	}

	public static String getDeviceId(Context context) {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	}

	public static boolean isEmulator(Context context) {
		String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		return (deviceId!=null && deviceId.equals("000000000000000"));
	}


    @RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
	public static String GetAndroidId(Context context){
		// Reads the platform's ANDROID_ID from secure settings; unlike getDeviceUUID, nothing is
		// stored in the app's preferences.
		return android.provider.Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getDeviceUUID(Context context){
		// made once, then kept in the prefs, so that the device keeps its id
		String saved = GetSharedPrefsString("device_uuid", context);
		// A null here means no id was stored yet. ClearSharedPrefs removes the stored value, so
		// the first call after it generates and saves a new id.
		if (saved != null) return saved;
		UUID uuid=UUID.randomUUID();
		// commit() writes before returning, so later calls read back this same string.
		SaveSharedPrefsString("device_uuid", uuid.toString(), context);
		return uuid.toString();
	}

    public static String GetADID(Context context){
        AdvertisingIdClient.Info adInfo = null;
        try {
            // The Play services call blocks and throws if made on the main thread, so call this
            // off the UI thread. Any of the three caught exceptions leaves adInfo null, and the
            // method then returns null.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }
        if (adInfo!=null){
            String adId = adInfo.getId();
            adInfo.isLimitAdTrackingEnabled();
            return adId;
        }
        return null;
    }

    public static String getVersionName(Context context){
    	String versionName=null;
    	PackageManager packageManager = context.getPackageManager();
    	// AppInfo
        try {
			// Flag 0 asks only for basic package info; on NameNotFoundException the method returns
			// null.
			PackageInfo pi = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        return versionName;
    }
	
	/**************************************************************************
	 * System Tools: save/Read
	 *************************************************************************/
	public static JSONObject stringArray2Json(Context context,int rid,JSONObject extra){
		// Reads a string-array resource as alternating key and value entries and adds them to
		// extra, or to a new object when extra is null. For example, {"a","1","b","2"} gives
		// {"a":"1","b":"2"}. A repeated key overwrites the earlier value.
		if (extra==null) extra=new JSONObject();
		String[] kv= context.getResources().getStringArray(rid);
		try {
			// The array needs an even length, because each key at index i takes its value from
			// index i+1.
			for (int i = 0; i < kv.length; i += 2){
				extra.put(kv[i],kv[i+1]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return extra;
	}
	
	public static void CopyTextToClipboard(String text,Context context){
		ClipboardManager clip = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		// "clip" is the clip's label; the text replaces whatever the primary clip held before.
		ClipData clipData=ClipData.newPlainText("clip", text);
		clip.setPrimaryClip(clipData);
	}
	
	private static SharedPreferences getSharedPrefs(Context context){
		// Every helper below uses this single file, so keys from all callers share one namespace.
		return context.getSharedPreferences( context.getPackageName(), Context.MODE_PRIVATE );
	}
	
	private static SharedPreferences.Editor getSharedPrefsEditor(Context context){
		return getSharedPrefs(context).edit();
	}
	
	public static void SaveSharedPrefsInt(final String k,final int v,Context context){
		SharedPreferences.Editor Editor = getSharedPrefsEditor(context);
		Editor.putInt(k, v);
		// commit() writes synchronously on the calling thread; its boolean result is ignored.
		Editor.commit();
	}
	
	public static int GetSharedPrefsInt(final String k,Context context){
		SharedPreferences prefs = getSharedPrefs(context);
		// A missing key reads as 0, so a stored 0 and an absent key look the same.
		return prefs.getInt(k, 0);
	}
	
	public static void SaveSharedPrefsString(final String k,final String v,Context context){
		SharedPreferences.Editor Editor = getSharedPrefsEditor(context);
		Editor.putString(k, v);
		Editor.commit();
	}
	
	public static String GetSharedPrefsString(String k,Context context){
		SharedPreferences prefs = getSharedPrefs(context);
		// A missing key gives null; getDeviceUUID and CheckTypeInPrefs both depend on that.
		return prefs.getString(k, null);
	}
	
	public static void ClearSharedPrefs(Context context){
		SharedPreferences.Editor Editor = getSharedPrefsEditor(context);
		// Removes every key in the shared file, including device_uuid.
		Editor.clear();
		Editor.commit();
	}
	
	public static boolean CheckTypeInPrefs(final String type,Context context){
		if (GetSharedPrefsString(type,context)!=null)
			return true;
		return false;
	}
	
	public static InputStream ReadFromAssets(final Context ctx,final String filename){
		InputStream is=null;
		try {
			// On IOException, such as a missing asset, the method returns null. Otherwise the
			// caller owns the stream and must close it.
			is=ctx.getResources().getAssets().open(filename);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is;
	}
	
	public static byte[] ReadFromAssetsAsByte(final Context ctx, final String filename){
		InputStream is = ReadFromAssets(ctx,filename);
		byte[] data=null;
		if (is!=null){
			try {
				// The buffer is sized from available() and filled by one read() call. The stream
				// is closed only when no IOException occurs.
				int size = is.available();
				data = new byte[size];
				is.read(data);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return data;
	}
	
	static public boolean IsAppInBackground (Context context) {
	    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
	    for(ActivityManager.RunningAppProcessInfo appProcess : processes) {
	        // The process whose name equals the package name is the app's main process. If no
	        // process matches, the method returns false.
	        if(appProcess.processName.equals(context.getPackageName())) {
	            // Only the exact IMPORTANCE_BACKGROUND level counts. Other non-foreground levels,
	            // such as service or cached, return false.
	            return appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
	        }
	    }
	    return false;
	}

    static public void InitLocaleLanguage(Context _c,String _lang,String _country){
        Locale myLocale = new Locale(_lang,_country);
        Resources res = _c.getResources();
        android.content.res.Configuration conf = res.getConfiguration();
        // Up to API 16 the public locale field is set directly; from API 17 on, setLocale is used.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            conf.locale = myLocale;
        } else {
            conf.setLocale(myLocale);
        }
        DisplayMetrics dm = res.getDisplayMetrics();
        // The change applies to this Resources object, so strings loaded through it afterwards use
        // the new language. Text already shown in views keeps its old value.
        res.updateConfiguration(conf, dm);
    }

    static public void DisplayOverdrawImage(Context c,int _resourceid) {
        ImageView imageView = new ImageView(c);
        imageView.setImageResource(_resourceid);
        // TYPE_APPLICATION_OVERLAY exists from API 26 and requires the draw-over-other-apps
        // permission. The image keeps its own size and sits in the bottom-right corner.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        WindowManager windMan=(android.view.WindowManager)c.getSystemService(Context.WINDOW_SERVICE);
        windMan.addView(imageView, params);
    }

}
