package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorralio.engine.Calls;
import com.dorralio.nba2k15m.CDAndroidBoot;
import com.dorralio.nba2k15m.CDSonyCompGlue;
import com.dorralio.nba2k15m.Start;
import com.ralverio.companionutil.web.CompanionUtilOAuthToken;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ps4.ConsoleStandIn;

/** The companion screens, run from CDSonyCompGlue as the engine does, against the console stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CompanionScreensTest {
	private static final String ACCOUNT = "5274800000001";
	private CDAndroidBoot boot;
	private ConsoleStandIn console;
	private CompanionUtilSessionService service;
	private CDSonyCompGlue glue;
	private Activity dummy;
	private final ShadowActivity.IntentForResult[] gameRequest = new ShadowActivity.IntentForResult[1];
	private final ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];

	@Before
	public void setUp() throws Exception {
		boot = (CDAndroidBoot) Start.launch(null).get();
		Companion.wifiOnThisMachine();
		service = Companion.service();
		console = Companion.console("");
		glue = new CDSonyCompGlue();
		glue.onCreate(boot, null, false, "client-id", "client-secret");
		Calls.idle();
		gameResult(Companion.startScreen(boot, gameRequest));
		// Signed in to PSN, as the sign-in screens leave it.
		Companion.signedIn();
		CompanionUtilOAuthToken token = new CompanionUtilOAuthToken();
		token.accessToken = "access-token";
		CompanionUtilStoreToken.getInstance().setToken(token);
	}

	@After
	public void tearDown() {
		console.close();
		service.onUnbind(null);
		service.onDestroy();
	}

	/** Lets time pass on the main thread, for the screens' timers, while the console answers. */
	private static void waitFor(BooleanSupplier condition) throws Exception {
		Calls.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	private static boolean dialogShown() {
		return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
	}

	/** Starts connectAndStartGame as the engine does and picks the console on the discovery screen. */
	private Activity discoverAndPick() throws Exception {
		glue.addToTitleIdList("CUSA00001_00");
		glue.connectAndStartGame();
		dummy = Companion.startScreen(boot, gameRequest);
		Calls.idle();
		CompanionUtilDiscoveryActivity discovery = (CompanionUtilDiscoveryActivity) Companion.startScreen(dummy, request);
		waitFor(() -> discovery.getListView().getCount() == 1);
		shadowOf(discovery.getListView()).performItemClick(0);
		Companion.returnResult(dummy, request[0], discovery);
		Activity connecting = Companion.startScreen(dummy, request);
		Calls.idle();
		return connecting;
	}

	/** Hands the screen's result back to the game activity's engine, as the engine hands it to the glue. */
	private Bundle gameResult(Activity screen) {
		glue.onActivityResult(boot, gameRequest[0].requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		List<Object> bundles = Calls.delivered("deliverBundle", 52);
		return (Bundle) bundles.get(bundles.size() - 1);
	}

	private Bundle finishConnecting(Activity connecting) throws Exception {
		waitFor(connecting::isFinishing);
		Companion.returnResult(dummy, request[0], connecting);
		return gameResult(dummy);
	}

	@Test
	public void connectAndStartTheGameWithAConsoleInTheList() throws Exception {
		console.register(ACCOUNT);
		Bundle started = finishConnecting(discoverAndPick());
		assertEquals(List.of(511, -1, Companion.thisMachine(), "Living Room PS4", "NBA 2K15", "CUSA00001_00", true),
				List.of(started.getInt("requestCode"), started.getInt("errorCode"), started.getString("ip"), started.getString("name"),
						started.getString("runningAppName").trim(), started.getString("connectableGameNpTitleId"),
						started.getBoolean("isConnectableGame")));
	}

	@Test
	public void theConsoleAsksForThePinThenThePassCode() throws Exception {
		console.close();
		console = Companion.console("2468");
		Activity connecting = discoverAndPick();
		ShadowActivity.IntentForResult[] pinRequest = new ShadowActivity.IntentForResult[1];
		waitFor(() -> shadowOf(connecting).peekNextStartedActivityForResult() != null);
		Activity pin = Companion.startScreen(connecting, pinRequest);
		Calls.idle();
		EditText pinText = (EditText) pin.findViewById(R.id.com_ralverio_companionutil_id_pincode_edit_text);
		pinText.setText("87654321");
		pin.findViewById(R.id.com_ralverio_companionutil_id_send_button).performClick();
		waitFor(CompanionScreensTest::dialogShown);
		Dialog wrong = ShadowDialog.getLatestDialog();
		assertEquals(pin.getString(R.string.com_ralverio_companionutil_msg_comp_error_wrong_number_entered),
				((TextView) wrong.findViewById(R.id.com_ralverio_companionutil_id_alert_text)).getText().toString());
		wrong.findViewById(R.id.com_ralverio_companionutil_id_alert_positive_button).performClick();
		assertTrue(!pin.isFinishing());
		((EditText) pin.findViewById(R.id.com_ralverio_companionutil_id_pincode_edit_text)).setText("12345678");
		pin.findViewById(R.id.com_ralverio_companionutil_id_send_button).performClick();
		waitFor(pin::isFinishing);
		Activity passCode = Robolectric.buildActivity(CompanionUtilPassCodeActivity.class,
				shadowOf(pin).getNextStartedActivity()).setup().get();
		Calls.idle();
		for (int i = 1; i <= 4; i++) {
			int id = passCode.getResources().getIdentifier("com_ralverio_companionutil_id_passcord_edit_text" + i, "id", passCode.getPackageName());
			((EditText) passCode.findViewById(id)).setText(String.valueOf(2 * i));
		}
		waitFor(passCode::isFinishing);
		Companion.returnResult(connecting, pinRequest[0], passCode);
		assertEquals(-1, finishConnecting(connecting).getInt("errorCode"));
		assertTrue(console.events().contains("login " + ACCOUNT + " 0"));
	}

	private Dialog confirmAnotherGame(Activity connecting) throws Exception {
		waitFor(CompanionScreensTest::dialogShown);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(List.of("NBA Live 15", "TV Player"), List.of(
				((TextView) confirm.findViewById(R.id.com_ralverio_companionutil_id_alert_confirm_game_name_text)).getText().toString().trim(),
				((TextView) confirm.findViewById(R.id.com_ralverio_companionutil_id_alert_confirm_game_name2_text)).getText().toString().trim()));
		return confirm;
	}

	@Test
	public void anotherGameRunningIsClosedOnOkAndKeptOnCancel() throws Exception {
		console.register(ACCOUNT);
		console.runOthers("NBA Live 15", "TV Player");
		Activity connecting = discoverAndPick();
		confirmAnotherGame(connecting).findViewById(R.id.com_ralverio_companionutil_id_alert_confirm_negative_button).performClick();
		Bundle cancelled = finishConnecting(connecting);
		assertEquals(0, cancelled.getInt("errorCode"));
		waitFor(() -> console.events().stream().anyMatch(e -> e.startsWith("dialog-cancel ")));
		// Still connected: the next start goes straight to starting the game.
		glue.connectAndStartGame();
		dummy = Companion.startScreen(boot, gameRequest);
		Calls.idle();
		connecting = Companion.startScreen(dummy, request);
		Calls.idle();
		confirmAnotherGame(connecting).findViewById(R.id.com_ralverio_companionutil_id_alert_confirm_positive_button).performClick();
		Bundle started = finishConnecting(connecting);
		assertEquals(List.of(-1, "NBA 2K15"), List.of(started.getInt("errorCode"), started.getString("runningAppName").trim()));
	}

	@Test
	public void cancelOnTheDiscoveryScreenAndNoWiFiEndWithTheirResults() throws Exception {
		glue.addToTitleIdList("CUSA00001_00");
		glue.connectAndStartGame();
		dummy = Companion.startScreen(boot, gameRequest);
		Calls.idle();
		Activity discovery = Companion.startScreen(dummy, request);
		discovery.findViewById(R.id.com_ralverio_companionutil_id_discovery_cancel_button).performClick();
		Companion.returnResult(dummy, request[0], discovery);
		assertEquals(List.of(511, 0), List.of(gameResult(dummy).getInt("requestCode"), gameResult(dummy).getInt("errorCode")));
		Companion.setNetwork(ConnectivityManager.TYPE_MOBILE);
		glue.connectAndStartGame();
		dummy = Companion.startScreen(boot, gameRequest);
		ShadowDialog.getLatestDialog().findViewById(R.id.com_ralverio_companionutil_id_alert_positive_button).performClick();
		Bundle noWifi = gameResult(dummy);
		assertEquals(List.of(3, 0x80F80801), List.of(noWifi.getInt("errorCode"), noWifi.getInt("detailErrorCode")));
	}

	@Test
	public void backBeforeTheServiceConnectsEndsTheScreen() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, CompanionUtilSessionService.class));
		for (Class<? extends Activity> screen : List.of(CompanionUtilConnectingActivity.class, CompanionUtilPassCodeActivity.class)) {
			Activity activity = Robolectric.buildActivity(screen).setup().get();
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertEquals(List.of(true, Activity.RESULT_CANCELED), List.of(activity.isFinishing(), shadowOf(activity).getResultCode()));
		}
	}

	@Test
	public void sideMarginLayoutKeepsTheLayoutsTopAndBottomAndAsksForNoLayoutWhenNothingChanged() {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.layout_width, "match_parent")
				.addAttribute(android.R.attr.layout_height, "match_parent").addAttribute(android.R.attr.layout_marginTop, "7px")
				.addAttribute(android.R.attr.layout_marginBottom, "9px").build();
		FrameLayout parent = new FrameLayout(boot);
		CompanionUtilSideMarginLinearLayout view = new CompanionUtilSideMarginLinearLayout(boot, attrs);
		parent.addView(view, parent.generateLayoutParams(attrs));
		parent.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY));
		parent.layout(0, 0, 800, 480);
		MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();
		assertEquals(List.of(7, 9), List.of(params.topMargin, params.bottomMargin));
		parent.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		assertFalse(view.isLayoutRequested());
	}

	@Test
	public void remoteKeyboardSendsTheTextAndDisconnectEndsTheSession() throws Exception {
		console.register(ACCOUNT);
		finishConnecting(discoverAndPick());
		CompanionUtilManager manager = new CompanionUtilManager(255);
		manager.bindService(boot, null);
		Calls.idle();
		shadowOf(boot).getNextStartedActivityForResult();
		manager.openRemoteOsk();
		ShadowActivity.IntentForResult oskRequest = shadowOf(boot).getNextStartedActivityForResult();
		ActivityController<CompanionUtilRemoteOskActivity> controller =
				Robolectric.buildActivity(CompanionUtilRemoteOskActivity.class, oskRequest.intent).setup();
		Activity osk = controller.get();
		EditText keyboard = (EditText) ((ViewGroup) osk.findViewById(android.R.id.content)).getChildAt(0);
		waitFor(() -> console.events().contains("osk-start") && keyboard.isEnabled());
		keyboard.setText("Go Lakers");
		keyboard.getText().replace(3, 9, "Celtics");
		keyboard.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> console.events().contains("osk-return Go Celtics"));
		assertEquals(-1, ((CompanionUtilRemoteOskData) manager.getResult(oskRequest.requestCode, shadowOf(osk).getResultCode(),
				shadowOf(osk).getResultIntent())).getError());
		controller.destroy();
		manager.unbindService();
		Companion.destroyFinished();
		glue.disconnect();
		Activity disconnect = Companion.startScreen(boot, gameRequest);
		Bundle disconnected = gameResult(disconnect);
		assertEquals(List.of(513, -1), List.of(disconnected.getInt("requestCode"), disconnected.getInt("managerResult")));
		assertEquals(0, service.serviceCommand(0, null).length);
	}
}
