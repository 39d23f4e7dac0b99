/*
 * The library's example: an app's part, with Robolectric as the host (it starts only through its
 * JUnit runner). Reads every card of the reader stand-in's input (IDTPARTS_CARDS), prints each
 * state code and each card, then the reader's level, and closes. Run: mvn -q -Pexample test
 */
package com.priteria.idcard.example;

import android.content.Context;

import com.priteria.idcard.PriteriaIDcard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ReadCardsExample {

	@Test
	public void readCards() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// every line after the reader's battery line is a card
		long cards = Files.readAllLines(Paths.get(System.getenv("IDTPARTS_CARDS"))).stream()
				.filter(line -> !line.trim().isEmpty()).count() - 1;
		CountDownLatch done = new CountDownLatch((int) Math.max(cards, 0));
		PriteriaIDcard reader = new PriteriaIDcard();

		reader.init(context, (source, state, errorcode, info) -> {
			System.out.println("state " + state);
			if (state == PriteriaIDcard.IDCARD_SETP_READ) {
				System.out.println(info);
				done.countDown();
			} else if (state == PriteriaIDcard.IDCARD_DEVICE_POWER_WARN
					|| state == PriteriaIDcard.RESULT_ERRO_INIT) {
				while (done.getCount() > 0) {
					done.countDown();
				}
			}
		});
		reader.getIdCardInfo();
		done.await(60, TimeUnit.SECONDS);

		System.out.println("device level " + reader.getDeviceLevel());
		reader.close();
	}
}
