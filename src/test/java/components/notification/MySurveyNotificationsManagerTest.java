/*
 * Checks that the shared notification manager keeps its window's display area in step with its
 * list: two adds give two entries, a replacement keeps the count and takes the old one's place,
 * and clearing empties it.
 */
package components.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import javax.swing.SwingUtilities;

import notifications.IRvNotification;

import org.junit.jupiter.api.Test;

/** The notification list shows one entry per notification, a replaced one in place of the old. */
class MySurveyNotificationsManagerTest {

	@Test
	void listFollowsAddReplaceAndClear() throws Exception {
		MySurveyNotificationsManager man = MySurveyNotificationsManager.get();
		// The manager is shared, so it is emptied first for the counts to start at zero.
		man.clearAll();
		IRvNotification progress = man.createAndAddNotification("loading", 10);
		assertNotNull(progress);
		man.createAndAddNotification("done");
		// Returns once the event thread has run what was queued before it, so the count sees the
		// update.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(2, man.window().getDisplayArea().getComponentCount());

		Message text = new Message(man);
		text.setText("finished");
		man.replaceNotification(progress, text);
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(2, man.window().getDisplayArea().getComponentCount());
		// The replacement sits at index 0, the slot of the progress notification it replaced.
		assertEquals(text, man.getNotifications().get(0));

		man.clearAll();
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(0, man.window().getDisplayArea().getComponentCount());
	}
}
