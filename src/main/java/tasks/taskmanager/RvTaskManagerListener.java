/*
 * Event listener whose fireEvent method receives a task manager event.
 */
package tasks.taskmanager;

import java.util.EventListener;

public interface RvTaskManagerListener extends EventListener {

	void fireEvent(RvTaskManagerEvent e);
}
