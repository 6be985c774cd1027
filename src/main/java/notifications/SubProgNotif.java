package notifications;

import java.awt.Component;
import java.util.List;
import java.util.function.BiConsumer;

import javax.swing.AbstractButton;

import rv3D.NotNull;

import util.orga.RvMessageManager;

/**
 * Progress notification for one step of a longer task. Percent and text go to the given callback
 * (which usually maps them into the parent's range); messages, title and everything else are the
 * parent's.
 */
public class SubProgNotif implements IRvNotifProgress {

	private final IRvNotifProgress m_parent;
	private final BiConsumer<Float, String> m_cbProgress;
	private long m_iStartTime;

	public SubProgNotif(@NotNull IRvNotifProgress parent, @NotNull BiConsumer<Float, String> cbProgress) {
		m_parent = parent;
		m_cbProgress = cbProgress;
		setStartTime();
	}

	@Override
	public void setPercent(@NotNull Float progress01) {
		m_cbProgress.accept(progress01, null);
	}

	@Override
	public void setText(String text) {
		m_cbProgress.accept(null, text);
	}

	/**
	 * The end of a step is not the end of the parent task: only the step's report is kept.
	 */
	@Override
	public void finish() {
		addInfo(getTimeElapsedString());
	}

	@Override
	public void clear() {
		m_parent.clear();
	}

	@Override
	public void setStartTime() {
		m_iStartTime = System.currentTimeMillis();
	}

	@Override
	public long getStartTime() {
		return m_iStartTime;
	}

	@Override
	public long getTimeElapsed() {
		return System.currentTimeMillis() - m_iStartTime;
	}

	@Override
	public void setId(int id) {
		m_parent.setId(id);
	}

	@Override
	public int getId() {
		return m_parent.getId();
	}

	@Override
	public INotificationFactory getType() {
		return m_parent.getType();
	}

	@Override
	public String getTitle() {
		return m_parent.getTitle();
	}

	@Override
	public void setTitle(String title) {
		m_parent.setTitle(title);
	}

	@Override
	public List<String> getTags() {
		return m_parent.getTags();
	}

	@Override
	public void addTag(String tag) {
		m_parent.addTag(tag);
	}

	@Override
	public void addTags(String[] tags) {
		m_parent.addTags(tags);
	}

	@Override
	public void removeTag(String tag) {
		m_parent.removeTag(tag);
	}

	@Override
	public void removeTags(String[] tags) {
		m_parent.removeTags(tags);
	}

	@Override
	public Component render(NotificationsUtil.RenderContext context) {
		return m_parent.render(context);
	}

	@Override
	public void notifyUpdate() {
		m_parent.notifyUpdate();
	}

	@Override
	public AbstractButton getExitButton() {
		return m_parent.getExitButton();
	}

	@Override
	public void hover() {
		m_parent.hover();
	}

	@Override
	public RvMessageManager getMessages() {
		return m_parent.getMessages();
	}

	@Override
	public void addMessage(String key, String text) {
		m_parent.addMessage(key, text);
	}
}
