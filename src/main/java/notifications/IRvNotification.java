/*
 * Defines a notification with a title, text, tags, a rendered component and a store of messages
 * sorted into categories. finish turns the stored messages into text through showMessageReport and
 * createMessageReport, then optionally hovers. addError, addWarning and addInfo both store and log
 * each message.
 */
package notifications;

import java.awt.Component;
import java.util.List;

import javax.swing.AbstractButton;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvDebug;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvMessageManager;

import notifications.NotificationsUtil.MessType;
import notifications.NotificationsUtil.RenderContext;

public interface IRvNotification {

	void setId(int id);
	int getId();
	INotificationFactory getType();
	String getTitle();
	void setTitle(String title);
	void setText(String text);
	List<String> getTags();
	void addTag(String tag);
	void addTags(String[] tags);
	void removeTag(String tag);
	void removeTags(String[] tags);
	Component render(RenderContext context);
	void notifyUpdate();
	AbstractButton getExitButton();
	void hover();

	default void popup() { hover(); }
	default void fail(@Nullable String sErrorFinal) {
		setTitle(sErrorFinal);
		finish();
	}
	default void finish(boolean bHover) {
		showMessageReport();
		if (bHover) hover();
	}
	default void finish() { finish(true); }

	default void showMessageReport() {
		// collect report
		String s = createMessageReport();
		// A null or empty report, as when no message manager exists, is replaced by Task
		// Completed.
		if (RvUtil.isNullOrEmpty(s)) s= "Task Completed";
		setText(s);
	}

	// MESSAGES:

	RvMessageManager getMessages();

	@Nullable
	default String createMessageReport() {
		if (getMessages() == null) return null;
		StringBuilder s   = new StringBuilder();
			// A lone message is shown as it is. Otherwise per-category counts follow: 2 errors and
			// 1 info give 2 <error key>, 1 <info key>, with a trailing comma and space. Debug
			// messages are not counted.
			String   sSingle = getSingleMessage();
			if (sSingle != null) {
				return sSingle;
			}

		addMessageCount (s, MessType.ERROR.getKey());
		addMessageCount (s, MessType.WARN .getKey());
		addMessageCount (s, MessType.INFO .getKey());
		return s.toString();
	}

	@Nullable default String getSingleMessage() {
		String sMess = null;
		MessType[] vTypes = {MessType.ERROR, MessType.WARN, MessType.INFO};
		boolean bFound = false;

		for (MessType type : vTypes) {
			// This assumes the manager returns a non-null list for each key, whereas
			// addMessageCount treats null as zero.
			List<String> vMess = getMessages().getMessages(type.getKey());
			if (!vMess.isEmpty()) {
				// Returns null as soon as a second message appears, in the same category or
				// another; a single warning gives WARN: followed by its text.
				if (vMess.size() > 1 || bFound) return null;	// too many messages
				bFound = true;
				sMess = type.name() + ": " + vMess.get(0);
			}
		}
		return sMess;
	}

	@NotNull default void addMessageCount(@NotNull StringBuilder s, String sKey) {
		List<String> ms = getMessages().getMessages(sKey);
		int num = ms == null ? 0 : ms.size();
		if (num == 0) return;
		s.append(String.format("%d %s, ", num, sKey));
	}

	// MESSAGES:
	void addMessage(String key, String text);
	default void addError  (String sText) {addMessage(MessType.ERROR.getKey(), sText); Rvlog.logger.error(sText);}
	default void addWarning(String sText) {addMessage(MessType.WARN .getKey(), sText); Rvlog.logger.warn (sText);}
	default void addInfo   (String sText) {addMessage(MessType.INFO .getKey(), sText); Rvlog.logger.info (sText);}
	
	default void addDebug(String sText) {
		// Debug messages are stored only in the development environment but are always logged.
		if (RvDebug.isDevelopmentEnvironment()) 
			addMessage(MessType.DEBUG.getKey(), sText);
		Rvlog.logger.debug(sText);
	}

	default List<String> getMessages(String sKey) {return getMessages().getMessages(sKey);}
	default List<String> getErrors  () {return getMessages(MessType.ERROR.getKey());}
	default List<String> getWarnings() {return getMessages(MessType.WARN.getKey());}
	default List<String> getInfos   () {return getMessages(MessType.INFO.getKey());}
	default List<String> getDebugs  () {return getMessages(MessType.DEBUG.getKey());}

	default boolean hasMessages() {
		// True whenever a manager exists, even if it holds no messages.
		if(getMessages() != null)
			return true;
		else return false;
		}
	default boolean hasMessages(String sKey) {
		return getMessages() == null ? false : getMessages().hasMessages(sKey);
	}
	default boolean hasErrors  () {return hasMessages(MessType.ERROR.getKey());}
	default boolean hasWarnings() {return hasMessages(MessType.WARN.getKey());}
	default boolean	hasInfos   () {return hasMessages(MessType.INFO.getKey());}
	default boolean hasDebugs  () {return hasMessages(MessType.DEBUG.getKey());}
}
