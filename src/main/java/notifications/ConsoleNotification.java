/*
 * A progress notification that writes to the logger and standard output instead of rendering a
 * component. Titles and text go to the logger. Messages are kept only when history is requested,
 * and in that case hover prints the collected report. The start time set at construction drives
 * the elapsed time.
 */
package notifications;

import java.awt.Component;
import java.util.List;

import javax.swing.AbstractButton;

import rv3D.Nullable;

import util.logging.Rvlog;
import util.orga.RvMessageManager;

public class ConsoleNotification implements IRvNotifProgress {

	/**
	 * Null when history is off, so addMessage drops messages and hasMessages reports false; clear
	 * also resets it to null.
	 */
	protected @Nullable RvMessageManager m_messages;

	protected long m_iStartTime;

	// CONSTRUCTOR

	public ConsoleNotification() {
		this(false, null, null);
	}

	public ConsoleNotification(boolean bHistory) {
		this(bHistory, null, null);
	}

	public ConsoleNotification(boolean bHistory, @Nullable String sTitle) {
		this(bHistory, sTitle, null);
	}

	public ConsoleNotification(boolean bHistory, @Nullable String sTitle, @Nullable String sText) {
		if (bHistory) {
			m_messages = new RvMessageManager();
		}
		if (sTitle != null) {
			Rvlog.logger.info(sTitle);
		}
		if (sText != null) {
			Rvlog.logger.info(sText);
		}
	// setStartTime is final, so a subclass cannot change what runs here during construction.
	setStartTime();
	}

	@Override
	public void setText(@Nullable String sText) {
		Rvlog.logger.info(sText);
	}

	@Override
	public void addMessage(String sKey, String sText) {
		if (m_messages != null) {
			m_messages.logMessage(sKey, sText);
		}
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
		return "";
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
		if (hasMessages()) System.out.print("Detailed Report:\n" +
				getMessages().getAllMessagesAsString());
	}

	@Override
	public void clear() {
		m_messages = null;
	}

	@Override
	public void setPercent(Float percent) {
		// Negative values, such as the -1 sent by finish, print nothing; %.0f rounds, so 42.6
		// prints Task progress: 43% with no newline.
		if (percent >= 0) System.out.print(String.format("Task progress: %.0f%%", percent));
	}

  // Quick Messages

	@Override
	public @Nullable RvMessageManager getMessages() {
		return m_messages;
	}

	// ELAPSED TIME

	@Override
	public final void setStartTime() {
		m_iStartTime = System.currentTimeMillis();
	}

	@Override
	public long getStartTime() {
		return m_iStartTime;
	}

	@Override
	public long getTimeElapsed() {
		// Wall-clock milliseconds since the last setStartTime call.
		return System.currentTimeMillis() - m_iStartTime;
	}
}
