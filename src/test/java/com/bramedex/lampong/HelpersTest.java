/*
 * Plain JUnit checks of TimeFormatter's one-hour cut-off and the two expected outcomes of
 * ThemeUtils.getInactiveColor.
 */
package com.bramedex.lampong;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpersTest {
	@Test
	public void timeFormatterShowsHoursFromOneHourOn() {
		// 999 ms truncates to zero seconds.
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("59:59", TimeFormatter.format(3599000));
		assertEquals("1:00:05", TimeFormatter.format(3605000));
	}

	@Test
	public void inactiveColorIsSecondaryTextOrHalfActive() {
		assertEquals(0x8A000000, ThemeUtils.getInactiveColor(new int[] {0xDE000000, 0x8A000000}, 0xFF3F51B5));
		// When both theme colours equal the active one, the expected result is that colour at
		// alpha 0x7F.
		assertEquals(0x7F3F51B5, ThemeUtils.getInactiveColor(new int[] {0xFF3F51B5, 0xFF3F51B5}, 0xFF3F51B5));
	}
}
