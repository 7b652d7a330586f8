package com.ralverio.companionutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ralverio.companionutil.web.CompanionUtilAccount;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import ps4.ConsoleStandIn;

/** What the companion tests share: the device's Wi-Fi, the bound service, and screens run as Android would. */
final class Companion {
	private Companion() {
	}

	private static int littleEndian(byte[] bytes) {
		return (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff) << 16 | (bytes[3] & 0xff) << 24;
	}

	/** This machine's IPv4 network that has a broadcast address. */
	private static InterfaceAddress network() throws Exception {
		for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InterfaceAddress address : nif.getInterfaceAddresses()) {
				if (address.getAddress() instanceof Inet4Address && address.getBroadcast() != null && !nif.isLoopback()) {
					return address;
				}
			}
		}
		throw new AssertionError("this machine has no IPv4 network with a broadcast address");
	}

	static String thisMachine() throws Exception {
		return network().getAddress().getHostAddress();
	}

	/** The device's Wi-Fi is this machine's network: its address and netmask, connected. */
	static void wifiOnThisMachine() throws Exception {
		InterfaceAddress address = network();
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(address.getAddress());
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		long mask = 0xffffffffL << (32 - address.getNetworkPrefixLength());
		dhcp.netmask = littleEndian(new byte[] { (byte) (mask >> 24), (byte) (mask >> 16), (byte) (mask >> 8), (byte) mask });
		shadowOf(wifi).setDhcpInfo(dhcp);
		setNetwork(ConnectivityManager.TYPE_WIFI);
	}

	static void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true));
	}

	/** A console on this machine with the PIN 12345678, the pass code given ("" for none) and NBA 2K15 installed. */
	static ConsoleStandIn console(String passCode) throws Exception {
		ConsoleStandIn console = new ConsoleStandIn("Living Room PS4", "12345678", passCode);
		console.install("CUSA00001", "NBA 2K15");
		console.start();
		return console;
	}

	/** The signed-in PSN account and this application, as the sign-in and connecting screens leave them. */
	static void signedIn() {
		CompanionUtilAccount account = new CompanionUtilAccount();
		account.mAccountId = "5274800000001";
		CompanionUtilStoreAccount.getInstance().setAccount(account);
		CompanionUtilStoreAplicationInfo application = CompanionUtilStoreAplicationInfo.getInstance();
		application.setInfo(513);
		application.setName("NBA 2K15");
		application.setOsVersion("15");
		application.setModelName("Robolectric");
	}

	/** Creates the session service and lets the app bind it, as Android does for its own services. */
	static CompanionUtilSessionService service() {
		SCREENS.clear();
		Application app = RuntimeEnvironment.getApplication();
		CompanionUtilSessionService service = Robolectric.buildService(CompanionUtilSessionService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CompanionUtilSessionService.class),
				service.onBind(new Intent()));
		return service;
	}

	/** Gives the caller the result of a screen it started, as Android does when the screen finishes. */
	static void returnResult(Activity caller, ShadowActivity.IntentForResult request, Activity screen) {
		shadowOf(caller).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private static final List<ActivityController<? extends Activity>> SCREENS = new ArrayList<ActivityController<? extends Activity>>();

	/** Starts the screen the activity asked for, as Android would, and returns it with its request. */
	static Activity startScreen(Activity host, ShadowActivity.IntentForResult[] request) throws Exception {
		ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		request[0] = started;
		Class<? extends Activity> screen = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, started.intent).setup();
		SCREENS.add(controller);
		return controller.get();
	}

	/** Destroys the screens that have finished, as Android does. */
	static void destroyFinished() {
		for (Iterator<ActivityController<? extends Activity>> it = SCREENS.iterator(); it.hasNext();) {
			ActivityController<? extends Activity> controller = it.next();
			if (controller.get().isFinishing()) {
				controller.destroy();
				it.remove();
			}
		}
	}
}
