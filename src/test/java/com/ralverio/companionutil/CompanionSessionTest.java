package com.ralverio.companionutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dorralio.engine.Calls;
import com.dorralio.nba2k15m.CDAndroidBoot;
import com.dorralio.nba2k15m.Start;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import ps4.ConsoleStandIn;

/** The console session through CompanionUtilSessionService and CompanionUtilManager, against the console stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CompanionSessionTest {
	private CDAndroidBoot boot;
	private ConsoleStandIn console;
	private CompanionUtilSessionService service;
	private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<Object[]>();
	private final ICompanionUtilSessionServiceCallback callback = (code, data) -> results.add(new Object[] { code, data });

	@Before
	public void setUp() throws Exception {
		boot = (CDAndroidBoot) Start.launch(null).get();
		Companion.wifiOnThisMachine();
		service = Companion.service();
		Companion.signedIn();
	}

	@After
	public void tearDown() {
		if (console != null) {
			console.close();
		}
		service.onUnbind(null);
		service.onDestroy();
	}

	private void startConsole(String passCode) throws Exception {
		console = Companion.console(passCode);
	}

	/** Waits for the service's result of that code. */
	private Object await(int code) throws InterruptedException {
		for (Object[] result; (result = results.poll(10, TimeUnit.SECONDS)) != null;) {
			if (result[0].equals(code)) {
				return result[1];
			}
		}
		throw new AssertionError("no result " + code);
	}

	/** Selects the stand-in console, as the discovery screen does, and logs in to it. */
	private int login() throws Exception {
		service.registerCallback(callback);
		CompanionUtilServerData console = new CompanionUtilServerData("ID", "Living Room PS4",
				Companion.thisMachine(), this.console.sessionPort(), 1);
		ConcurrentHashMap<String, Object> data = new ConcurrentHashMap<String, Object>();
		data.put("ServerData", console);
		service.serviceCommand(1, data);
		service.serviceCommand(3, data);
		return ((CompanionUtilPacketLoginResult) await(0)).getResult();
	}

	private int retry(String pin, String passCode) throws InterruptedException {
		CompanionUtilStoreAccount.getInstance().setPinCode(pin);
		CompanionUtilStoreAccount.getInstance().setPassCode(passCode);
		service.serviceCommand(20, null);
		return ((CompanionUtilPacketLoginResult) await(0)).getResult();
	}

	@Test
	public void loginAsksForThePinAndPassCodeUntilTheyMatch() throws Exception {
		startConsole("1234");
		assertEquals(20, login());
		assertEquals(23, retry("87654321", ""));
		assertEquals(22, retry("12345678", ""));
		assertEquals(24, retry("12345678", "9999"));
		assertEquals(0, retry("12345678", "1234"));
		assertTrue(new CompanionUtilStringArray(service.serviceCommand(0, null)).getServerData().getName().startsWith("Living"));
	}

	@Test
	public void bootStartsTheGameAndStatusPacketsReachTheStores() throws Exception {
		startConsole("");
		CompanionUtilStoreAccount.getInstance().setPinCode("12345678");
		assertEquals(0, login());
		await(6);
		assertEquals(2, CompanionUtilStoreHttpdStatus.getInstance().getStatus());
		ArrayList<String> titles = new ArrayList<String>(List.of("CUSA00001_00"));
		service.serviceCommand(15, titles);
		assertEquals("-1", service.serviceCommand(24, new CompanionUtilPacketBootRequest2(0, 0, titles))[0]);
		CompanionUtilPacketBootResult2 booted = (CompanionUtilPacketBootResult2) await(13);
		assertEquals(List.of(0, "CUSA00001"), List.of(booted.getResult(), booted.getBootTitleId()));
		await(7);
		assertEquals(0x31, CompanionUtilStoreScreenStatus.getInstance().getStatus());
	}

	@Test
	public void logoutIsAnswered() throws Exception {
		startConsole("");
		CompanionUtilStoreAccount.getInstance().setPinCode("12345678");
		assertEquals(0, login());
		service.serviceCommand(23, null);
		assertEquals(0, ((CompanionUtilPacketLogoutResult) await(12)).getResult());
		assertTrue(console.events().contains("logout"));
	}

	@Test
	public void standbyIsAnsweredAndTheConsoleClosesTheSession() throws Exception {
		startConsole("");
		CompanionUtilStoreAccount.getInstance().setPinCode("12345678");
		assertEquals(0, login());
		service.serviceCommand(17, null);
		assertEquals(0, ((CompanionUtilPacketStandbyResult) await(5)).getResult());
		assertEquals(null, await(8));
		assertEquals(0, service.serviceCommand(0, null).length);
	}

	@Test
	public void aStandbyConsoleIsWokenWithoutDiscoveryAndTheNextOneChosenToo() throws Exception {
		startConsole("");
		console.setStandby(true);
		// An emulator whose broadcast address is mistyped: discovery cannot start.
		ShadowBuild.setProduct("sdk_phone");
		CompanionUtilManager.mBroadCastAddress = "[::1";
		try {
			assertArrayEquals(new String[] { "false" }, service.serviceCommand(21, null));
		} finally {
			CompanionUtilManager.mBroadCastAddress = "";
		}
		ConcurrentHashMap<String, Object> data = new ConcurrentHashMap<String, Object>();
		data.put("ServerData", new CompanionUtilServerData("ID", "Living Room PS4", Companion.thisMachine(), console.sessionPort(), 2));
		service.serviceCommand(1, data);
		service.serviceCommand(3, data);
		Calls.waitFor(() -> console.events().contains("wakeup 5274800000001"));
		// Another console in standby, on 127.0.0.1, is chosen next: it is the one woken.
		service.serviceCommand(22, null);
		try (DatagramSocket other = new DatagramSocket(null)) {
			other.setReuseAddress(true);
			other.bind(new InetSocketAddress("127.0.0.1", ConsoleStandIn.DISCOVERY_PORT));
			other.setSoTimeout(10000);
			data.put("ServerData", new CompanionUtilServerData("ID2", "Bedroom PS4", "127.0.0.1", 9295, 2));
			service.serviceCommand(1, data);
			service.serviceCommand(3, data);
			DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
			other.receive(packet);
			assertTrue(new String(packet.getData(), 0, packet.getLength(), "UTF-8").startsWith("WAKEUP"));
		} finally {
			service.serviceCommand(22, null);
		}
	}

	@Test
	public void onScreenKeyboardStartChangeAndReturn() throws Exception {
		startConsole("");
		console.run("CUSA00001");
		CompanionUtilStoreAccount.getInstance().setPinCode("12345678");
		assertEquals(0, login());
		service.serviceCommand(11, null);
		assertEquals(0, ((CompanionUtilPacketOSKStartResult) await(2)).getResult());
		service.serviceCommand(12, new CompanionUtilPacketOSKChangeStrings(0, 0, 5, 0, 5, "Lakrs"));
		service.serviceCommand(12, new CompanionUtilPacketOSKChangeStrings(0, 0, 6, 3, 1, "er"));
		service.serviceCommand(13, CompanionUtilPacketOSKControl.RETURN);
		Calls.waitFor(() -> console.events().contains("osk-return Lakers"));
		assertEquals("Lakers", console.oskText());
	}

	@Test
	public void keepAliveClosesASilentSessionAfterItsTimeout() throws Exception {
		startConsole("");
		console.setSilent(true);
		CompanionUtilStoreAccount.getInstance().setPinCode("12345678");
		assertEquals(0, login());
		Calls.waitFor(() -> console.events().contains("keep-alive"));
		assertTrue(service.serviceCommand(0, null).length > 0);
		// The session checks every 10 s on a thread of its own, and notes when its first keep-alive went out only
		// after the console has it: move the clock past the timeout until a check finds the console silent too long.
		Object[] result = null;
		for (int tries = 0; tries < 4 && (result == null || !result[0].equals(8)); tries++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
			result = results.poll(15, TimeUnit.SECONDS);
		}
		assertArrayEquals(new Object[] { 8, null }, result);
	}
}
