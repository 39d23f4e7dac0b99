/*
 * Tests IdtPartsManager's byte exchange against the file named by IDTPARTS_CARDS. init fails while
 * that file is missing and succeeds once it holds a battery line. Each written command queues one
 * answer, and a read takes one answer. Power_Off stops answers until Power_On. release succeeds
 * only once.
 */
package com.priteria.hitownsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class IdtPartsManagerTest {

	private static final byte[] OPEN = { 0x17, 0x17, 0x00, 0x05, (byte) 0x9A, 0x02, 0x05, 0x01, 0x06 };
	private static final byte[] OPEN_OK = { 0x17, 0x17, 0x00, 0x05, (byte) 0x9B, 0x02, 0x05, 0x01, 0x06 };

	@Test
	public void exchangesBytesWhileOpenAndPowered() throws Exception {
		File input = new File(System.getenv("IDTPARTS_CARDS"));
		// Deleting the file first makes the failing init below hold whatever earlier tests left
		// behind.
		input.delete();
		IdtPartsManager uart = new IdtPartsManager();
		assertFalse(uart.init("/dev/ttyHSL1"));

		Files.write(input.toPath(), Collections.singletonList("50 0"));
		assertTrue(uart.init("/dev/ttyHSL1"));
		// write returns the number of bytes it sent, so 9 for OPEN; the two writes queue two
		// OPEN_OK answers.
		assertEquals(OPEN.length, uart.write(OPEN));
		assertEquals(OPEN.length, uart.write(OPEN));
		byte[] mini = new byte[32];
		// Even with a 32-byte buffer and two answers queued, read_mini returns just one answer of
		// 9 bytes and leaves the second.
		assertEquals(OPEN_OK.length, uart.read_mini(mini));
		assertArrayEquals(OPEN_OK, Arrays.copyOf(mini, OPEN_OK.length));
		byte[] whole = new byte[OPEN_OK.length];
		assertEquals(OPEN_OK.length, uart.read(whole));
		assertArrayEquals(OPEN_OK, whole);
		// Both answers have been taken, so a further read finds nothing and returns 0.
		assertEquals(0, uart.read(whole));

		uart.Power_Off();
		// This write's answer is lost while powered off; only the command written after Power_On
		// is answered.
		uart.write(OPEN);
		assertEquals(0, uart.read_mini(mini));
		uart.Power_On();
		uart.write(OPEN);
		assertEquals(OPEN_OK.length, uart.read_mini(mini));
		// ioctrl returns -1 here even on an open, powered port.
		assertEquals(-1, uart.ioctrl(mini));

		// A second release after a successful one returns false.
		assertTrue(uart.release());
		assertFalse(uart.release());
	}
}
