package com.dorralio.nba2k15m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.dorralio.engine.Calls;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Local notifications: alarms the engine registers, posted by CDAlarmReceiver when they fire. */
@RunWith(RobolectricTestRunner.class)
public class ShellNotificationTest {
	@Test
	public void registeredAlarmsPostTheirMessageAndAreCancelledTogether() throws Exception {
		CDAndroidBoot boot = (CDAndroidBoot) Start.launch(null).get();
		AlarmManager alarms = (AlarmManager) boot.getSystemService(Context.ALARM_SERVICE);
		NotificationManager notifications = (NotificationManager) boot.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(boot.localNotificationRegister("Daily bonus", "", 1, 0, 0, 0, true));
		assertTrue(boot.localNotificationRegister("Tip-off soon", "", 0, 1, 2, 3, false));
		List<ShadowAlarmManager.ScheduledAlarm> set = shadowOf(alarms).getScheduledAlarms();
		assertEquals(2, set.size());
		// In the order they fire: the other 1 h 2 min 3 s from now, the daily one first a day from now.
		ShadowAlarmManager.ScheduledAlarm daily = set.get(1);
		assertEquals(86400000L, daily.getIntervalMs());
		assertEquals(86400000L - 3723000L, daily.getTriggerAtMs() - set.get(0).getTriggerAtMs());
		assertEquals("1,2", boot.getSharedPreferences("CD_ALARMS", Context.MODE_PRIVATE).getString("CD_ALARMS", null));

		daily.operation.send();
		Calls.idle();
		Notification posted = shadowOf(notifications).getNotification(1);
		assertEquals("Daily bonus", posted.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("NBA 2K15", posted.extras.getString(Notification.EXTRA_TITLE));

		assertTrue(boot.localNotificationRemoveAll());
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertEquals("", boot.getSharedPreferences("CD_ALARMS", Context.MODE_PRIVATE).getString("CD_ALARMS", null));
		assertTrue(boot.localNotificationRegister("Again", "", 0, 0, 0, 1, false));
		assertEquals("1", boot.getSharedPreferences("CD_ALARMS", Context.MODE_PRIVATE).getString("CD_ALARMS", null));
	}
}
