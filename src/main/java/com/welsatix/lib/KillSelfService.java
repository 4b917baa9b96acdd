package com.welsatix.lib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;

/**
 * Runs in its own process (see the manifest), so it outlives the app's process: it waits the
 * delay, starts the package's launch activity again and stops itself.
 */
public class KillSelfService extends Service {
	private static final String EXTRA_PACKAGE = "PackageName";
	private static final String EXTRA_DELAY = "Delay";

	public static void RestartApp(Context context, long delay) {
		Intent intent = new Intent(context, KillSelfService.class);
		intent.putExtra(EXTRA_PACKAGE, context.getPackageName());
		intent.putExtra(EXTRA_DELAY, delay);
		context.startService(intent);
		Process.killProcess(Process.myPid());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String packageName = intent.getStringExtra(EXTRA_PACKAGE);
		long delay = intent.getLongExtra(EXTRA_DELAY, 0);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent launch = getPackageManager().getLaunchIntentForPackage(packageName);
				if (launch != null) {
					launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(launch);
				}
				stopSelf();
			}
		}, delay);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
