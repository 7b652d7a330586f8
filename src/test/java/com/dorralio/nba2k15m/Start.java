package com.dorralio.nba2k15m;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.dorralio.engine.Calls;
import com.dorralio.engine.NativeEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: launches the manifest's launcher activity under Robolectric, with the native engine
 * stand-in in place, runs it through create/start/resume and prints what reached the engine.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/** Starts the launcher activity as Android does and waits until the engine has had its events. */
	public static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
		NativeEngine.calls.clear();
		Application app = RuntimeEnvironment.getApplication();
		// A device always has a default keyboard; the game picks its view from it.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
				"com.android.inputmethod.latin/.LatinIME");
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
		if (intent == null) {
			intent = main;
		}
		intent.setClassName(app, launcher.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		Calls.idle();
		return controller;
	}

	@Test
	public void start() throws Exception {
		launch(null);
		for (NativeEngine.Call call : NativeEngine.calls) {
			System.out.println(call);
		}
	}
}
