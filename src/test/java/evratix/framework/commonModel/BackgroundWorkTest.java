/*
 * Tests for background execution: one-shot and repeating timers in NHelp, the item queue of
 * BaseQueueTaskExecute, and the repeating wait-callback queue. Each test waits on a CountDownLatch
 * with a five-second limit instead of sleeping, so passing only needs enough runs within that
 * time. Recorder logs each run, each error and each failed end, and counts down once per finished
 * item. The last test calls ThreadBinding.flushStart first and checks that timers and queues still
 * run afterwards.
 */
package evratix.framework.commonModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import evratix.framework.udp.UdpWaitCallbackTimeoutTask;

public class BackgroundWorkTest {

	/**
	 * Each item ends with exactly one runOver, which counts down the latch; successful items log
	 * only their run.
	 */
	static class Recorder extends BaseQueueTaskExecute<Integer> {
		final List<String> events = new ArrayList<>();
		final CountDownLatch done;

		Recorder(int count) {
			done = new CountDownLatch(count);
		}

		@Override
		protected void run(Integer item) {
			if (item < 0) {
				// Negative items fail, so the error and end-of-failure paths can be checked.
				throw new IllegalStateException("bad item");
			}
			events.add("run " + item);
		}

		@Override
		protected void runError(Integer item, Exception ex) {
			events.add("error " + item + " " + ex.getMessage());
		}

		@Override
		protected void runOver(Integer item, boolean isSuccess) {
			if (!isSuccess) {
				events.add("over " + item);
			}
			done.countDown();
		}
	}

	/**
	 * Uses the repeating overload for a positive period and the one-shot overload otherwise;
	 * returns true only if the latch reaches zero within five seconds.
	 */
	static boolean timerRuns(int times, long period) throws InterruptedException {
		CountDownLatch runs = new CountDownLatch(times);
		if (period > 0) {
			NHelp.setTimerSchedule(task -> runs.countDown(), 10, period);
		} else {
			NHelp.setTimerSchedule(task -> runs.countDown(), 10);
		}
		return runs.await(5, TimeUnit.SECONDS);
	}

	@Test
	public void timersRunOnceOrRepeatedly() throws Exception {
		AtomicInteger once = new AtomicInteger();
		NHelp.setTimerSchedule(task -> once.incrementAndGet(), 10);
		// Three repeating runs take at least 10 + 2 × 20 ms, which gives the 10 ms one-shot time
		// to run, so a count of exactly 1 shows it did not repeat.
		assertTrue(timerRuns(3, 20));
		assertEquals(1, once.get());
	}

	@Test
	public void queuesRunItemsInOrderAndReportFailures() throws Exception {
		// Forty good items plus one failing item give 41 countdowns.
		Recorder recorder = new Recorder(41);
		for (int i = 0; i < 40; i++) {
			recorder.enqueueQueue(i);
		}
		recorder.enqueueQueue(-1);
		assertTrue(recorder.done.await(5, TimeUnit.SECONDS));

		List<String> expected = new ArrayList<>();
		for (int i = 0; i < 40; i++) {
			expected.add("run " + i);
		}
		// The failing item logs its error and then its failed end, after all forty successful
		// runs, in queue order.
		expected.add("error -1 bad item");
		expected.add("over -1");
		assertEquals(expected, recorder.events);
	}

	@Test
	public void tasksScheduledWhileTheTimerDrainsAllRun() throws Exception {
		// Sixteen tasks a minute away keep the timer busy with pending work that never runs during
		// the test.
		for (int i = 0; i < 16; i++) {
			NHelp.setTimerSchedule(task -> {
			}, 60000);
		}
		CountDownLatch scheduled = new CountDownLatch(1000);
		// A task due at once schedules 1000 more from inside a timer callback; all 1000 must still
		// run within five seconds.
		NHelp.setTimerSchedule(task -> {
			for (int i = 0; i < 1000; i++) {
				NHelp.setTimerSchedule(next -> scheduled.countDown(), 50);
			}
		}, 0);
		assertTrue(scheduled.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void waitCallbackTasksRunAgainAndAgain() throws Exception {
		CountDownLatch runs = new CountDownLatch(3);
		// One enqueued task must run three times for the latch to open, so this queue runs a task
		// again after it completes.
		UdpWaitCallbackTimeoutTask.value.enqueueQueue(runs::countDown);
		assertTrue(runs.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void timersAndQueuesRunAfterFlushStart() throws Exception {
		ThreadBinding.flushStart();

		assertTrue(timerRuns(1, 0));
		Recorder recorder = new Recorder(1);
		recorder.enqueueQueue(1);
		assertTrue(recorder.done.await(5, TimeUnit.SECONDS));
	}
}
