package notifications;

import app.appstate.RvAppState;

import components.notification.StandardNotificationType;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rv3D.NotNull;
import rv3D.Nullable;

import util.logging.Rvlog;

/**
 * Holds the notifications of the application. A notification is built by the first registered
 * factory that accepts the arguments (text; text and percent; text and action ...), gets an id and
 * joins the list. The window that shows them extends this class and redraws in updateGUI and
 * makeNotificationHover.
 */
public class RvNotificationsManager {

	private final List<INotificationFactory> m_factories = new CopyOnWriteArrayList<>();
	protected final List<IRvNotification> m_notifications = new CopyOnWriteArrayList<>();
	private int m_nextId = 1;

	public RvNotificationsManager() {
		for (StandardNotificationType type : StandardNotificationType.values())
			registerFactory(type);
	}

	public void registerFactory(@NotNull INotificationFactory factory) {
		m_factories.add(factory);
	}

	/**
	 * Returns null, after logging, when no factory accepts the arguments.
	 */
	@Nullable
	public IRvNotification createAndAddNotification(Object... args) {
		for (INotificationFactory factory : m_factories) {
			if (factory.accept(args)) {
				IRvNotification notif = factory.create(this, args);
				if (notif != null)
					addNotification(notif);
				return notif;
			}
		}
		Rvlog.logger.error("No notification type accepts these arguments");
		return null;
	}

	public synchronized void addNotification(@NotNull IRvNotification notif) {
		if (m_notifications.contains(notif))
			return;
		notif.setId(m_nextId++);
		m_notifications.add(notif);
		updateGUI();
	}

	public void deleteNotification(@Nullable IRvNotification notif) {
		deleteNotification(notif, true);
	}

	/**
	 * Removes the notification; the list is redrawn only when bUpdateGUI is set.
	 */
	public void deleteNotification(@Nullable IRvNotification notif, boolean bUpdateGUI) {
		if (notif != null && m_notifications.remove(notif) && bUpdateGUI)
			updateGUI();
	}

	/**
	 * The new notification takes the place (and id) of the old one; if the old one is not listed,
	 * the new one is added at the end.
	 */
	public synchronized void replaceNotification(@NotNull IRvNotification notifOld, @NotNull IRvNotification notifNew) {
		int index = m_notifications.indexOf(notifOld);
		if (index < 0) {
			addNotification(notifNew);
			return;
		}
		notifNew.setId(notifOld.getId());
		m_notifications.set(index, notifNew);
		updateGUI();
	}

	/**
	 * Text and percent of a progress notification; other notifications only take the text.
	 */
	public void updateNotification(@NotNull IRvNotification notif, @Nullable String sText, float fPercent) {
		if (sText != null)
			notif.setText(sText);
		if (notif instanceof IRvNotifProgress)
			((IRvNotifProgress) notif).setPercent(fPercent);
		notif.notifyUpdate();
		updateGUI();
	}

	public List<IRvNotification> getNotifications() {
		return new ArrayList<>(m_notifications);
	}

	public void clearAll() {
		m_notifications.clear();
		updateGUI();
	}

	/**
	 * Action of a notification's close button: removes it from the list.
	 */
	public ActionListener getExitAction(@NotNull IRvNotification notif) {
		return e -> deleteNotification(notif);
	}

	/**
	 * Redraws the list; nothing to draw without a window.
	 */
	public void updateGUI() {
	}

	/**
	 * Shows the notification in the popup; without a window its report goes to the log.
	 */
	public void makeNotificationHover(@Nullable IRvNotification notif) {
		if (notif != null)
			Rvlog.logger.info(notif.getTitle());
	}

	/**
	 * Notification in the current application's manager, or one that logs when the application
	 * has no manager. A null percent makes a plain message, any other a progress notification.
	 */
	@NotNull
	public static IRvNotification createNotif(@Nullable String sText, @Nullable String sTitle, @Nullable Number fPercent) {
		RvAppState as = RvAppState.getCurrent();
		RvNotificationsManager man = as == null ? null : as.getNotificationManager();
		IRvNotification notif = null;
		String text = sText == null ? "" : sText;
		if (man != null)
			notif = fPercent == null ? man.createAndAddNotification(text) : man.createAndAddNotification(text, fPercent.floatValue());
		if (notif == null)
			notif = new ConsoleNotification(true, sTitle, text);
		else if (sTitle != null)
			notif.setTitle(sTitle);
		if (man != null && fPercent == null)
			man.makeNotificationHover(notif);
		return notif;
	}
}
