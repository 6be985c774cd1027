package clash;

import algo.IRvRegion;
import io.project.IRvProject;
import lorranix.RegionContainer;

/**
 * A volume taking part in the clash detection with the point cloud: the points closer to it than
 * its threshold are clashes. Without a threshold of its own, the manager's one applies.
 */
public class ClashContainer extends RegionContainer {

	private float m_fThreshold = -1f;
	private boolean m_bParticipating = true;

	public ClashContainer(IRvRegion region, IRvProject project) {
		super(region, project);
	}

	public ClashContainer(IRvRegion region, IRvProject project, float fThreshold) {
		this(region, project);
		m_fThreshold = fThreshold;
	}

	/** The distance under which points clash, the manager's when none was given. */
	public float getThreshold() {
		return m_fThreshold >= 0 ? m_fThreshold : RvClashManager.getInstance().getThreshold();
	}

	@Override
	public boolean isParticipating() {
		return m_bParticipating;
	}

	public void setParticipating(boolean b) {
		if (b != m_bParticipating) {
			m_bParticipating = b;
			setDirty(true);
		}
	}

	@Override
	public RegionContainer clone(IRvRegion region) {
		ClashContainer c = new ClashContainer(region, getRelatedProject(), m_fThreshold);
		c.m_bParticipating = m_bParticipating;
		return c;
	}

	@Override
	protected boolean copyFrom(RegionContainer src) {
		if (!super.copyFrom(src))
			return false;
		if (src instanceof ClashContainer) {
			m_fThreshold = ((ClashContainer) src).m_fThreshold;
			m_bParticipating = ((ClashContainer) src).m_bParticipating;
		}
		return true;
	}

	@Override
	protected String serialize(boolean bAdd) {
		return bAdd ? String.valueOf(m_fThreshold) : "";
	}

	@Override
	protected String getMetaKey() {
		return RvClashManager.getInstance().getMetaKey();
	}

	@Override
	public Object getState(String methodAndArg) {
		return "threshold".equalsIgnoreCase(methodAndArg) ? getThreshold() : null;
	}
}
