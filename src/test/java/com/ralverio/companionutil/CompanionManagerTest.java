package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dorralio.engine.Calls;
import com.dorralio.nba2k15m.CDAndroidBoot;
import com.dorralio.nba2k15m.CDSonyCompGlue;
import com.dorralio.nba2k15m.Start;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ps4.ConsoleStandIn;

/** The companion manager as CDSonyCompGlue and the screens use it, against the console stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CompanionManagerTest {
	private CDAndroidBoot boot;
	private ConsoleStandIn console;
	private CompanionUtilSessionService service;
	private final List<Message> notified = new ArrayList<Message>();

	@Before
	public void setUp() throws Exception {
		boot = (CDAndroidBoot) Start.launch(null).get();
		Companion.wifiOnThisMachine();
		service = Companion.service();
		console = Companion.console("");
		console.run("CUSA00001");
	}

	@After
	public void tearDown() {
		console.close();
		service.onUnbind(null);
		service.onDestroy();
	}

	/** A manager bound to the service, with the initial information set, as CDSonyCompGlue makes it. */
	private CompanionUtilManager manager() {
		CompanionUtilManager manager = new CompanionUtilManager(255);
		manager.bindService(boot, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				notified.add(Message.obtain(msg));
			}
		});
		Calls.idle();
		shadowOf(boot).getNextStartedActivityForResult();
		CompanionUtilInitialInfo info = new CompanionUtilInitialInfo();
		info.setClientId("client-id");
		manager.setInitialInfo(info);
		return manager;
	}

	/** Runs the screen the manager started and hands its result to the glue, as the engine does. */
	private Bundle relay(CDSonyCompGlue glue) throws Exception {
		ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
		Activity screen = Companion.startScreen(boot, request);
		glue.onActivityResult(boot, request[0].requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		List<Object> bundles = Calls.delivered("deliverBundle", 52);
		return (Bundle) bundles.get(bundles.size() - 1);
	}

	@Test
	public void bindAndUnbindReachTheEngine() throws Exception {
		CDSonyCompGlue glue = new CDSonyCompGlue();
		glue.onCreate(boot, null, false, "client-id", "client-secret");
		Calls.idle();
		Bundle bound = relay(glue);
		assertEquals(List.of(514, -1, true), List.of(bound.getInt("requestCode"), bound.getInt("managerResult"), bound.getBoolean("initialInfoSet")));
		glue.onDestroy();
		Bundle unbound = relay(glue);
		Bundle disconnected = relay(glue);
		assertEquals(List.of(515, -1, 513, -1), List.of(unbound.getInt("requestCode"), unbound.getInt("managerResult"),
				disconnected.getInt("requestCode"), disconnected.getInt("managerResult")));
	}

	private CompanionUtilDiscoveryResult discover(CompanionUtilManager manager, boolean wait) throws Exception {
		notified.clear();
		manager.startDiscovery(new ArrayList<String>(List.of("CUSA00001_00")));
		if (wait) {
			Thread.sleep(2000);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(CompanionUtilManager.NOTIFY_DISCOVERY, notified.get(0).what);
		return (CompanionUtilDiscoveryResult) notified.get(0).obj;
	}

	@Test
	public void discoveryFindsTheConsoleAndNoWiFiIsAnError() throws Exception {
		CompanionUtilManager manager = manager();
		CompanionUtilDiscoveryResult found = discover(manager, true);
		assertEquals(-1, found.getError());
		CompanionUtilServerData ps4 = found.getServerDataList().get(0);
		assertEquals(List.of("Living Room PS4", Companion.thisMachine(), "NBA 2K15", "CUSA00001_00", true),
				List.of(ps4.getName(), ps4.getIpAddress(), ps4.getRunningAppName(), ps4.getConnectableGameNpTitleId(), ps4.isConnectableGame()));
		manager.startDiscovery(new ArrayList<String>());
		manager.cancelDiscovery();
		Companion.setNetwork(ConnectivityManager.TYPE_MOBILE);
		boot.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Calls.idle();
		CompanionUtilDiscoveryResult noWifi = discover(manager, false);
		assertEquals(List.of(3, 0x80F80801, 1), List.of(noWifi.getError(), noWifi.getDetailError(), noWifi.getReason()));
	}

	@Test
	public void disconnectClosesTheSessionAndAClosedSocketIsNotified() throws Exception {
		CompanionUtilManager manager = manager();
		Companion.signedIn();
		CompanionUtilStoreAccount.getInstance().setPinCode("12345678");
		ConcurrentHashMap<String, Object> data = new ConcurrentHashMap<String, Object>();
		data.put("ServerData", new CompanionUtilServerData("ID", "Living Room PS4", Companion.thisMachine(), console.sessionPort(), 1));
		service.serviceCommand(1, data);
		service.serviceCommand(3, data);
		Calls.waitFor(() -> console.events().contains("login 5274800000001 0"));
		console.close();
		Calls.waitFor(() -> !notified.isEmpty());
		assertEquals(CompanionUtilManager.NOTIFY_NETWORK_DISCONNECT, notified.get(0).what);
		manager.disconnect();
		assertEquals(0, service.serviceCommand(0, null).length);
		ShadowActivity.IntentForResult disconnect = shadowOf(boot).getNextStartedActivityForResult();
		assertEquals(255 + CompanionUtilManager.REQUEST_DISCONNECT, disconnect.requestCode);
	}
}
