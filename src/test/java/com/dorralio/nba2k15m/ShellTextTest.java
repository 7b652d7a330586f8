package com.dorralio.nba2k15m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Text the engine has drawn and measured for its own rendering. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShellTextTest {
	private CDAndroidBoot boot;

	@Before
	public void setUp() throws Exception {
		boot = (CDAndroidBoot) Start.launch(null).get();
	}

	@Test
	public void textIsDrawnIntoBuffersOfTheAskedSize() {
		int[] argb = boot.textAsBitmap("Hi", 20, 255, 255, 0, 0, 0, true, false, 40, 24, 2, 0);
		assertEquals(40 * 24 + 2, argb.length);
		assertEquals(40, argb[0]);
		assertEquals(24, argb[1]);
		int drawn = 0;
		for (int i = 2; i < argb.length; i++) {
			if (argb[i] == 0xFFFF0000) {
				drawn++;
			}
		}
		assertTrue(drawn > 10);
		byte[] grey = boot.textAsGreyBitmap("Hi", 20, 255, 255, 255, 255, 1, false, true, 40, 24, 0, 0);
		assertEquals(40 * 24, grey.length);
		int inked = 0;
		for (byte b : grey) {
			if (b != 0) {
				inked++;
			}
		}
		assertTrue(inked > 10);
	}

	@Test
	public void dimensionsHonourNumCharsAndTrailingSpaces() {
		float[] ab = boot.textAsBitmapDimensions("ab", 20, 0, false, false, -1, false, false);
		assertEquals(4, ab.length);
		assertTrue(ab[1] <= 20 && ab[2] < 0 && ab[3] > 0);
		assertEquals(ab[0], boot.textAsBitmapDimensions("ab  cd", 20, 0, false, false, 4, false, false)[0], 0f);
		assertTrue(boot.textAsBitmapDimensions("ab  cd", 20, 0, false, false, 4, true, false)[0] > ab[0]);
		assertTrue(boot.textAsBitmapDimensions("ab  cd", 20, 0, false, false, 1, false, false)[0] < ab[0]);
		assertEquals(0f, boot.textAsBitmapDimensions("", 20, 0, false, false, -1, false, false)[0], 0f);
	}

	@Test
	public void wrapLengthBreaksOnASpaceWhenAsked() {
		float width = boot.textAsBitmapDimensions("hello wo", 20, 0, false, false, -1, true, false)[0];
		int plain = boot.calculateWrapLength("hello world", -1, 20, 0, false, false, width, false, false, false, false);
		assertTrue(plain >= 7 && plain <= 9);
		assertEquals(5, boot.calculateWrapLength("hello world", -1, 20, 0, false, false, width, true, false, false, false));
		assertEquals(6, boot.calculateWrapLength("hello world", -1, 20, 0, false, false, width, true, true, false, false));
		assertEquals(11, boot.calculateWrapLength("hello world", -1, 20, 0, false, false, 10000f, true, false, false, false));
		assertEquals(5, boot.calculateWrapLength("hello world", 5, 20, 0, false, false, 10000f, true, false, false, false));
		assertEquals(0, boot.calculateWrapLength("hello world", 0, 20, 0, false, false, width, true, false, false, false));
	}
}
