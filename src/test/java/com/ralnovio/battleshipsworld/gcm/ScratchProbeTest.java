package com.ralnovio.battleshipsworld.gcm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ScratchProbeTest {
	@Test
	public void probe() {
		Application app = RuntimeEnvironment.getApplication();
		try {
			PendingIntent.getBroadcast(app, 0, new Intent().setClass(app, com.google.android.gcm.GCMBroadcastReceiver.class), 0);
			System.out.println("PROBE getBroadcast flag 0 ok");
		} catch (Exception e) { System.out.println("PROBE getBroadcast threw " + e); }
		try {
			PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
			System.out.println("PROBE getActivity ok");
		} catch (Exception e) { System.out.println("PROBE getActivity threw " + e); }
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			System.out.println("PROBE receiver " + w.broadcastReceiver + " perm=" + w.broadcastPermission + " filter actions=" + w.intentFilter.countActions() + " cats=" + w.intentFilter.countCategories());
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
		i.addCategory(app.getPackageName());
		i.setPackage(app.getPackageName());
		app.sendBroadcast(i);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("PROBE started after plain: " + shadowOf(app).peekNextStartedService());
		app.sendBroadcast(i, "com.google.android.c2dm.permission.SEND");
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("PROBE started after SEND: " + shadowOf(app).peekNextStartedService());
		app.sendBroadcast(i, app.getPackageName() + ".permission.C2D_MESSAGE");
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("PROBE started after C2D: " + shadowOf(app).peekNextStartedService());
		Intent s = new Intent("x").setClass(app, com.google.android.gcm.GCMBroadcastReceiver.class);
		System.out.println("PROBE startService receiver -> " + app.startService(s));
	}
}
