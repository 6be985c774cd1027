/*
 * A notification that stores nothing and only forwards titles, text and messages to the logger; it
 * is the fallback when no notification manager exists. Because getMessages returns null,
 * createMessageReport gives null and showMessageReport sets the text Task Completed, which is then
 * logged.
 */
package notifications;

import java.awt.Component;
import java.util.List;

import javax.swing.AbstractButton;

import rv3D.Nullable;

import util.logging.Rvlog;
import util.orga.RvMessageManager;

public class NullNotification implements IRvNotifProgress {

	/**
	 * A shared instance that holds no state.
	 */
	public static final NullNotification NULL = new NullNotification();

	@Override
	public void setText(@Nullable String sText) {
		Rvlog.logger.info(sText);
	}

	@Override
	public void addMessage(String sCategory, String sText) {
		// The category is ignored, and every message is logged at info level.
		Rvlog.logger.info(sText);
	}

	@Override
	public void addError(String sText) {
		Rvlog.logger.error(sText);
	}

	@Override
	public void addWarning(String sText) {
		Rvlog.logger.warn(sText);
	}

	@Override
	public void addInfo(String sText) {
		Rvlog.logger.info(sText);
	}

	@Override
	public void addDebug(String sText) {
		// Logged in every environment, unlike the interface default, which also stores the message
		// in development.
		Rvlog.logger.debug(sText);
	}

	@Override
	public void setId(int id) {	}

	@Override
	public int getId() {
		return 0;
	}

	@Override
	public INotificationFactory getType() {
		return null;
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public void setTitle(String sTitle) {
		Rvlog.logger.info(sTitle);
	}

	@Override
	public List<String> getTags() {
		return null;
	}

	@Override
	public void addTag(String tag) {
	}

	@Override
	public void addTags(String[] tags) {
	}

	@Override
	public void removeTag(String tag) {
	}

	@Override
	public void removeTags(String[] tags) {
	}

	@Override
	public Component render(NotificationsUtil.RenderContext context) {
		return null;
	}

	@Override
	public void notifyUpdate() {
	}

	@Override
	public AbstractButton getExitButton() {
		return null;
	}

	@Override
	public void hover() {
	}

	@Override
	public void setPercent(Float percent) {
	}

	@Override
	public RvMessageManager getMessages() {
		return null;
	}

	@Override
	public void clear() {
	}

	@Override
	public void setStartTime() {
	}

	@Override
	public long getStartTime() {
		return 0;
	}

	@Override
	public long getTimeElapsed() {
		// Start and elapsed times are zero, so the elapsed-time string is built from 0.
		return 0;
	}
}
