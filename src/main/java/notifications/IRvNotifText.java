package notifications;

/**
 * A notification that shows a title and a text report; IRvNotifProgress adds a progress bar and
 * timing to it.
 */
public interface IRvNotifText extends IRvNotification {
}
