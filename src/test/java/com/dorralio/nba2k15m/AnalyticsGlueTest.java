package com.dorralio.nba2k15m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.dorralio.engine.Calls;
import com.playhaven.src.publishersdk.content.PHPublisherContentRequest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Localytics, PlayHaven and AdX, each created and called as the engine does. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsGlueTest {
	private CDAndroidBoot boot;

	@Before
	public void setUp() throws Exception {
		boot = (CDAndroidBoot) Start.launch(null).get();
	}

	private static List<String> log(String tag) {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			lines.add(item.msg);
		}
		return lines;
	}

	@Test
	public void localyticsSessionGetsEventsScreensDimensionsAndThePlayer() {
		CDLocalyticsGlue glue = new CDLocalyticsGlue();
		glue.onCreate(boot, null);
		glue.addCustomDimension(0, "tier", "free");
		glue.startSession("app-key");
		glue.setCustomDimension(0, "gold");
		glue.tagEvent("Win", 5);
		glue.tagScreen("Menu");
		glue.newMap();
		glue.mapPut("team", "LAL");
		glue.tagEventWithMap("Trade", 0);
		glue.setPlayerID("player-1");
		glue.onPause();
		assertEquals(List.of("app-key open [free]", "app-key event Win null [gold] 5", "app-key screen Menu",
				"app-key event Trade {team=LAL} [gold] 0", "app-key customer player-1", "app-key close [gold]"),
				log("Localytics"));
	}

	@Test
	public void localyticsEventCarriesTheMapAndTheProperties() {
		CDLocalyticsGlue glue = new CDLocalyticsGlue();
		glue.onCreate(boot, null);
		glue.startSession("app-key");
		glue.newMap();
		glue.mapPut("team", "LAL");
		glue.mapPut("mode", "MyCareer");
		glue.newPropertiesMap();
		glue.mapPropertiesPut("level", "3");
		glue.mapPropertiesPut("coins", "120");
		glue.tagEventWithMapAndProperties("SomeEvent");
		glue.onPause();
		List<String> uploaded = log("Localytics");
		assertEquals(List.of("app-key open", "app-key close"), List.of(uploaded.get(0), uploaded.get(2)));
		assertTrue(uploaded.get(1), uploaded.get(1).matches("app-key event SomeEvent \\{[^}]*\\} null 0"));
		for (String entry : List.of("team=LAL", "mode=MyCareer", "level=3", "coins=120")) {
			assertTrue(uploaded.get(1), uploaded.get(1).contains(entry));
		}
	}

	@Test
	public void playHavenPreloadsThenShowsAndFailsForUnknownPlacements() {
		System.setProperty("playhaven.placements", "game_launch");
		CDPlayHavenGlue glue = new CDPlayHavenGlue();
		glue.onCreate(boot, null);
		glue.initGlue("token-1", "secret-1");
		assertEquals(List.of("open token=token-1"), log("PlayHaven"));
		assertFalse(glue.checkForEvent("game_launch", false));
		assertTrue(glue.checkForEvent("game_launch", false));
		assertTrue(glue.isShowingAd());
		assertEquals(List.of("didDisplayContent"), Calls.delivered("deliverString", 27));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PHPublisherContentRequest.SHOWN_MS));
		assertFalse(glue.isShowingAd());
		assertFalse(glue.checkForEvent("halftime", false));
		assertTrue(glue.checkForEvent("halftime", false));
		assertFalse(glue.isShowingAd());
		assertEquals(List.of("didDisplayContent", "didDismissContent", "didFail"), Calls.delivered("deliverString", 27));
	}

	@Test
	public void adxSendsTheInstallAndEventsWithTheDeviceId() {
		CDAdXGlue glue = new CDAdXGlue();
		glue.onCreate(boot, null);
		glue.connectEventInstance("Purchase", "1.99", "USD");
		glue.connectEventInstanceExtra("Level", "0", "USD", "level=3");
		String device = Settings.Secure.getString(boot.getContentResolver(), Settings.Secure.ANDROID_ID);
		assertEquals(device, glue.getDeviceID());
		assertEquals(List.of("install com.dorralio.nba2k15m device=" + device + " update=false",
				"event Purchase 1.99 USD ", "event Level 0 USD level=3"), log("AdX"));
	}
}
