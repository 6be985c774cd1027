package demolition;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import algo.IRvRegion;
import algo.IRvVolume;
import app.deitem.RvDEItem;
import app.project.RvProject;
import app.project.RvProjectManager;
import demolition.RvDemoManager.DEMO_STATUS;
import demolition.RvDemoManager.OctreeProjectionType;
import io.project.IRvProject;
import lorranix.RegionContainer;
import lorranix.RvVolListManager.CONTAINER_OP;
import preferences.Translation;

/**
 * A demolition campaign: a name, a date, a stage, the status given to the regions added to it,
 * the projection used to show it, and its region containers ({@link DemoContainer}s).
 * <p>
 * Binary form (see {@link #writeBinary}): name, date, stage, status, projection type, then the
 * containers: region reference and status. A region is referred to by its index in the region
 * list written with the campaigns, or, when there is none (linked file), by its item id in the
 * main project.
 */
public class RvDemoCampaign {

	public enum DEMO_CAMP_STAGE {
		DESIGN("DemoCampaignDialog.stageDesign"),
		COMPILED("DemoCampaignDialog.stageCompiled"),
		VALIDATED("DemoCampaignDialog.stageValidated");

		private final String m_sKey;

		DEMO_CAMP_STAGE(String sKey) {
			m_sKey = sKey;
		}

		public String title() {
			return Translation.getString(m_sKey);
		}
	}

	private String m_sName;
	private Date m_date;
	private DEMO_CAMP_STAGE m_stage = DEMO_CAMP_STAGE.DESIGN;
	private DEMO_STATUS m_status = DEMO_STATUS.SIMULATED;
	private OctreeProjectionType m_projType = OctreeProjectionType.DEMO_PATCH;
	private final List<RegionContainer> m_containers = new ArrayList<>();

	public RvDemoCampaign(String sName) {
		m_sName = sName == null ? "" : sName;
		m_date = new Date();
	}

	/** Copy: same settings and a copy of each container, under a new date. */
	public RvDemoCampaign(RvDemoCampaign src) {
		this(src.m_sName);
		m_stage = src.m_stage;
		m_status = src.m_status;
		m_projType = src.m_projType;
		for (RegionContainer cont : src.m_containers)
			m_containers.add(cont.clone(cont.getRegion()));
	}

	/** Reads a campaign written by {@link #writeBinary}. */
	public RvDemoCampaign(DataInputStream in, List<RvDEItem> listItems) throws IOException {
		m_sName = in.readUTF();
		m_date = new Date(in.readLong());
		m_stage = DEMO_CAMP_STAGE.values()[in.readByte()];
		m_status = DEMO_STATUS.values()[in.readByte()];
		m_projType = OctreeProjectionType.values()[in.readByte()];
		int n = in.readInt();
		RvProject projMain = listItems == null ? RvProjectManager.getCurrent().getMainProject(RvProject.class) : null;
		for (int i = 0; i < n; i++) {
			long ref = in.readLong();
			DEMO_STATUS status = DEMO_STATUS.values()[in.readByte()];
			RvDEItem item = listItems != null ? listItems.get((int) ref) : projMain.getDE().getItem((int) ref);
			if (item instanceof IRvVolume)
				m_containers.add(new DemoContainer((IRvVolume) item, item.getRelatedProject(), status));
		}
	}

	public void writeBinary(DataOutputStream out, List<IRvRegion> listItems) throws IOException {
		out.writeUTF(m_sName);
		out.writeLong(m_date.getTime());
		out.writeByte(m_stage.ordinal());
		out.writeByte(m_status.ordinal());
		out.writeByte(m_projType.ordinal());
		List<DemoContainer> conts = new ArrayList<>();
		for (RegionContainer c : m_containers)
			if (c instanceof DemoContainer && c.getItem() != null)
				conts.add((DemoContainer) c);
		out.writeInt(conts.size());
		for (DemoContainer c : conts) {
			out.writeLong(listItems != null ? listItems.indexOf(c.getRegion()) : c.getItem().id());
			out.writeByte(c.getStatus().ordinal());
		}
	}

	public String getName() {
		return m_sName;
	}

	public void setName(String sName) {
		m_sName = sName;
	}

	public Date getDate() {
		return m_date;
	}

	public DEMO_CAMP_STAGE getStage() {
		return m_stage;
	}

	public void setStage(DEMO_CAMP_STAGE stage) {
		m_stage = stage;
	}

	/** Status given to the regions added to this campaign. */
	public DEMO_STATUS getStatus() {
		return m_status;
	}

	public void setStatus(DEMO_STATUS status) {
		m_status = status;
	}

	public OctreeProjectionType getProjType() {
		return m_projType;
	}

	public void setProjType(OctreeProjectionType projType) {
		m_projType = projType;
	}

	public List<RegionContainer> getContainers() {
		return m_containers;
	}

	/** The containers whose status is not NONE. */
	public List<RegionContainer> getParticipants() {
		List<RegionContainer> list = new ArrayList<>();
		for (RegionContainer c : m_containers)
			if (c.isParticipating())
				list.add(c);
		return list;
	}

	public DemoContainer findContainer(IRvRegion region) {
		for (RegionContainer c : m_containers)
			if (c.getRegion() == region && c instanceof DemoContainer)
				return (DemoContainer) c;
		return null;
	}

	/**
	 * Gives the region this status in the campaign, adding its container when needed. The campaign
	 * goes back to the design stage and the manager's listeners are told; for the active campaign
	 * the views are updated too.
	 * @return false when the region cannot take part (it is not a volume)
	 */
	public boolean setGlobalStatus(IRvRegion region, IRvProject project, DEMO_STATUS status, boolean bFire) {
		DemoContainer cont = findContainer(region);
		CONTAINER_OP op = CONTAINER_OP.MODIFY;
		if (cont == null) {
			if (!(region instanceof IRvVolume))
				return false;
			cont = new DemoContainer((IRvVolume) region, project, status);
			m_containers.add(cont);
			op = CONTAINER_OP.ADD;
		} else {
			cont.setStatus(status);
		}
		m_stage = DEMO_CAMP_STAGE.DESIGN;
		RvDemoManager man = RvDemoManager.getInstance();
		if (bFire && this == man.getActiveCampaign()) {
			// the active campaign's containers are the manager's list: its listeners are told
			// and the stations the region touches are demolished again
			man.updateList(cont, op);
		} else if (bFire) {
			List<RegionContainer> list = new ArrayList<>();
			list.add(cont);
			man.fireEventVolumesOp(list, op);
		}
		return true;
	}

	@Override
	public String toString() {
		return m_sName;
	}
}
