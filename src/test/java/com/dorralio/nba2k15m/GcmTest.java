package com.dorralio.nba2k15m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.dorralio.engine.Calls;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gsf.PushService;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** GCM push messages through CDGoogleCloudMessagingGlue and CDGCMIntentService, with the push service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GcmTest {
	private CDAndroidBoot boot;
	private Application app;

	@Before
	public void setUp() throws Exception {
		boot = (CDAndroidBoot) Start.launch(null).get();
		app = RuntimeEnvironment.getApplication();
		ComponentName push = new ComponentName("com.google.android.gsf", PushService.class.getName());
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(push);
		IntentFilter actions = new IntentFilter("com.google.android.c2dm.intent.REGISTER");
		actions.addAction("com.google.android.c2dm.intent.UNREGISTER");
		shadowOf(app.getPackageManager()).addIntentFilterForService(push, actions);
		setNetwork(true);
	}

	private void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected));
	}

	/** Runs the services that were started, as Android does, until none is left. */
	private void runStartedServices() throws Exception {
		Calls.idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; Calls.idle()) {
			ComponentName name = intent.getComponent() != null ? intent.getComponent()
					: app.getPackageManager().resolveService(intent, 0).getComponentInfo().getComponentName();
			Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent).create()
					.startCommand(0, 1);
		}
	}

	private void push(Bundle data) throws Exception {
		PushService.send(app, app.getPackageName(), data);
		runStartedServices();
	}

	@Test
	public void aFreshInstallRegistersAndALaterStartHasTheIdAtOnce() throws Exception {
		CDGoogleCloudMessagingGlue glue = new CDGoogleCloudMessagingGlue();
		glue.onCreate(boot, null);
		assertTrue(glue.supportsGCM());
		runStartedServices();
		String id = (String) Calls.delivered("deliverString", 45).get(0);
		assertTrue(id.startsWith("APA91b"));
		assertEquals(id, GCMRegistrar.getRegistrationId(app));
		CDGoogleCloudMessagingGlue later = new CDGoogleCloudMessagingGlue();
		later.onCreate(boot, null);
		assertEquals(id, later.getGCMRegistrationID());
		assertEquals(List.of(id, id), Calls.delivered("deliverString", 45));
		assertEquals(null, shadowOf(app).getNextStartedService());
	}

	@Test
	public void unregistrationErrorsAndDeletedMessagesReachTheEngine() throws Exception {
		GCMRegistrar.register(app, "not-a-project");
		runStartedServices();
		setNetwork(false);
		GCMRegistrar.register(app, "123456789012");
		runStartedServices();
		Intent unregister = new Intent("com.google.android.c2dm.intent.UNREGISTER").setPackage("com.google.android.gsf");
		unregister.putExtra("app", PendingIntent.getBroadcast(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		app.startService(unregister);
		runStartedServices();
		Bundle deleted = new Bundle();
		deleted.putString("message_type", "deleted_messages");
		deleted.putString("total_deleted", "3");
		push(deleted);
		assertEquals(List.of("INVALID_SENDER"), Calls.delivered("deliverString", 47));
		assertEquals(List.of("SERVICE_NOT_AVAILABLE"), Calls.delivered("deliverString", 48));
		assertEquals(1, Calls.delivered("deliverString", 46).size());
		assertEquals(List.of(3L), Calls.delivered("deliverLong", 49));
	}

	@Test
	public void pushMessagesBecomeNotifications() throws Exception {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Bundle message = new Bundle();
		message.putString("message", "Your league game starts soon");
		push(message);
		Notification posted = shadowOf(notifications).getNotification(10001);
		assertEquals("Your league game starts soon", posted.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Your league game starts soon", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		Bundle keyed = new Bundle();
		keyed.putString("key", "push_challenge");
		keyed.putString("arg0", "Alex");
		keyed.putString("arg1", "8pm");
		push(keyed);
		assertEquals("Alex challenged you to a game at 8pm!",
				shadowOf(notifications).getNotification(10001).extras.getString(Notification.EXTRA_TEXT));
	}
}
