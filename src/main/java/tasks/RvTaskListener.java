package tasks;

import java.util.EventListener;

/**
 * Listener of the life of an {@link RvTask}.
 */
public interface RvTaskListener extends EventListener {

	void progressModified(RvTaskEvent e);

	void statusModified(RvTaskEvent e);

	void innerDataModified(RvTaskEvent e);

	void taskCompleted(RvTaskEvent e);

	void taskCancelled(RvTaskEvent e);

	void taskPaused(RvTaskEvent e);

	void taskResumed(RvTaskEvent e);
}
