package com.dorralio.nba2k15m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ListView;

import com.dorralio.engine.Calls;
import com.facebook.Session;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Facebook through CDFacebookGlue, against the Facebook stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookGlueTest {
	private CDAndroidBoot boot;
	private CDFacebookGlue glue;

	@Before
	public void setUp() throws Exception {
		boot = (CDAndroidBoot) Start.launch(null).get();
		Session.setActiveSession(null);
		glue = new CDFacebookGlue();
		glue.onCreate(boot, null, "000000000000000");
	}

	private ShadowActivity.IntentForResult started;

	/** Starts the screen the glue asked for, as Android would. */
	private Activity startScreen() throws Exception {
		started = shadowOf(boot).getNextStartedActivityForResult();
		return Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class),
				started.intent).setup().get();
	}

	/** Hands the screen's result back, as the engine does with the game activity's results. */
	private void finishScreen(Activity screen) {
		glue.onActivityResult(boot, started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		Calls.idle();
	}

	private void logIn() throws Exception {
		glue.authorize(false);
		finishScreen(startScreen());
	}

	@Test
	public void authorizeDeliversTheTokenAndLogoutClearsIt() throws Exception {
		glue.authorize(true);
		assertEquals(List.of("Unable to log in silently"), Calls.delivered("deliverString", 6));
		logIn();
		String token = (String) Calls.delivered("deliverString", 1).get(0);
		assertTrue(token.startsWith("000000000000000|100001|"));
		assertEquals(List.of(true), Calls.delivered("deliverBoolean", 3));
		assertTrue(glue.isSessionValid());
		assertEquals("true", glue.logout());
		assertFalse(glue.isSessionValid());
		assertEquals(null, new Session(boot).getAccessToken());
	}

	@Test
	public void graphRequestsAnswerWithTheirJsonOrTheErrorBody() throws Exception {
		assertEquals(2500, new JSONObject(glue.request("me")).getJSONObject("error").getInt("code"));
		logIn();
		assertEquals("{\"id\":\"100001\",\"name\":\"Sam Player\"}", glue.request("me"));
		Bundle fields = new Bundle();
		fields.putString("fields", "id");
		assertEquals("{\"id\":\"100001\"}", glue.request("me", fields, "GET", null));
		assertEquals(3, new JSONObject(glue.request("me/friends")).getJSONArray("data").length());
		Bundle post = new Bundle();
		post.putString("message", "Won by 12");
		assertEquals(200, new JSONObject(glue.request("me/photos", post, "POST", new byte[] { 1, 2, 3 })).getJSONObject("error").getInt("code"));
		assertEquals(803, new JSONObject(glue.request("nobody")).getJSONObject("error").getInt("code"));
	}

	@Test
	public void appRequestDialogCompletesOrIsCancelled() throws Exception {
		logIn();
		glue.joinRequestDialog("Join my league", "100002", "league=5");
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		glue.joinRequestDialog("Join my league", "100003", null);
		Dialog second = ShadowDialog.getLatestDialog();
		second.findViewById(android.R.id.button2).performClick();
		Calls.idle();
		assertEquals(List.of(true), Calls.delivered("deliverBoolean", 7));
		assertEquals(List.of(true), Calls.delivered("deliverBoolean", 8));
	}

	@Test
	public void newPermissionsAreAddedToTheSession() throws Exception {
		logIn();
		assertFalse(glue.hasPermission("publish_actions"));
		glue.requestPermissions(new String[] { "publish_actions" }, true);
		finishScreen(startScreen());
		assertEquals(List.of(true), Calls.delivered("deliverBoolean", 28));
		assertTrue(glue.hasPermission("PUBLISH_ACTIONS"));
		assertTrue(glue.hasPermission("basic_info"));
		Bundle post = new Bundle();
		post.putString("message", "Won by 12");
		assertEquals("{\"id\":\"100001_1\"}", glue.request("me/feed", post, "POST", null));
	}

	@Test
	public void friendPickerDeliversEachPickedFriendOrTheError() throws Exception {
		glue.openFriendPicker("Invite friends", true);
		finishScreen(startScreen());
		assertEquals(List.of(false), Calls.delivered("deliverBoolean", 29));
		logIn();
		glue.openFriendPicker("Invite friends", true);
		Activity picker = startScreen();
		ListView list = (ListView) picker.findViewById(android.R.id.list);
		assertEquals(3, list.getCount());
		list.setItemChecked(0, true);
		list.setItemChecked(2, true);
		picker.findViewById(android.R.id.button1).performClick();
		finishScreen(picker);
		assertEquals(List.of("100002", "100004"), Calls.delivered("deliverString", 30));
		assertEquals(List.of(false, true), Calls.delivered("deliverBoolean", 29));
	}
}
