package app.site;

import util.RvTranslation;

/** A progress counted in steps, with the description of the current step. */
public interface IRvProgress
{
	void setNumSteps(int numSteps);

	/** Goes one step further; returns false when the work was cancelled. */
	boolean step(RvTranslation trDesc);

	float fraction();
}
