/*
 * Drives PriteriaIDcard end to end, with each test writing the IDTPARTS_CARDS file as the reader's
 * input: a battery line, then one card per line. Callbacks go to a Recorder, and tests block on it
 * until an expected state has arrived a given number of times. Reading runs on the static thread
 * PriteriaIDcard.mReadRun, which tests join to prove the loop ended. The @After method closes the
 * reader unless the test already did.
 */
package com.priteria.idcard;

import static com.priteria.idcard.PriteriaIDcard.IDCARD_DEVICE_POWER_WARN;
import static com.priteria.idcard.PriteriaIDcard.IDCARD_SETP_FIND;
import static com.priteria.idcard.PriteriaIDcard.IDCARD_SETP_READ;
import static com.priteria.idcard.PriteriaIDcard.IDCARD_SETP_SELECT;
import static com.priteria.idcard.PriteriaIDcard.RESULT_ERRO_BUSY;
import static com.priteria.idcard.PriteriaIDcard.RESULT_ERRO_INIT;
import static com.priteria.idcard.PriteriaIDcard.RESULT_INIT_SUCCED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.priteria.hitownsdk.IdtPartsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class PriteriaIDcardTest {

	private static final String POWER_ICON = "android.intent.ACTION_DEVICE_POWER_SERVICE_ICON";
	/**
	 * Fields are split by '|'. In order: name, sex code, nation code, birth date, address, ID
	 * number, issuing office, start date, end date and recent address. This card's recent address
	 * is empty. Traced through the reading test: sex "1" becomes 男, nation "01" becomes 汉 and
	 * "19900102" becomes "1990年01月02日".
	 */
	private static final String CARD_1 = "张三|1|01|19900102|北京市东城区景山前街4号|110101199001021234|北京市公安局东城分局|20150301|20350301|";
	private static final String CARD_2 = "阿依古丽|2|05|20011231|新疆乌鲁木齐市天山区|650102200112314321|乌鲁木齐市公安局|20200615|20300615|新疆喀什市";

	private final Application app = RuntimeEnvironment.getApplication();
	private final Recorder recorder = new Recorder();
	private final PriteriaIDcard reader = new PriteriaIDcard();
	private boolean closed;

	/** Collects the states in order; await() waits, bounded, for the expected one. */
	private static class Recorder implements PriteriaIDcard.IdCardCallBack {
		final List<Integer> states = new ArrayList<>();
		final List<Info> infos = new ArrayList<>();
		/**
		 * The latch starts at count 0, so await() before any expect() returns at once. expect()
		 * swaps in a fresh latch that only the chosen state counts down.
		 */
		private int expected;
		private CountDownLatch latch = new CountDownLatch(0);

		/**
		 * Called from the reader's threads, so it shares the lock with expect() and states(). A
		 * non-null info is cast to Info, so any other object type would throw here.
		 */
		public synchronized void onReceived(int source, int state, int errorcode, Object info) {
			states.add(state);
			if (info != null) {
				infos.add((Info) info);
			}
			if (state == expected) {
				latch.countDown();
			}
		}

		synchronized void expect(int state, int times) {
			expected = state;
			latch = new CountDownLatch(times);
		}

		void await() throws InterruptedException {
			// The bound keeps a lost state from hanging the test for long, and the message lists
			// every state seen so far.
			assertTrue("waited for " + expected + ", got " + states, latch.await(20, TimeUnit.SECONDS));
		}

		synchronized List<Integer> states() {
			// A copy, so a test can remove entries without changing the recorded list.
			return new ArrayList<>(states);
		}
	}

	/** Writes the reader stand-in's input: its battery level and charging, then one card a line. */
	private static void reader(String batteryAndCharging, String... cards) throws Exception {
		List<String> lines = new ArrayList<>(Arrays.asList(cards));
		// The battery line goes first, ahead of the cards. For example, "80 0" gives level 80 not
		// charging, and "60 1" is read back as 1060.
		lines.add(0, batteryAndCharging);
		Files.write(new File(System.getenv("IDTPARTS_CARDS")).toPath(), lines, StandardCharsets.UTF_8);
	}

	private static void noReader() {
		new File(System.getenv("IDTPARTS_CARDS")).delete();
	}

	private static void waitForLoopEnd() throws InterruptedException {
		// mReadRun is read only after the loop has started, and the join waits at most 10 seconds.
		Thread loop = PriteriaIDcard.mReadRun;
		loop.join(10000);
		assertFalse(loop.isAlive());
	}

	@After
	public void close() throws Exception {
		if (!closed) {
			reader.close();
		}
	}

	@Test
	public void initSucceedsWithReaderAndFailsWithout() throws Exception {
		reader("80 0");
		reader.init(app, recorder);
		// The state list holds exactly RESULT_INIT_SUCCED right after init returns, so init calls
		// back before returning. It also leaves license.lic under the app's wltlib folder.
		assertEquals(Arrays.asList(RESULT_INIT_SUCCED), recorder.states());
		assertTrue(new File(app.getFilesDir(), "wltlib/license.lic").exists());

		noReader();
		Recorder failed = new Recorder();
		PriteriaIDcard none = new PriteriaIDcard();
		none.init(app, failed);
		none.close();
		// With the file gone, init reports RESULT_ERRO_INIT instead.
		assertEquals(Arrays.asList(RESULT_ERRO_INIT), failed.states());
	}

	@Test
	public void readsEachCardAndRefusesSecondScan() throws Exception {
		reader("80 0", CARD_1, CARD_2);
		reader.init(app, recorder);
		recorder.expect(IDCARD_SETP_READ, 2);
		Thread caller = new Thread(() -> { // the second call comes before the loop has begun
			reader.getIdCardInfo();
			reader.getIdCardInfo();
		});
		caller.start();
		caller.join(5000);
		// Both calls return while reading goes on, and getState stays true while the loop runs.
		assertFalse(caller.isAlive());
		assertTrue(reader.getState());
		recorder.await();

		List<Integer> states = recorder.states();
		// The refused call's RESULT_ERRO_BUSY may arrive anywhere among the loop's states, so it
		// is removed once before the order is checked. Each card then gives FIND, SELECT, READ.
		assertTrue(states.remove(Integer.valueOf(RESULT_ERRO_BUSY)));
		assertEquals(Arrays.asList(RESULT_INIT_SUCCED, IDCARD_SETP_FIND, IDCARD_SETP_SELECT, IDCARD_SETP_READ,
				IDCARD_SETP_FIND, IDCARD_SETP_SELECT, IDCARD_SETP_READ), states);
		Info first = recorder.infos.get(0);
		assertEquals("人员身份信息:[姓名:张三,性别:男,民族:汉,出生日期:1990年01月02日,住址:北京市东城区景山前街4号,"
				+ "身份证号:110101199001021234,发证机关:北京市公安局东城分局,有效开始日期:2015年03月01日,"
				+ "有效截止日期:2035年03月01日,最新住址:]", first.toString());
		// No photo is decoded, so the photo stays null.
		assertNull(first.getPeoplePhoto());
		Info second = recorder.infos.get(1);
		assertEquals("阿依古丽", second.getPeopleName());
		assertEquals("女", second.getPeopleSex());
		assertEquals("维吾尔", second.getPeopleNation());
		assertEquals("2001年12月31日", second.getPeopleBirthday());
		assertEquals("650102200112314321", second.getPeopleIDCode());
		// The second card checks the other mappings: sex "2" becomes 女, nation "05" becomes 维吾尔,
		// and its non-empty last field becomes the recent address.
		assertEquals("新疆喀什市", second.getPeopleRecentAddress());
	}

	@Test
	public void deviceLevelPlainChargingAndWithoutReader() throws Exception {
		// Before init, and again after a failed init, the level is -1.
		assertEquals(-1, reader.getDeviceLevel());
		reader("80 0");
		reader.init(app, recorder);
		assertEquals(80, reader.getDeviceLevel());
		// A new IdtPartsManager writes into the same input the reader uses, so its queued answer
		// disturbs the level query.
		new IdtPartsManager().write(new byte[] { 0x17, 0x17, 0x00, 0x05, (byte) 0x9A, 0x02, 0x05, 0x01, 0x06 });
		assertEquals(-2, reader.getDeviceLevel()); // the open command's answer came first
		reader.close();

		reader("60 1");
		reader.init(app, recorder);
		// When the charging flag is 1, 1000 is added to the level: 1000 + 60 = 1060.
		assertEquals(1060, reader.getDeviceLevel());
		reader.close();

		noReader();
		reader.init(app, recorder);
		assertEquals(-1, reader.getDeviceLevel());
	}

	@Test
	public void lowLevelWarnsAndStopsLoop() throws Exception {
		// Level 5 makes the next scan report IDCARD_DEVICE_POWER_WARN and end the loop. A service
		// is started whose "level" extra carries the 5.
		reader("5 0");
		reader.init(app, recorder);
		recorder.expect(IDCARD_DEVICE_POWER_WARN, 1);
		reader.getIdCardInfo();
		recorder.await();
		waitForLoopEnd();
		assertFalse(reader.getState());
		assertEquals(5, shadowOf(app).getNextStartedService().getIntExtra("level", -1));
	}

	@Test
	public void silentReaderStopsLoopWithInitErrorAndOtgLock() throws Exception {
		reader("80 0");
		reader.init(app, recorder);
		recorder.expect(RESULT_ERRO_INIT, 1);
		reader.getIdCardInfo();
		// Powering off through a new manager silences the reader mid-loop. The loop then reports
		// RESULT_ERRO_INIT, ends and broadcasts the OTG lock.
		new IdtPartsManager().Power_Off();
		recorder.await();
		waitForLoopEnd();
		assertTrue(broadcast("android.intent.ACTION_USB_OTG_LOCK"));
	}

	@Test
	public void vbusSwitchesOnlyWithReader() throws Exception {
		reader("80 0");
		reader.init(app, recorder);
		assertTrue(reader.setVbusEnable());
		assertTrue(reader.setVbusDisable());
		new IdtPartsManager().Power_Off();
		// setVbusEnable succeeds only while the reader answers, so after Power_Off it returns
		// false.
		assertFalse(reader.setVbusEnable());
	}

	@Test
	public void closeWhileReadingStopsLoopAndReleasesWhatInitTook() throws Exception {
		// Starting the power-icon service first gives close() a running service to deal with.
		app.startService(new Intent(POWER_ICON));
		reader("80 0", CARD_1);
		Thread closer = new Thread(() -> {
			try {
				reader.close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		reader.init(app, (source, state, errorcode, info) -> {
			if (state == IDCARD_SETP_SELECT) { // close() is called while the card is read
				closer.start();
				// Parking on the callback thread keeps the card read unfinished while close()
				// begins on the other thread.
				LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(400));
			}
			recorder.onReceived(source, state, errorcode, info);
		});
		// init registers exactly one receiver for battery changes, and close() must remove it.
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size());
		recorder.expect(IDCARD_SETP_SELECT, 1);
		reader.getIdCardInfo();
		recorder.await();
		Thread loop = PriteriaIDcard.mReadRun;

		closer.join(10000);
		closed = true;

		assertFalse(closer.isAlive());
		assertFalse(loop.isAlive());
		assertFalse(reader.getState());
		assertEquals(Arrays.asList(RESULT_INIT_SUCCED, IDCARD_SETP_FIND, IDCARD_SETP_SELECT, IDCARD_SETP_READ),
				recorder.states());
		// Unlike a silent reader, a close sends no OTG lock. It broadcasts the power service start
		// instead.
		assertFalse(broadcast("android.intent.ACTION_USB_OTG_LOCK"));
		assertTrue(broadcast("android.intent.ACTION_DEVICE_POWER_SERVICE_START"));
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).isEmpty());
	}

	private boolean broadcast(String action) {
		// Scans every broadcast the app has sent during the test, in any order.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}
}
