/*
 * Runs three milestones, the middle one throwing, on an RvTaskManager and waits up to 10 seconds
 * on a latch that the listener releases at the finished status.
 */
package tasks.taskmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Milestones run in order in the background, the listener told of each and of the end. */
class RvTaskManagerTest {

	@Test
	void runsTheMilestonesInOrderAndReportsProgressThenTheEnd() throws InterruptedException {
		// Plain lists are filled on the manager's thread and read after await; the latch's
		// countDown makes those writes visible to this thread.
		List<String> done = new ArrayList<>();
		List<Double> progress = new ArrayList<>();
		CountDownLatch finished = new CountDownLatch(1);
		List<Runnable> milestones = List.of(() -> done.add("a"), () -> {
			throw new IllegalStateException("a failing milestone does not stop the others");
		}, () -> done.add("c"));
		RvTaskManager manager = new RvTaskManager(milestones);
		manager.addListener(e -> {
			progress.add((Double) e.dataManager().getConfigurationItem("GLOBAL PROGRESS"));
			if ((Integer) e.dataManager().getConfigurationItem("EVENT STATUS") == RvTaskManager.STATUS_FINISHED)
				finished.countDown();
		});
		manager.start();
		assertTrue(finished.await(10, TimeUnit.SECONDS));
		assertEquals(List.of("a", "c"), done);
		// Progress is k/3 after each of the three milestones, including the one that failed, and
		// then 1.0 again with the finished event: four reports in all.
		assertEquals(List.of(1 / 3.0, 2 / 3.0, 1.0, 1.0), progress);
	}
}
