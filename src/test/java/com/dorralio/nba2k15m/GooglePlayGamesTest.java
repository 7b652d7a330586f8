package com.dorralio.nba2k15m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.dorralio.engine.Calls;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Google Play Games through CDGooglePlusGlue, against the Play Games stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayGamesTest {
	private CDAndroidBoot boot;
	private CDGooglePlusGlue glue;

	@Before
	public void setUp() throws Exception {
		boot = (CDAndroidBoot) Start.launch(null).get();
		PackageInfo services = new PackageInfo();
		services.packageName = "com.google.android.gms";
		shadowOf(boot.getPackageManager()).installPackage(services);
		setNetwork(true);
		glue = new CDGooglePlusGlue();
		glue.onCreate(boot, null);
		glue.initGlue();
	}

	private void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) boot.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected));
	}

	private void signIn() {
		assertTrue(glue.signIn(false));
		Calls.idle();
	}

	@Test
	public void signInDeliversThePlayerAndSignOutIsReported() {
		signIn();
		assertTrue(glue.isConnected());
		Bundle player = (Bundle) Calls.delivered("deliverObject", 37).get(0);
		assertEquals("Sam Player", player.getString("displayName"));
		assertEquals("g-100001", player.getString("playerId"));
		assertEquals("content://com.google.android.gms.games/images/g-100001", player.getString("iconImageURL"));
		glue.signOut();
		Calls.idle();
		assertEquals(List.of(true), Calls.delivered("deliverBoolean", 50));
	}

	@Test
	public void aFailedConnectionIsReported() {
		setNetwork(false);
		signIn();
		assertEquals(false, glue.isConnected());
		assertTrue(((String) Calls.delivered("deliverString", 39).get(0)).contains("statusCode=7"));
	}

	@Test
	public void unlockingAndIncrementingChangeWhatTheNextLoadReturns() {
		signIn();
		glue.unlockAchievement("ach_first_win");
		glue.incrementAchievement("ach_scorer", 4);
		Calls.idle();
		assertEquals(List.of("ach_first_win", "ach_scorer"), Calls.delivered("deliverString", 42));
		glue.loadAchievements(true);
		Calls.idle();
		List<Object> loaded = Calls.delivered("deliverObject", 40);
		assertEquals(2, loaded.size());
		Bundle firstWin = (Bundle) loaded.get(0);
		Bundle scorer = (Bundle) loaded.get(1);
		assertEquals(List.of("ach_first_win", 0), List.of(firstWin.getString("id"), firstWin.getInt("state")));
		assertEquals(List.of(1, 4, 10), List.of(scorer.getInt("type"), scorer.getInt("currentSteps"), scorer.getInt("totalSteps")));
		assertEquals(List.of(0L), Calls.delivered("deliverLong", 41));
	}

	@Test
	public void invitablePlayersScoresAndScreens() {
		glue.loadInvitablePlayers();
		assertEquals(List.of(false), Calls.delivered("deliverBoolean", 44));
		signIn();
		glue.loadInvitablePlayers();
		Calls.idle();
		List<String> names = new ArrayList<String>();
		for (Object friend : Calls.delivered("deliverObject", 43)) {
			names.add(((Bundle) friend).getString("displayName"));
		}
		assertEquals(List.of("Alex Guard", "Jordan Forward"), names);
		assertEquals(List.of(false, true), Calls.delivered("deliverBoolean", 44));
		glue.submitLeaderboardScore("lb_points", 120);
		assertTrue(ShadowLog.getLogsForTag("GamesClient").get(0).msg.startsWith("score lb_points 120"));
		glue.showAchievements();
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(boot).getNextStartedActivity().getAction());
		glue.showLeaderboards();
		assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", shadowOf(boot).getNextStartedActivity().getAction());
	}
}
