/*
 * Holds the render-context and message-category enums, plus a factory method that creates a
 * progress notification in the current app state or falls back to a logging-only one.
 */
package notifications;

import app.appstate.RvAppState;

import rv3D.NotNull;

public class NotificationsUtil {

	// ENUM: Specifies Whether a Panel is Rendered in the List or in the Notification Popup
	public static enum RenderContext {
		HOVER, LIST;

		/**
		 * Enum constants are single shared instances, so setWidth changes the width for every user
		 * of HOVER or LIST; the default is 300.
		 */
		private int m_width = 300;

		public void setWidth(int popupWidth) { m_width = popupWidth; }
		public int  getWidth()               { return m_width;       }
	}

	public static enum MessType {
		ERROR("\ud83d\udeab Error(s)"),
		WARN("\u26a0 Warning(s)"),
		INFO("\u2139 Info(s)"),
		DEBUG("Debug(s)");

		/**
		 * The key is a display label and also the category under which messages are stored and
		 * counted.
		 */
		private String m_sKey;

		private MessType(@NotNull String sKey) {
			m_sKey = sKey;
		}

		public String getKey() {
			return m_sKey;
		}
	}

	@NotNull
	public static IRvNotifProgress createAndAddNotification(@NotNull String sTitle) {
		return createAndAddNotification(sTitle, "", 0);
	}

	@NotNull
	public static IRvNotifProgress createAndAddNotification(@NotNull String sTitle, String sLabel, float fProgress) {
		RvAppState as = RvAppState.getCurrent();
		// With no app state or no notification manager, a new NullNotification is returned
		// instead.
		if (as == null) return new NullNotification();
		RvNotificationsManager notifMan = RvAppState.getCurrent().getNotificationManager();

		if (notifMan == null) return new NullNotification();

		IRvNotifProgress notif = (IRvNotifProgress) notifMan.createAndAddNotification(sLabel, fProgress);
		if (sTitle != null) notif.setTitle(sTitle);
		return notif;
	}
}
