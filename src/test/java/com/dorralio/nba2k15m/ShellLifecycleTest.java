package com.dorralio.nba2k15m;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dorralio.engine.Calls;
import com.dorralio.engine.NativeEngine;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Lifecycle, input and deep links, as Android calls the activity and the engine sees them. */
@RunWith(RobolectricTestRunner.class)
public class ShellLifecycleTest {
	private static List<Object> events() {
		List<Object> events = new ArrayList<Object>();
		for (Object[] args : Calls.of("lifeCycleEvent")) {
			events.add(args[0]);
		}
		return events;
	}

	@Test
	public void pauseStopSaveFocusAndLowMemoryReachTheEngineInOrder() throws Exception {
		ActivityController<?> controller = Start.launch(null);
		CDAndroidBoot boot = (CDAndroidBoot) controller.get();
		NativeEngine.calls.clear();
		controller.pause();
		// The engine's thread is still busy: the bundle is written all the same before the system parcels it.
		new Handler(boot.mLifeCycleDispatcherThread.getLooper()).post(() -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		controller.saveInstanceState(new Bundle());
		assertEquals(List.of(4, 17), events());
		controller.stop();
		boot.onWindowFocusChanged(false);
		boot.onLowMemory();
		Calls.idle();
		assertEquals(List.of(4, 17, 5, 15, 16), events());
		assertEquals(0, Calls.of("lifeCycleEvent").get(3)[3]);
	}

	@Test
	public void lifeCycleTickKeepsTickingUntilTurnedOff() throws Exception {
		CDAndroidBoot boot = (CDAndroidBoot) Start.launch(null).get();
		assertFalse(boot.setLifeCycleTick(true));
		Thread.sleep(200);
		assertTrue(boot.setLifeCycleTick(false));
		Thread.sleep(50);
		int ticks = events().size();
		assertTrue(events().lastIndexOf(11) > events().indexOf(11));
		Thread.sleep(100);
		assertEquals(ticks, events().size());
	}

	@Test
	public void activateStateForwardsEachStateToItsNative() throws Exception {
		CDAndroidBoot boot = (CDAndroidBoot) Start.launch(null).get();
		NativeEngine.calls.clear();
		Bundle state = new Bundle();
		for (int s = 1; s <= 7; s++) {
			boot.activateState(boot, s, state);
		}
		List<String> names = new ArrayList<String>();
		for (NativeEngine.Call call : NativeEngine.calls) {
			names.add(call.name);
		}
		assertEquals(List.of("onCreate", "onStart", "onResume", "onPause", "onStop", "onDestroy", "onSaveInstanceState"), names);
		assertEquals(state, NativeEngine.calls.get(6).args[0]);
	}

	@Test
	public void touchWithTwoPointersAndHistoryReachesTheEngine() throws Exception {
		CDAndroidBoot boot = (CDAndroidBoot) Start.launch(null).get();
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[0].id = 4;
		props[1].id = 7;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].x = 10;
		coords[1].x = 20;
		int action = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		MotionEvent event = MotionEvent.obtain(100, 100, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		coords[0].x = 11;
		coords[1].x = 21;
		event.addBatch(150, coords, 0);
		NativeEngine.calls.clear();
		boot.onTouchEvent(event);
		List<Object[]> touches = Calls.of("onTouchEvent");
		assertEquals(4, touches.size());
		assertArrayEquals(new Object[] { 0, 2, action, 4, 7, 10f, 0f, 100L, true, 0, 1 }, touches.get(0));
		assertArrayEquals(new Object[] { 1, 2, action, 7, 7, 20f, 0f, 100L, true, 0, 1 }, touches.get(1));
		assertArrayEquals(new Object[] { 0, 2, action, 4, 7, 11f, 0f, 150L, false, 0, 0 }, touches.get(2));
		assertArrayEquals(new Object[] { 1, 2, action, 7, 7, 21f, 0f, 150L, false, 0, 0 }, touches.get(3));
	}

	@Test
	public void keysDownUpMultipleLongPressAndDeadKeysReachTheEngine() throws Exception {
		CDAndroidBoot boot = (CDAndroidBoot) Start.launch(null).get();
		NativeEngine.calls.clear();
		KeyEvent down = new KeyEvent(5, 5, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0);
		boot.onKeyDown(KeyEvent.KEYCODE_A, down);
		boot.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(5, 6, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0));
		boot.onKeyMultiple(KeyEvent.KEYCODE_UNKNOWN, 1, new KeyEvent(7, "xyz", KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
		boot.onKeyLongPress(KeyEvent.KEYCODE_A, new KeyEvent(5, 8, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
		// An acute dead key, then 'e'.
		boot.onKeyDown(KeyEvent.KEYCODE_APOSTROPHE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_APOSTROPHE) {
			@Override
			public int getUnicodeChar() {
				return KeyCharacterMap.COMBINING_ACCENT | '\u00B4';
			}
		});
		boot.onKeyDown(KeyEvent.KEYCODE_E, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_E));
		boot.onKeyUp(KeyEvent.KEYCODE_E, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_E));
		// The accent is used up: a plain key after it is its own character.
		boot.onKeyDown(KeyEvent.KEYCODE_B, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
		List<Object[]> keys = Calls.of("onKeyEvent");
		assertEquals(7, keys.size());
		assertArrayEquals(new Object[] { 0, 0, KeyEvent.KEYCODE_A, 0, 0, 0, 0, (int) 'a', null, 5L }, keys.get(0));
		assertArrayEquals(new Object[] { 1, 1, KeyEvent.KEYCODE_A, 0, 0, 0, 0, (int) 'a', null, 6L }, keys.get(1));
		assertEquals(List.of(2, 2, "xyz"), List.of(keys.get(2)[0], keys.get(2)[1], keys.get(2)[8]));
		assertEquals(List.of(3, KeyEvent.FLAG_LONG_PRESS), List.of(keys.get(3)[0], keys.get(3)[5]));
		assertEquals(List.of((int) '\u00E9', (int) '\u00E9', (int) 'b'), List.of(keys.get(4)[7], keys.get(5)[7], keys.get(6)[7]));
	}

	@Test
	public void withoutTheNativeLibrariesTheBadInstallDialogFinishesTheGame() throws Exception {
		CDAndroidBoot.mLibrariesLoaded = false;
		try {
			CDAndroidBoot boot = (CDAndroidBoot) Start.launch(null).get();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(boot.getString(R.string.bad_install_error), shadowOf(dialog).getMessage());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Calls.idle();
			assertTrue(boot.isFinishing());
			assertTrue(NativeEngine.calls.isEmpty());
		} finally {
			CDAndroidBoot.mLibrariesLoaded = true;
		}
	}

	@Test
	public void deepLinkReachesTheEngineOnResume() throws Exception {
		Start.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("nba2k15m://play?team=7")));
		assertEquals(List.of("nba2k15m://play?team=7"), Calls.delivered("deliverString", 35));
	}

	@Test
	public void aDeviceWithoutADefaultKeyboardStartsTheGame() throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, null);
		NativeEngine.calls.clear();
		Robolectric.buildActivity(CDAndroidBoot.class).setup();
		Calls.idle();
		assertEquals(List.of(1, 2, 3), events());
	}
}
