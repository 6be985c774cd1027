/*
 * Holds a volume taking part in a demolition campaign, together with its DEMO_STATUS; a null
 * status becomes NONE. setStatus marks the container dirty only on a real change. getStatus(int)
 * reads the status of the same region in another campaign through the manager. The status name is
 * serialized under the DEMO key.
 */
package demolition;

import algo.IRvRegion;
import algo.IRvVolume;
import demolition.RvDemoManager.DEMO_STATUS;
import io.project.IRvProject;
import lorranix.RegionContainer;
import lorranix.RvVolListManager;

/**
 * A region taking part in a demolition campaign, with its demolition status.
 */
public class DemoContainer extends RvVolListManager.VolumeContainer {

	public static final String META_KEY = "DEMO";

	private DEMO_STATUS m_status;

	public DemoContainer(IRvVolume volume, IRvProject project, DEMO_STATUS status) {
		super(volume, project);
		m_status = status == null ? DEMO_STATUS.NONE : status;
	}

	public DEMO_STATUS getStatus() {
		return m_status;
	}

	/** Status of this region in the campaign of this index (NONE when it does not take part). */
	public DEMO_STATUS getStatus(int iCampaign) {
		RvDemoCampaign camp = RvDemoManager.getInstance().getCampaign(iCampaign);
		// The region is matched by identity in the campaign's containers. An unknown campaign
		// index or an unmatched region gives NONE.
		DemoContainer cont = camp != null ? camp.findContainer(getRegion()) : null;
		return cont != null ? cont.getStatus() : DEMO_STATUS.NONE;
	}

	public void setStatus(DEMO_STATUS status) {
		if (status != m_status) {
			m_status = status;
			setDirty(true);
		}
	}

	@Override
	public boolean isParticipating() {
		return m_status != DEMO_STATUS.NONE;
	}

	@Override
	public RegionContainer clone(IRvRegion region) {
		// The region must be an IRvVolume, or the cast throws ClassCastException.
		DemoContainer c = new DemoContainer((IRvVolume) region, getRelatedProject(), m_status);
		c.setDirty(isDirty());
		return c;
	}

	@Override
	protected String serialize(boolean bAdd) {
		return bAdd ? m_status.name() : "";
	}

	@Override
	protected String getMetaKey() {
		return META_KEY;
	}

	@Override
	public Object getState(String methodAndArg) {
		return "status".equalsIgnoreCase(methodAndArg) ? m_status : null;
	}
}
