package com.dorralio.nba2k15m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.security.MessageDigest;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/** The system facts the engine asks for by index. */
@RunWith(RobolectricTestRunner.class)
public class ShellSystemTest {
	private CDAndroidBoot boot;

	@Before
	public void setUp() throws Exception {
		boot = (CDAndroidBoot) Start.launch(null).get();
	}

	@Test
	public void systemIntsAndLongs() throws Exception {
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 300L * 1048576L;
		shadowOf((ActivityManager) boot.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		DisplayMetrics metrics = boot.getResources().getDisplayMetrics();
		assertEquals(0, boot.getSystemInt(1));
		assertEquals(metrics.widthPixels, boot.getSystemInt(5));
		assertEquals(metrics.heightPixels, boot.getSystemInt(6));
		assertTrue(boot.getSystemInt(7) >= 1);
		assertEquals(300, boot.getSystemInt(8));
		assertEquals(1, boot.getSystemInt(9));
		assertEquals(Build.VERSION.SDK_INT, boot.getSystemInt(10));
		assertEquals(-1, boot.getSystemInt(11));
		for (int idx = 2; idx <= 4; idx++) {
			assertTrue(boot.getSystemInt(idx) >= 0);
		}
		ShadowStatFs.registerStats(Environment.getDownloadCacheDirectory(), 100, 50, 40);
		assertEquals(36L * ShadowStatFs.BLOCK_SIZE, boot.getSystemLong(1));
		assertEquals(-1L, boot.getSystemLong(2));
	}

	@Test
	public void systemStrings() throws Exception {
		shadowOf(boot.getPackageManager()).getInternalMutablePackageInfo(boot.getPackageName()).signatures =
				new Signature[] { new Signature("0a0b0c") };
		byte[] sha = MessageDigest.getInstance("SHA").digest(new byte[] { 10, 11, 12 });
		String[] expected = { "", boot.getFilesDir().getAbsolutePath(), boot.getExternalFilesDir(null).getAbsolutePath(),
				Build.MODEL, Build.PRODUCT, Build.MANUFACTURER,
				Settings.Secure.getString(boot.getContentResolver(), Settings.Secure.ANDROID_ID),
				Locale.getDefault().getLanguage(), Locale.getDefault().getCountry(), "1.0",
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), null,
				"com.dorralio.nba2k15m", Base64.encodeToString(sha, Base64.DEFAULT).trim(), Build.VERSION.RELEASE,
				Build.VERSION.CODENAME, Build.BRAND, Build.CPU_ABI, Build.CPU_ABI2, Build.DISPLAY,
				"com.android.inputmethod.latin/.LatinIME", null, "" };
		for (int idx = 1; idx <= 22; idx++) {
			if (idx != 11 && idx != 21) {
				assertEquals("index " + idx, expected[idx], boot.getSystemString(idx));
			}
		}
		assertEquals(expected[1], boot.getInternalPath());
		assertEquals(expected[2], boot.getExternalPath());
		assertEquals(36, boot.getSystemString(11).length());
		assertFalse(boot.getSystemString(11).equals(boot.getSystemString(11)));
	}

	@Test
	public void systemBoolsFloatsAndTheFirstRunFlag() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertTrue(boot.getSystemBool(1));
		assertFalse(boot.getSystemBool(2));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(boot.getSystemBool(2));
		assertEquals(boot.isNetworkAvailable(), boot.getSystemBool(3));
		assertFalse(boot.getSystemBool(4));
		assertFalse(boot.getSystemBool(5));
		assertTrue(boot.getSystemBool(6));
		assertFalse(boot.getSystemBool(6));
		DisplayMetrics metrics = boot.getResources().getDisplayMetrics();
		assertEquals(metrics.xdpi, boot.getSystemFloat(1), 0f);
		assertEquals(metrics.ydpi, boot.getSystemFloat(2), 0f);
		assertEquals(0f, boot.getSystemFloat(3), 0f);
	}

	@Test
	public void installedPackagesBrowsersAndMailClients() throws Exception {
		assertTrue(boot.getActivityInfo("com.dorralio.nba2k15m"));
		assertFalse(boot.getActivityInfo("com.example.absent"));
		assertFalse(boot.hasBrowserIntent("http://www.nba.com/"));
		assertFalse(boot.isMailClientPresent());
		IntentFilter browse = new IntentFilter("android.intent.action.VIEW");
		browse.addCategory("android.intent.category.DEFAULT");
		browse.addDataScheme("http");
		IntentFilter mail = new IntentFilter("android.intent.action.SEND_MULTIPLE");
		mail.addDataType("message/rfc822");
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
		ComponentName mailer = new ComponentName("com.example.mail", "com.example.mail.Compose");
		shadowOf(boot.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(boot.getPackageManager()).addIntentFilterForActivity(browser, browse);
		shadowOf(boot.getPackageManager()).addActivityIfNotPresent(mailer);
		shadowOf(boot.getPackageManager()).addIntentFilterForActivity(mailer, mail);
		assertTrue(boot.hasBrowserIntent("http://www.nba.com/"));
		assertTrue(boot.isMailClientPresent());
	}

	@Test
	public void networkAvailabilityAndWiFi() {
		ConnectivityManager cm = (ConnectivityManager) boot.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(boot.isNetworkAvailable());
		assertTrue(boot.isUsingWiFi());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(boot.isNetworkAvailable());
		assertFalse(boot.isUsingWiFi());
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertFalse(boot.isNetworkAvailable());
		assertFalse(boot.isUsingWiFi());
	}
}
