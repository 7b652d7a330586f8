package com.dorralio.engine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.shadows.ShadowLooper;

/** Reads what reached the engine stand-in, as the engine would. */
public final class Calls {
	private Calls() {
	}

	/** The arguments of each call of the named native, in order. */
	public static List<Object[]> of(String name) {
		List<Object[]> found = new ArrayList<Object[]>();
		for (NativeEngine.Call call : NativeEngine.calls) {
			if (call.name.equals(name)) {
				found.add(call.args);
			}
		}
		return found;
	}

	/** The values delivered under one identifier by deliverString/Boolean/Long/Bundle/Object. */
	public static List<Object> delivered(String name, int id) {
		List<Object> found = new ArrayList<Object>();
		for (Object[] args : of(name)) {
			if (args[0].equals(id)) {
				found.add(args[1]);
			}
		}
		return found;
	}

	/** Runs what is queued on the main thread and on the game's own threads. */
	public static void idle() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
	}

	/** Waits, running the loopers, until the condition holds; fails after 15 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.nanoTime() + 15000000000L;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				throw new AssertionError("waited in vain; the engine got " + NativeEngine.calls);
			}
			Thread.sleep(20);
			idle();
		}
	}

	/** Waits until a call of the named native matches. */
	public static Object[] await(String name, Predicate<Object[]> match) throws InterruptedException {
		waitFor(() -> of(name).stream().anyMatch(match));
		return of(name).stream().filter(match).findFirst().get();
	}
}
