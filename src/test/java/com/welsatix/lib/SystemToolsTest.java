/*
 * Calls the SystemTools helpers directly on the Robolectric application context: preferences,
 * assets, clipboard, version and device ids, string-array conversion, locale, background state,
 * wake locks and an overlay window. Each result is read back through the matching Android service
 * or shadow.
 */
package com.welsatix.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.*;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.ImageView;
import com.welsatix.lastknight.nok.R;
import java.util.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class SystemToolsTest {
    private final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void prefsSaveReadAndClear() {
        // A key not yet stored reads as absent; after ClearSharedPrefs an int key reads back as 0
        // and a string key as null.
        assertFalse(SystemTools.CheckTypeInPrefs("s", c));
        SystemTools.SaveSharedPrefsInt("n", 7, c);
        SystemTools.SaveSharedPrefsString("s", "v", c);
        assertEquals(7, SystemTools.GetSharedPrefsInt("n", c));
        assertEquals("v", SystemTools.GetSharedPrefsString("s", c));
        assertTrue(SystemTools.CheckTypeInPrefs("s", c));
        SystemTools.ClearSharedPrefs(c);
        assertEquals(0, SystemTools.GetSharedPrefsInt("n", c));
        assertNull(SystemTools.GetSharedPrefsString("s", c));
    }

    @Test
    public void assetsReadWholeOrNullWhenMissing() throws Exception {
        String f = "images/clock_font.png"; // a framework asset under Robolectric
        // The asset must come back whole, byte for byte, and a missing file gives null rather than
        // an exception.
        assertArrayEquals(c.getAssets().open(f).readAllBytes(), SystemTools.ReadFromAssetsAsByte(c, f));
        assertNull(SystemTools.ReadFromAssets(c, "missing.txt"));
    }

    @Test
    public void clipboardVersionIdsAndArrayJson() throws Exception {
        SystemTools.CopyTextToClipboard("hi", c);
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hi", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("1.0.0", SystemTools.getVersionName(c));
        Settings.Secure.putString(c.getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
        assertEquals("a1", SystemTools.GetAndroidId(c));
        // Only lengths and presence are checked: the UUID has 36 characters and the advertising id
        // must not be null.
        assertEquals(36, SystemTools.getDeviceUUID(c).length());
        assertNotNull(SystemTools.GetADID(c));
        // emailAddressTypes is [Home, Work, Other, Custom]; pairs are added to the given object
        JSONObject j = SystemTools.stringArray2Json(c, android.R.array.emailAddressTypes, new JSONObject("{\"k\":1}"));
        // Elements are taken in pairs, first as key and second as value, so four entries give two
        // keys, added beside the existing "k".
        assertEquals("{\"k\":1,\"Home\":\"Work\",\"Other\":\"Custom\"}", j.toString());
    }

    @Test
    public void localeBackgroundWakeLockAndOverlay() {
        SystemTools.InitLocaleLanguage(c, "fr", "CA");
        assertEquals(Locale.CANADA_FRENCH, c.getResources().getConfiguration().getLocales().get(0));
        // With no process list set, the app counts as foreground; a process of this package at
        // background importance makes it background.
        assertFalse(SystemTools.IsAppInBackground(c));
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(c.getPackageName(), 1, null);
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(p));
        assertTrue(SystemTools.IsAppInBackground(c));
        PowerManager.WakeLock wl = SystemTools.WakeLockAquire(c, "t");
        assertTrue(wl.isHeld());
        wl.release();
        // The overlay must be added to the window manager as an ImageView showing the given
        // drawable, found as its first view.
        SystemTools.DisplayOverdrawImage(c, R.drawable.app_icon);
        Object wm = Shadow.extract(c.getSystemService(Context.WINDOW_SERVICE));
        ImageView v = (ImageView) ((ShadowWindowManagerImpl) wm).getViews().get(0);
        assertEquals(R.drawable.app_icon, shadowOf(v.getDrawable()).getCreatedFromResId());
    }
}
