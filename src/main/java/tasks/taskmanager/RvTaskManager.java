package tasks.taskmanager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * Runs a list of milestones (jobs) one after the other in a background thread and tells its
 * listeners after each one: "EVENT TYPE" 0, "EVENT STATUS" 1 while running and 3 once all are
 * processed, "MILESTONE INDEX" the index of the milestone just done, "GLOBAL PROGRESS" the done
 * fraction.
 */
public class RvTaskManager {

	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_FINISHED = 3;

	private final List<Runnable> m_milestones;
	private final List<RvTaskManagerListener> m_listeners = new CopyOnWriteArrayList<>();
	private volatile boolean m_cancelled = false;
	private Thread m_thread;

	public RvTaskManager(List<Runnable> milestones) {
		m_milestones = new ArrayList<>(milestones);
	}

	public void addListener(RvTaskManagerListener listener) {
		m_listeners.add(listener);
	}

	public synchronized void start() {
		m_thread = new Thread(this::runAll, "RvTaskManager");
		m_thread.setDaemon(true);
		m_thread.start();
	}

	private void runAll() {
		int n = m_milestones.size();
		for (int i = 0; i < n && !m_cancelled; i++) {
			try {
				m_milestones.get(i).run();
			} catch (RuntimeException e) {
				Rvlog.logger.error("Task manager milestone " + i + " failed", e);
			}
			fire(STATUS_RUNNING, i, (i + 1) / (double) n);
		}
		fire(STATUS_FINISHED, n - 1, 1.0);
	}

	private void fire(int status, int milestone, double progress) {
		RvConfigurationManager data = new RvConfigurationManager();
		data.setConfigurationItem("TASK MANAGER", this);
		data.setConfigurationItem("EVENT TYPE", 0);
		data.setConfigurationItem("EVENT STATUS", status);
		data.setConfigurationItem("MILESTONE INDEX", milestone);
		data.setConfigurationItem("GLOBAL PROGRESS", progress);
		RvTaskManagerEvent e = new RvTaskManagerEvent(data);
		for (RvTaskManagerListener l : m_listeners)
			l.fireEvent(e);
	}

	/** Stops after the running milestone and forgets the listeners. */
	public void deallocate() {
		m_cancelled = true;
		m_listeners.clear();
	}
}
