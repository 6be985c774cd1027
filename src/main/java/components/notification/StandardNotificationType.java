/*
 * Enumerates the notification kinds; each constant is a factory that builds and configures one
 * notification class from a loosely typed argument array. Each create first calls accept to check
 * the count and runtime types of the arguments, then casts them by position and passes them to
 * setters. When the check fails, it logs one shared error message and returns null, so callers
 * must handle a null result.
 */
package components.notification;

import java.awt.event.ActionListener;

import notifications.INotificationFactory;
import notifications.RvNotificationsManager;

import util.logging.Rvlog;

/** The catalogue of the different existing notification classes */
public enum StandardNotificationType implements INotificationFactory {

	/** Standard progressbar notification description */
	PROGRESSBAR {
		@Override
		public ProgressBarNotification create(RvNotificationsManager manager, Object... rest) {
			if (accept(rest)) {
				ProgressBarNotification myNewNotif = new ProgressBarNotification(manager);
				myNewNotif.setText((String) rest[0]);
				myNewNotif.setPercent(((Number) rest[1]).floatValue());
				return myNewNotif;
			}
			Rvlog.logger.error(BAD_PARAMETERS_SET_IN_THE_NOTIFICATION_CREATE_FUNCTION);
			return null;
		}

		@Override
		public boolean accept(Object... rest) {
			// Exactly two arguments are required; extra or missing ones are rejected.
			if (rest.length == 2 && rest[0] instanceof String && rest[1] instanceof Number) {
				return true;
			}
			return false;
		}
	},

	/** standard message notification description */
	MESSAGE {
		@Override
		public Message create(RvNotificationsManager manager, Object... rest) {
			if (accept(rest)) {
				Message myNewNotif = new Message(manager);
				myNewNotif.setText((String) rest[0]);
				return myNewNotif;
			}
			Rvlog.logger.error(BAD_PARAMETERS_SET_IN_THE_NOTIFICATION_CREATE_FUNCTION);
			return null;
		}

		@Override
		public boolean accept(Object... rest) {
			if (rest.length == 1 && rest[0] instanceof String) {
				return true;
			}
			return false;
		}
	},

	/** message with action notification description */
	MESSAGEWITHACTION {
		@Override
		public MessageWithAction create(RvNotificationsManager manager, Object... rest) {
			if (accept(rest)) {
				MessageWithAction myNewNotif = new MessageWithAction(manager);
				myNewNotif.setText((String) rest[0]);
				myNewNotif.setAction((ActionListener) rest[1]);
				return myNewNotif;
			}
			Rvlog.logger.error(BAD_PARAMETERS_SET_IN_THE_NOTIFICATION_CREATE_FUNCTION);
			return null;
		}

		@Override
		public boolean accept(Object... rest) {
			if (rest.length == 2 && rest[0] instanceof String && rest[1] instanceof ActionListener) {
				return true;
			}
			return false;
		}
	},

	/** Notification d'abonnement d'une publication de groupe */
	SUBSCRIPTIONNOTIFICATION {
		@Override
		public SubscriptionNotification create(RvNotificationsManager manager, Object... rest) {
			if (accept(rest)) {
				SubscriptionNotification myNewNotif = new SubscriptionNotification(manager);
				myNewNotif.setTitle((String) rest[0]);
				myNewNotif.setGroupName((String) rest[1]);
				myNewNotif.setOriginUser((String) rest[2]);
				myNewNotif.setActionValidate((ActionListener) rest[3]);
				myNewNotif.setActionIgnore((ActionListener) rest[4]);
				myNewNotif.setComment((String) rest[5]);
				return myNewNotif;
			}
			Rvlog.logger.error(BAD_PARAMETERS_SET_IN_THE_NOTIFICATION_CREATE_FUNCTION);
			return null;
		}

		@Override
		public boolean accept(Object... rest) {
			// Requires exactly seven arguments, with the seventh an ActionListener.
			if (rest.length == 7 && rest[0] instanceof String && rest[1] instanceof String && rest[2] instanceof String
					&& rest[3] instanceof ActionListener && rest[4] instanceof ActionListener && rest[5] instanceof String
					&& rest[6] instanceof ActionListener) {
				return true;
			}
			return false;
		}
	};

	private final static String	BAD_PARAMETERS_SET_IN_THE_NOTIFICATION_CREATE_FUNCTION	= "Bad parameters set in the notification create function";
}
