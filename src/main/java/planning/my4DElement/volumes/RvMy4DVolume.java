package planning.my4DElement.volumes;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;

import io.CountingDataInputStream;
import io.CountingDataOutputStream;

import java.awt.Color;
import java.nio.file.Path;
import java.util.ArrayList;

import planning.RvMy4DPlanning;
import planning.my4DElement.tasks.RvMy4DActivityNode;

import rv3D.Reflect;

import util.logging.Rvlog;
import util.orga.RvMethodHandler;

/**
 * A volume of the 4D planning: an item of the project (under the "VOLUMES MY4D" group) linked to
 * the activities that work in it. The links are kept on the item too, as the '#'-separated
 * activity ids of its LINKED_ACTIVITIES metadata, so they come back with the project. An item
 * whose activities overlap in time (co-activity) is shown in red.
 */
public class RvMy4DVolume {
	public static final String LINKED_ACTIVITIES = "LINKED_ACTIVITIES";
	private static final Color COACTIVITY_COLOR = new Color(255, 0, 0);

	private final RvMy4DPlanning m_my4DPlanning;
	private RvDEItem m_item = null;
	private Color m_itemColor = null;
	private boolean m_bCoactivity = false;
	private final ArrayList<RvMy4DActivityNode> m_activities = new ArrayList<RvMy4DActivityNode>();
	/** Ids of the linked activities read from the item or a file, until the planning resolves them. */
	private ArrayList<String> m_activityIdList_tmp = new ArrayList<String>();

	public RvMy4DVolume(RvMy4DPlanning planning) {
		m_my4DPlanning = planning;
	}

	public RvMy4DVolume(RvMy4DPlanning planning, RvDEItem item) {
		m_my4DPlanning = planning;
		m_item = item;
	}

	public RvMy4DPlanning getMy4DPlanning() {
		return m_my4DPlanning;
	}

	public RvDEItem getItem() {
		return m_item;
	}

	@Reflect
	public String getName() {
		return m_item != null ? m_item.getName() : "";
	}

	@Reflect
	public int getNbActivities() {
		return m_activities.size();
	}

	@Reflect
	public boolean isCoactivity() {
		return m_bCoactivity;
	}

	public ArrayList<RvMy4DActivityNode> getActivityList() {
		return m_activities;
	}

	public void setItemColor(Color color) {
		m_itemColor = color;
	}

	public ArrayList<String> getActivityIdList_tmp() {
		return m_activityIdList_tmp;
	}

	public void setActivityIdList_tmp(ArrayList<String> ids) {
		m_activityIdList_tmp = ids != null ? ids : new ArrayList<String>();
	}

	/** The ids of the activities linked now, in a new list. */
	public ArrayList<String> getActivityIdList_copy() {
		ArrayList<String> ids = new ArrayList<String>();
		for (RvMy4DActivityNode activity : m_activities) {
			ids.add(activity.getId());
		}
		return ids;
	}

	/** Links the activity to this volume (this side only) and updates the item's metadata. */
	public boolean addActivity(RvMy4DActivityNode activity) {
		if (activity == null || m_activities.contains(activity)) {
			return false;
		}
		m_activities.add(activity);
		updateLinkedActivitiesMetadata();
		return true;
	}

	public boolean removeActivity(RvMy4DActivityNode activity) {
		boolean removed = m_activities.remove(activity);
		if (removed) {
			updateLinkedActivitiesMetadata();
		}
		return removed;
	}

	/** Unlinks every activity, on both sides. */
	public void removeAllActivities(boolean bFireEvent) {
		for (RvMy4DActivityNode activity : new ArrayList<RvMy4DActivityNode>(m_activities)) {
			activity.getVolumeList().remove(this);
		}
		m_activities.clear();
		updateLinkedActivitiesMetadata();
		if (bFireEvent && m_my4DPlanning != null) {
			m_my4DPlanning.acknowledgeVolumeModified(this);
		}
	}

	private void updateLinkedActivitiesMetadata() {
		if (m_item != null) {
			m_item.addMetadata(LINKED_ACTIVITIES, String.join("#", getActivityIdList_copy()), false);
		}
	}

	/** The volume is in co-activity when one of its activities is; the item turns red then. */
	public void updateCoactivityFlag() {
		boolean coactivity = false;
		for (RvMy4DActivityNode activity : m_activities) {
			coactivity |= activity.isCoActivity();
		}
		m_bCoactivity = coactivity;
		if (m_item != null) {
			m_item.setOverrideColor(coactivity ? COACTIVITY_COLOR : m_itemColor, true, true);
		}
	}

	/**
	 * Writes the volume's item (its binary record, in the item format of the planning's .my4D
	 * files) and the ids of its linked activities; readBinary reads them back. The planning puts
	 * the item read back in its volume group.
	 */
	public void writeBinary(CountingDataOutputStream data_out, String versionId, String format, boolean bCopyAttachedData, Path outputDirectory) {
		try {
			data_out.writeBoolean(m_item != null);
			if (m_item != null) {
				m_item.writeBinary(new WriteBinaryParameters().setDataOut(data_out).setVersionId(RvMy4DPlanning.MYSURVEY_FORMAT_VERSION)
						.setFormat(format).setCopyAttachedData(bCopyAttachedData).setOutputDirectory(outputDirectory).setMapGroupIds(null));
			}
			ArrayList<String> ids = getActivityIdList_copy();
			data_out.writeInt(ids.size());
			for (String id : ids) {
				data_out.writeUTF(id);
			}
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads what writeBinary wrote: the item is made again in the project; the activity ids wait
	 * in getActivityIdList_tmp until the planning links them.
	 */
	public void readBinary(CountingDataInputStream dis, String versionId, String format, RvProject project) {
		try {
			if (dis.readBoolean()) {
				m_item = RvDEItemLegacyManager.createItemInstanceBinary_rv3d(dis, project, RvMy4DPlanning.MYSURVEY_FORMAT_VERSION, format, true);
			}
			int nbIds = dis.readInt();
			ArrayList<String> ids = new ArrayList<String>();
			for (int i = 0; i < nbIds; i++) {
				ids.add(dis.readUTF());
			}
			m_activityIdList_tmp = ids;
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			throw new RuntimeException(e);
		}
	}

	public Object getAttribute(String methodNameWithPossibleStringArgument) {
		return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
	}

	@Reflect
	public Object getAttributeString(String methodNameWithPossibleStringArgument) {
		Object obj = getAttribute(methodNameWithPossibleStringArgument);
		return obj == null ? "" : obj.toString();
	}

	@Override
	public String toString() {
		return getName();
	}
}
