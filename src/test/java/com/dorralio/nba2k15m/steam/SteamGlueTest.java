package com.dorralio.nba2k15m.steam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.dorralio.engine.Calls;
import com.dorralio.nba2k15m.CDAndroidBoot;
import com.dorralio.nba2k15m.R;
import com.dorralio.nba2k15m.Start;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/** Steam sign-in in a web view. */
@RunWith(RobolectricTestRunner.class)
public class SteamGlueTest {
	private CDAndroidBoot boot;
	private SteamGlue glue;

	@Before
	public void setUp() throws Exception {
		boot = (CDAndroidBoot) Start.launch(null).get();
		glue = new SteamGlue();
		glue.onCreate(boot, null);
	}

	/** Signs in as the engine asks and returns the sign-in screen, with its web view. */
	private ActivityController<SteamWebViewActivity> signIn() {
		glue.signin(false);
		ShadowActivity.IntentForResult started = shadowOf(boot).getNextStartedActivityForResult();
		assertEquals(SteamGlue.REQUEST_CODE, started.requestCode);
		return Robolectric.buildActivity(SteamWebViewActivity.class, started.intent).setup();
	}

	/** What the engine does with a result for the game activity: hands it to the glue. */
	private Bundle deliverResult(Activity steam) {
		ShadowActivity shadow = shadowOf(steam);
		glue.onActivityResult(boot, SteamGlue.REQUEST_CODE, shadow.getResultCode(), shadow.getResultIntent());
		return (Bundle) Calls.delivered("deliverBundle", 54).get(0);
	}

	@Test
	public void signInCatchesTheRedirectToTheRealm() {
		SteamWebViewActivity steam = signIn().get();
		WebView webView = (WebView) steam.findViewById(R.id.webview);
		Uri page = Uri.parse(shadowOf(webView).getLastLoadedUrl());
		assertEquals("steamcommunity.com", page.getHost());
		assertEquals("checkid_setup", page.getQueryParameter("openid.mode"));
		String realm = page.getQueryParameter("openid.realm");
		String answer = realm + "redirect?openid.claimed_id=76561197960287930";
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, answer));
		assertTrue(steam.isFinishing());
		Bundle result = deliverResult(steam);
		assertEquals(List.of(1, -1, answer), List.of(result.getInt("action"), result.getInt("responseCode"), result.getString("url")));
	}

	@Test
	public void backCancelsAndUpGoesToTheGame() {
		SteamWebViewActivity steam = signIn().get();
		steam.onBackPressed();
		assertTrue(steam.isFinishing());
		assertNull(deliverResult(steam));
		SteamWebViewActivity again = signIn().get();
		again.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		Intent up = shadowOf(again).getNextStartedActivity();
		assertEquals(CDAndroidBoot.class.getName(), up.getComponent().getClassName());
	}
}
