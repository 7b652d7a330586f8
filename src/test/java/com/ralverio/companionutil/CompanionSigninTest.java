package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.dorralio.engine.Calls;
import com.dorralio.nba2k15m.CDAndroidBoot;
import com.dorralio.nba2k15m.CDSonyCompGlue;
import com.dorralio.nba2k15m.Start;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.dorralio.engine.HostRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import psn.SigninServer;

/** PSN sign-in through CDSonyCompGlue and the PSN web API, against the sign-in stand-in. */
@RunWith(HostRunner.class)
public class CompanionSigninTest {
	private CDAndroidBoot boot;
	private CompanionUtilSessionService service;
	private SigninServer psn;
	private CDSonyCompGlue glue;

	@Before
	public void setUp() throws Exception {
		boot = (CDAndroidBoot) Start.launch(null).get();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_WIFI_STATE);
		shadowOf((TelephonyManager) boot.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		psn = new SigninServer(new String[] { "SamPlayer", "5274800000001", "us" },
				new String[] { "AlexGuard", "5274800000002", "gb" });
		System.setProperty("androidhttpclient.server", psn.address());
		service = Companion.service();
		startGlue();
	}

	@After
	public void tearDown() {
		System.clearProperty("androidhttpclient.server");
		psn.close();
		service.onUnbind(null);
		service.onDestroy();
	}

	/** Creates and binds the glue as the engine does, which sets the library's initial information. */
	private void startGlue() throws Exception {
		glue = new CDSonyCompGlue();
		glue.onCreate(boot, null, false, "client-id", "client-secret");
		Calls.idle();
		relay(Companion.startScreen(boot, request));
	}

	private final ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
	private String browserPage;

	/** Hands a finished screen's result to the glue under the request the engine made. */
	private Bundle relay(Activity screen) {
		glue.onActivityResult(boot, request[0].requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		List<Object> bundles = Calls.delivered("deliverBundle", 52);
		return (Bundle) bundles.get(bundles.size() - 1);
	}

	/** The user's browser: opens the page on the sign-in stand-in and returns where it sends the app. */
	private String browse(String url, String onlineId) throws Exception {
		Uri page = Uri.parse(url);
		String target = psn.address() + page.getEncodedPath() + "?" + page.getEncodedQuery() + "&onlineId=" + onlineId;
		while (true) {
			HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
			connection.setInstanceFollowRedirects(false);
			String location = connection.getHeaderField("Location");
			connection.disconnect();
			if (!location.startsWith("/")) {
				return location;
			}
			target = psn.address() + location + "&onlineId=" + onlineId;
		}
	}

	/**
	 * Runs the sign-in the glue asked for: the library's screen, the browser (when it is opened)
	 * with the user's online id and the redirect to the app. Returns what reached the engine.
	 */
	private Bundle signIn(String onlineId, String codeFromBrowser) throws Exception {
		Activity dummy = Companion.startScreen(boot, request);
		ActivityController<CompanionUtilSigninActivity> signin = Robolectric.buildActivity(
				CompanionUtilSigninActivity.class, shadowOf(dummy).getNextStartedActivity()).setup();
		Calls.idle();
		Intent browser = shadowOf(signin.get()).getNextStartedActivity();
		browserPage = browser != null && Intent.ACTION_VIEW.equals(browser.getAction()) ? browser.getDataString() : null;
		if (browserPage != null) {
			String redirect = browse(browserPage, onlineId);
			if (codeFromBrowser != null) {
				redirect = redirect.replaceFirst("authCode=.*", "authCode=" + codeFromBrowser);
			}
			Activity redirected = Robolectric.buildActivity(CompanionUtilSigninRedirectActivity.class,
					new Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).setup().get();
			signin.newIntent(shadowOf(redirected).getNextStartedActivity());
		}
		Calls.waitFor(() -> signin.get().isFinishing() || ShadowDialog.getLatestDialog() != null);
		if (!signin.get().isFinishing()) {
			ShadowDialog.getLatestDialog().findViewById(R.id.com_ralverio_companionutil_id_alert_positive_button).performClick();
		}
		return relay(signin.get());
	}

	@Test
	public void signInThroughTheBrowserGivesTheOnlineIdAndToken() throws Exception {
		glue.signin();
		Bundle result = signIn("SamPlayer", null);
		assertEquals(List.of(516, -1, "SamPlayer"), List.of(result.getInt("requestCode"), result.getInt("errorCode"), result.getString("onlineID")));
		assertTrue(glue.isSignedIn());
		assertEquals(36, result.getString("accessToken").length());
		assertEquals(CompanionUtilStoreToken.getInstance().getRefreshToken(), new CompanionUtilTokenUtil(boot).loadRefreshToken());
	}

	@Test
	public void aRefusedCodeEndsInTheOAuthError() throws Exception {
		glue.signin();
		Bundle result = signIn("SamPlayer", "BOGUS");
		assertEquals(List.of(516, 3, 0x80F80A01, ""), List.of(result.getInt("requestCode"), result.getInt("errorCode"),
				result.getInt("detailErrorCode"), result.getString("onlineID")));
	}

	@Test
	public void signInAsAnotherUserSignsOutFirst() throws Exception {
		glue.signin();
		signIn("SamPlayer", null);
		glue.signinAsAnotherUser();
		Bundle result = signIn("AlexGuard", null);
		assertTrue(browserPage.contains("/token/signout?"));
		assertEquals(List.of(517, -1, "AlexGuard"), List.of(result.getInt("requestCode"), result.getInt("errorCode"), result.getString("onlineID")));
	}

	@Test
	public void aLaterStartSignsInFromTheSavedRefreshToken() throws Exception {
		glue.signin();
		String first = signIn("SamPlayer", null).getString("accessToken");
		service.onDestroy();
		service = Companion.service();
		startGlue();
		assertTrue(CompanionUtilStoreToken.getInstance().hasRefreshToken());
		glue.signin();
		Bundle result = signIn("nobody", null);
		assertEquals(null, browserPage);
		assertEquals(List.of(-1, "SamPlayer"), List.of(result.getInt("errorCode"), result.getString("onlineID")));
		assertNotEquals(first, result.getString("accessToken"));
	}

	@Test
	public void theWebApiIsCalledThroughItsBaseUrlWithTheToken() throws Exception {
		CompanionUtilManager manager = new CompanionUtilManager(255);
		manager.bindService(boot, null);
		Calls.idle();
		assertThrows(CompanionUtilNotSigninException.class, manager::getOnlineId);
		assertThrows(CompanionUtilNotSigninException.class, manager::getAccessToken);
		glue.signin();
		signIn("SamPlayer", null);
		assertEquals("SamPlayer", manager.getOnlineId());
		AndroidHttpClient client = AndroidHttpClient.newInstance("test");
		JSONObject profile = new JSONObject(manager.psnWebApiSendRequest("userProfile", client,
				new HttpGet("users/me/profile"), new BasicResponseHandler()));
		assertEquals(List.of("SamPlayer", "/userProfile/v1/users/me/profile"), List.of(profile.getString("onlineId"), profile.getString("path")));
		manager.psnWebApiSendRequest("trophy", client, new HttpGet("x"), new BasicResponseHandler());
		manager.psnWebApiSendRequest("activity", client, new HttpGet("x"), new BasicResponseHandler());
		assertThrows(CompanionUtilWebApiException.class,
				() -> manager.psnWebApiSendRequest("news", client, new HttpGet("x"), new BasicResponseHandler()));
	}
}
