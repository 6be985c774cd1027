/*
 * Builds notifications from arguments and tells whether it accepts given arguments.
 */
package notifications;

public interface INotificationFactory {
	public IRvNotification create(RvNotificationsManager dataManager, Object... args);
	public boolean accept(Object... o);
}
