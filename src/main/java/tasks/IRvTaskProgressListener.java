package tasks;

/**
 * Receives the progress of a task (the splash screen during start-up, for instance).
 */
public interface IRvTaskProgressListener {

	/** Text of the step being run. */
	void setStepText(String text);

	/** Progress of the task, from 0 to 1. */
	void setProgres0to1(double progress);

	/** The task is over. */
	void end();
}
