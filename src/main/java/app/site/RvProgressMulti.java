package app.site;

import java.util.function.BiConsumer;
import rv3D.Nullable;
import util.RvTranslation;

/**
 * A progress in steps that may hold a progress of its own current step (a sub-progress), and so
 * on: the fraction done counts the done steps plus the fraction of the current sub-progress. A
 * callback is told each change (fraction from 0 to 1, description of the step).
 */
public class RvProgressMulti implements IRvProgress
{
	private final @Nullable RvProgressMulti m_parent;
	private int m_numSteps;
	private int m_done = 0;
	private @Nullable RvProgressMulti m_sub;
	private @Nullable RvTranslation m_caption;
	private @Nullable BiConsumer<Float, RvTranslation> m_callback;

	public RvProgressMulti(@Nullable RvProgressMulti parent, int numSteps)
	{
		m_parent = parent;
		m_numSteps = Math.max(1, numSteps);
	}

	@Override
	public void setNumSteps(int numSteps)
	{
		m_numSteps = Math.max(1, numSteps);
		m_done = Math.min(m_done, m_numSteps);
		changed(null);
	}

	/** Starts again with this number of steps, without a sub-progress. */
	public void refreshSubProgs(int numSteps)
	{
		m_sub = null;
		m_done = 0;
		setNumSteps(numSteps);
	}

	public void setCaption(@Nullable RvTranslation caption)
	{
		m_caption = caption;
		changed(caption);
	}

	public @Nullable RvTranslation getCaption() { return m_caption; }

	public void setCallback(@Nullable BiConsumer<Float, RvTranslation> callback) { m_callback = callback; }

	/** The progress of the current step, made the first time. */
	public RvProgressMulti getSubProg()
	{
		if (m_sub == null) m_sub = new RvProgressMulti(this, 1);
		return m_sub;
	}

	/** The deepest sub-progress under way (this one if it has none). */
	public RvProgressMulti getProgLeaf() { return (m_sub == null) ? this : m_sub.getProgLeaf(); }

	@Override
	public boolean step(@Nullable RvTranslation trDesc)
	{
		m_sub = null;
		if (m_done < m_numSteps) m_done++;
		changed(trDesc);
		return true;
	}

	@Override
	public float fraction()
	{
		float sub = (m_sub == null) ? 0 : m_sub.fraction();
		return Math.min(1f, (m_done + sub) / m_numSteps);
	}

	private void changed(@Nullable RvTranslation desc)
	{
		if (m_callback != null) m_callback.accept(fraction(), desc);
		if (m_parent != null) m_parent.changed(desc);
	}
}
