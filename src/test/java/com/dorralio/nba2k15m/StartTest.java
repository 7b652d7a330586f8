package com.dorralio.nba2k15m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorralio.engine.Calls;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherComesUpAndTheEngineSeesCreateStartResume() throws Exception {
		assertTrue(Start.launch(null).get() instanceof CDAndroidBoot);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		List<Object> events = new ArrayList<Object>();
		for (Object[] args : Calls.of("lifeCycleEvent")) {
			events.add(args[0]);
		}
		assertEquals(List.of(1, 2, 3), events);
	}
}
