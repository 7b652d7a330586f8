package com.dorralio.nba2k15m.xbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.dorralio.engine.Calls;
import com.dorralio.nba2k15m.CDAndroidBoot;
import com.dorralio.nba2k15m.Start;
import com.microsoft.xbox.smartglass.SGPlatform;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The Xbox companion through CDXBoxCompGlue, against the SmartGlass stand-in. */
@RunWith(RobolectricTestRunner.class)
public class XBoxCompGlueTest {
	private static final int TITLE_ID = 0x5D2A1B77;
	private CDAndroidBoot boot;
	private CDXBoxCompGlue glue;

	@Before
	public void setUp() throws Exception {
		boot = (CDAndroidBoot) Start.launch(null).get();
		SGPlatform.getTokenManager().signOut();
		glue = new CDXBoxCompGlue();
		glue.onCreate(boot, null, TITLE_ID, "client-1", "secret-1", "XDKS.1");
		glue.onStart();
	}

	@After
	public void tearDown() {
		glue.onStop();
		glue.onDestroy();
	}

	/** The bundles delivered with one action, in order. */
	private static List<Bundle> action(int action) {
		List<Bundle> found = new ArrayList<Bundle>();
		for (Object bundle : Calls.delivered("deliverBundle", 53)) {
			if (((Bundle) bundle).getInt("action") == action) {
				found.add((Bundle) bundle);
			}
		}
		return found;
	}

	/** Runs the sign-in screen the glue opened and hands its result back, as the engine does. */
	private void runAuthScreen() {
		ShadowActivity.IntentForResult started = shadowOf(boot).getNextStartedActivityForResult();
		Activity screen = Robolectric.buildActivity(CDXBoxAuthActivity.class, started.intent).setup().get();
		Calls.idle();
		glue.onActivityResult(boot, started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	@Test
	public void signInAndOutReportTheAuthentication() {
		glue.signIn();
		runAuthScreen();
		glue.signOut();
		runAuthScreen();
		List<Bundle> results = action(1);
		assertEquals(List.of(true, -1), List.of(results.get(0).getBoolean("isAuthenticated"), results.get(0).getInt("responseCode")));
		assertEquals(List.of(false, 1), List.of(results.get(1).getBoolean("isAuthenticated"), results.get(1).getInt("responseCode")));
	}

	@Test
	public void authInfoAndTokensComeFromTheSignedInAccount() {
		glue.getAuthInfo();
		glue.signIn();
		runAuthScreen();
		glue.getAuthInfo();
		glue.getToken(glue.getXLiveAudienceUri(), false);
		Calls.idle();
		List<Bundle> info = action(2);
		assertEquals(false, info.get(0).getBoolean("success"));
		assertEquals(List.of(true, "XDKS.1", "MBI_SSL"),
				List.of(info.get(1).getBoolean("success"), info.get(1).getString("sandboxId"), info.get(1).getString("policy")));
		Bundle token = action(3).get(0);
		assertEquals("http://xboxlive.com", token.getString("audienceUri"));
		assertEquals(2533274800000001L, token.getLong("xuid"));
		assertTrue(token.getString("authorization").startsWith("XBL3.0 x=" + token.getString("userHash") + ";"));
	}

	@Test
	public void discoverConnectLaunchAndEchoOverTheTitleChannel() {
		System.setProperty("smartglass.consoles", "Living Room@127.0.0.1");
		glue.signIn();
		runAuthScreen();
		glue.startDiscovery();
		Calls.idle();
		Bundle console = action(4).get(0);
		assertEquals(List.of("Living Room", "127.0.0.1", 1), List.of(console.getString("name"), console.getString("host"), console.getInt("status")));
		assertEquals(1, action(5).size());
		assertTrue(glue.connectUsingHost("127.0.0.1"));
		glue.launchGame(TITLE_ID, "nba2k15m://play");
		glue.startChannel(1);
		glue.sendMessage("{\"score\":12}");
		Calls.idle();
		glue.stopChannel();
		glue.sendMessage("{\"score\":14}");
		Calls.idle();
		assertEquals(List.of(1, 2), List.of(action(6).get(0).getInt("state"), action(6).get(1).getInt("state")));
		assertEquals(TITLE_ID, action(7).get(0).getInt("titleId"));
		assertTrue(action(9).get(0).getBoolean("success"));
		assertEquals(1, action(8).size());
		assertEquals("{\"score\":12}", action(8).get(0).getString("text"));
	}

	@Test
	public void disconnectEndsTheConsoleSession() {
		System.setProperty("smartglass.consoles", "Living Room@127.0.0.1");
		glue.signIn();
		runAuthScreen();
		glue.startDiscovery();
		Calls.idle();
		assertTrue(glue.connectUsingHost("127.0.0.1"));
		glue.startChannel(1);
		Calls.idle();
		glue.disconnect();
		glue.sendMessage("{\"score\":12}");
		Calls.idle();
		List<Object> states = new ArrayList<Object>();
		for (Bundle state : action(6)) {
			states.add(state.getInt("state"));
		}
		assertEquals(List.of(1, 2, 4, 0), states);
		assertTrue(action(8).isEmpty());
	}
}
