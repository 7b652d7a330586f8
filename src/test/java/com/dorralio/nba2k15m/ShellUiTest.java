package com.dorralio.nba2k15m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.ResultReceiver;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.dorralio.engine.Calls;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowSensor;

/** The engine's calls that show something or start another app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShellUiTest.AnsweringInputMethodManager.class)
public class ShellUiTest {
	/** The input method: Robolectric's, which also answers the result receiver as the IME does. */
	@Implements(InputMethodManager.class)
	public static class AnsweringInputMethodManager extends ShadowInputMethodManager {
		@Implementation
		@Override
		protected boolean showSoftInput(View view, int flags, ResultReceiver resultReceiver) {
			resultReceiver.send(InputMethodManager.RESULT_SHOWN, null);
			return super.showSoftInput(view, flags, resultReceiver);
		}
	}

	private CDAndroidBoot boot;

	@Before
	public void setUp() throws Exception {
		boot = (CDAndroidBoot) Start.launch(null).get();
	}

	@Test
	public void openWebBrowserExternalAndEmbeddedWithLinksKeptInside() {
		boot.openWebBrowser("http://www.nba.com/", false);
		Intent external = shadowOf(boot).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, external.getAction());
		assertEquals(Uri.parse("http://www.nba.com/"), external.getData());
		boot.openWebBrowser("http://127.0.0.1/news", true);
		Intent embedded = shadowOf(boot).getNextStartedActivity();
		assertEquals(CDWebViewActivity.class.getName(), embedded.getComponent().getClassName());
		CDWebViewActivity view = Robolectric.buildActivity(CDWebViewActivity.class, embedded).setup().get();
		WebView webView = (WebView) view.findViewById(R.id.webview);
		assertEquals("http://127.0.0.1/news", shadowOf(webView).getLastLoadedUrl());
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1/scores"));
		assertEquals("http://127.0.0.1/scores", shadowOf(webView).getLastLoadedUrl());
		// A device with no browser: the link is not opened, and the game goes on.
		shadowOf(boot.getApplication()).checkActivities(true);
		boot.openWebBrowser("http://www.nba.com/", false);
		assertEquals(null, shadowOf(boot).getNextStartedActivity());
	}

	@Test
	public void sendEmailOffersAChooserWithTheExtraTextAttached() throws Exception {
		boot.sendEmail("Bug", "It broke", "support@example.com", "log lines");
		Intent chooser = shadowOf(boot).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Bug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals("log lines", new String(Files.readAllBytes(new File(files.get(0).getPath()).toPath()), "UTF-8"));
	}

	@Test
	public void fatalErrorFinishSleepAndKeyboard() {
		boot.displayFatalError("Data is damaged");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Data is damaged", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Calls.idle();
		assertEquals(List.of(true), Calls.delivered("deliverBoolean", 26));
		boot.allowDeviceToSleep(false);
		assertTrue((boot.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		boot.allowDeviceToSleep(true);
		assertEquals(0, boot.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		boot.controlSoftKeyboard(true, 0);
		assertTrue(shadowOf((InputMethodManager) boot.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
		assertEquals(List.of((long) InputMethodManager.RESULT_SHOWN), Calls.delivered("deliverLong", 31));
		boot.triggerFinish();
		assertTrue(boot.isFinishing());
	}

	@Test
	public void progressDialogCatchesUpOnBumpsMadeBeforeItIsUp() throws Exception {
		Thread engine = new Thread(() -> {
			boot.showProgressDialog("Loading", 100, true);
			boot.bumpProgressDialog(5);
		});
		engine.start();
		engine.join();
		Calls.idle();
		ProgressDialog dialog = (ProgressDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		boot.bumpProgressDialog(10);
		assertEquals(15, dialog.getProgress());
		assertEquals(100, dialog.getMax());
		boot.setProgressDialogMessage("Almost there");
		assertEquals("Almost there", shadowOf(dialog).getMessage());
		boot.hideProgressDialog();
		assertFalse(dialog.isShowing());
		// Hidden straight after it is shown, before the show has reached the UI thread.
		Thread quick = new Thread(() -> {
			boot.showProgressDialog("Saving", 0, false);
			boot.hideProgressDialog();
		});
		quick.start();
		quick.join();
		Calls.idle();
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
	}

	@Test
	public void accelerometerEventsReachTheEngineWhileEnabled() {
		SensorManager sensors = (SensorManager) boot.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		boot.createAccelerometerInstance();
		assertTrue(shadowOf(sensors).hasListener(boot));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 0.5f, 9.8f, -1f }).setTimestamp(42L).build());
		assertEquals(List.of(1, 42L, 0.5f, 9.8f, -1f), List.of(Calls.of("onSensorChanged").get(0)));
		boot.disableAccelerometer();
		assertFalse(shadowOf(sensors).hasListener(boot));
		boot.enableAccelerometer();
		assertTrue(shadowOf(sensors).hasListener(boot));
	}
}
