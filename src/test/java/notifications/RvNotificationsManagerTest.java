/*
 * Tests of the notifications manager and of a console notification's sub-steps. Each test builds
 * its own objects, so nothing is shared between them. The first test runs creation, listing,
 * replacement and removal in that order. The second sends a step's percent through a callback and
 * its warnings to the parent task.
 */
package notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Notifications made from their arguments by the matching type, listed with ids, replaced and
 * removed; a step's progress relayed to its task.
 */
class RvNotificationsManagerTest {

	@Test
	void argumentsPickTheNotificationType() {
		RvNotificationsManager man = new RvNotificationsManager();
		IRvNotification progress = man.createAndAddNotification("loading", 0.5f);
		IRvNotification message = man.createAndAddNotification("done");
		assertTrue(progress instanceof IRvNotifProgress);
		assertTrue(!(message instanceof IRvNotifProgress));
		// An Integer argument matches neither the string nor the string-plus-float form, so null
		// comes back and the list below still holds only the two made before.
		assertNull(man.createAndAddNotification(42));
		assertEquals(List.of(progress, message), man.getNotifications());
		// Each created notification gets its own id.
		assertTrue(progress.getId() != message.getId());

		IRvNotification replacement = new ConsoleNotification();
		// The replacement takes the old notification's place in the list, so progress stays first.
		man.replaceNotification(message, replacement);
		assertEquals(List.of(progress, replacement), man.getNotifications());
		// Running the exit action takes the notification out of the list; a null event is enough
		// here.
		man.getExitAction(progress).actionPerformed(null);
		assertEquals(List.of(replacement), man.getNotifications());
	}

	@Test
	void stepProgressGoesToItsCallbackAndMessagesToTheTask() {
		ConsoleNotification task = new ConsoleNotification(true);
		List<Float> seen = new ArrayList<>();
		// Only non-null percents are recorded, so the list shows exactly what the callback was
		// given as a percent.
		IRvNotifProgress step = task.createSub((p, s) -> { if (p != null) seen.add(p); });
		step.setPercent(0.25f);
		step.addWarning("slow disk");
		// The warning did not reach the callback; only the one percent did, while the text went to
		// the task's warnings.
		assertEquals(List.of(0.25f), seen);
		assertEquals(List.of("slow disk"), task.getWarnings());
	}
}
