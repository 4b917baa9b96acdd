/*
 * Checks the restart path end to end. RestartApp on the activity must record this process as
 * killed and start KillSelfService with the package name. The service, built from that same
 * intent, must then start the launch activity only once the 500 ms delay has passed.
 */
package com.welsatix.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.welsatix.lastknight.nok.UnityPlayerActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class KillSelfServiceTest {
    // Robolectric's killProcess only records the pid.
    @Test
    public void restartAppKillsProcessAndRelaunchesAfterDelay() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(UnityPlayerActivity.class).setup().get().RestartApp("");
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(app.getPackageName(), sent.getStringExtra("PackageName"));
        Robolectric.buildService(KillSelfService.class, sent).create().startCommand(0, 1);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // At 499 ms nothing has launched; one more millisecond crosses the delay, which pins it at
        // exactly 500 ms.
        main.idleFor(Duration.ofMillis(499));
        assertNull(shadowOf(app).getNextStartedActivity());
        main.idleFor(Duration.ofMillis(1));
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
