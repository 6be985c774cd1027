package components.notification;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;

import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import notifications.IRvNotification;
import notifications.NotificationsUtil;
import notifications.RvNotificationsManager;

import app.appstate.RvAppState;

/**
 * The notifications of the application, shown in a list window and, one at a time, in a popup
 * over the bottom-right corner of the main window that goes away by itself.
 */
public class MySurveyNotificationsManager extends RvNotificationsManager {

	public static final Dimension DIMENSION_OF_MESSAGE_NOTIFICATION = new Dimension(300, 200);
	private static final int HOVER_DELAY_MS = 5000;

	private static MySurveyNotificationsManager s_instance;

	private final NotificationPopupWindow m_list = new NotificationPopupWindow();
	private JWindow m_hover;
	private Timer m_hoverTimer;

	/** the manager of the application, made on first use */
	public static synchronized MySurveyNotificationsManager get() {
		if (s_instance == null)
			s_instance = new MySurveyNotificationsManager();
		return s_instance;
	}

	private MySurveyNotificationsManager() {
		m_list.getClearAllButton().addActionListener(e -> clearAll());
	}

	/** the panel listing the notifications */
	public NotificationPopupWindow window() { return m_list; }

	/** The list panel shows the notifications again. */
	@Override
	public void updateGUI() {
		Runnable r = () -> {
			m_list.getDisplayArea().removeAll();
			for (IRvNotification n : getNotifications())
				m_list.getDisplayArea().add(n.render(NotificationsUtil.RenderContext.LIST));
			m_list.getDisplayArea().revalidate();
			m_list.getDisplayArea().repaint();
		};
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	/** Shows the notification in the popup for a few seconds (logged when there is no screen). */
	@Override
	public void makeNotificationHover(IRvNotification notif) {
		if (notif == null)
			return;
		if (GraphicsEnvironment.isHeadless()) {
			super.makeNotificationHover(notif);
			return;
		}
		Runnable r = () -> {
			RvAppState as = RvAppState.getCurrent();
			Window owner = as != null ? as.getApplicationFrame() : null;
			if (m_hover == null || m_hover.getOwner() != owner) {
				if (m_hover != null)
					m_hover.dispose();
				m_hover = new JWindow(owner);
			}
			m_hover.getContentPane().removeAll();
			m_hover.getContentPane().add(notif.render(NotificationsUtil.RenderContext.HOVER));
			m_hover.pack();
			if (owner != null && owner.isShowing()) {
				Point p = owner.getLocationOnScreen();
				m_hover.setLocation(p.x + owner.getWidth() - m_hover.getWidth() - 16,
						p.y + owner.getHeight() - m_hover.getHeight() - 40);
			}
			m_hover.setVisible(true);
			if (m_hoverTimer != null)
				m_hoverTimer.stop();
			// the popup lent the notification's panel: the list takes it back
			m_hoverTimer = new Timer(HOVER_DELAY_MS, e -> { m_hover.setVisible(false); updateGUI(); });
			m_hoverTimer.setRepeats(false);
			m_hoverTimer.start();
		};
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}
}
