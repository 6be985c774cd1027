/*
 * The tag keeps a workflow status and a list of extra station names beside the reference item it
 * inherits from the container, and answers vertex, count and mesh requests from that reference,
 * giving 0, null or false when there is none. Its state leaves and returns in two forms: a text
 * description and a binary form, each read back by a method that must follow the writer's order.
 * Both readers rebuild the bounding boxes and mark the item fully created only after every field
 * is set, so the boxes come from the new reference.
 */
package tag.object;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import pov.RvLocator;

import rv3D.NotNull;

import tag.orga.RvTag;

import tuples.Matrices.Mat4f;
import tuples.Points.Point3f;

import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;

import view.gen.RvCanvas3D;

/**
 * A tag on an element of the site: its geometry is its reference item's, it has a workflow
 * status (one of the tag statuses) and the stations it was seen from.
 */
public class RvRFItem extends RvDEItemContainer {

	public static final int classId = 3425;

	/**
	 * Never null: the setter and both readers store "" instead, so writeUTF in
	 * writeBinarySpecificData always has a string to write.
	 */
	private String m_workflowStatus = "";
	/** Names of the standard stations the tag was seen from. */
	private final List<String> m_sourceLocatorNames = new ArrayList<>();

	public RvRFItem() {
	}

	public RvRFItem(RvAppState appState, RvProject project) {
		super(appState, project);
	}

	@Override public int classId() { return classId; }
	@Override public String type() { return "RF tag"; }

	/** The RF browser's status column reads "workflowstatus". */
	@Override
	public Object invoke(String name, String... params) {
		// Any other name goes to the inherited invoke, so the browser's other columns still
		// resolve.
		return "workflowstatus".equals(name) ? getWorkflowStatus() : super.invoke(name, params);
	}

	public String getWorkflowStatus() {
		return m_workflowStatus;
	}

	/**
	 * Null becomes "". The shape is marked obsolete before listeners are told, so a redraw they
	 * trigger uses the new status.
	 */
	public void setWorkflowStatusAndFireEvent(String status) {
		m_workflowStatus = status != null ? status : "";
		makeShapeObsolete();
		fireEventSpecificDataModified(false);
	}

	/**
	 * Moves to the following non-empty status of the tag statuses (after the skipped ones),
	 * going round; the first one when the current status is none of them.
	 */
	public void moveToNextWorkflowStatus(int nbSkipped) {
		String[] table = RvTag.statusTable;
		// An unconfigured table leaves the status unchanged and fires nothing.
		if (table == null) return;
		List<String> statuses = new ArrayList<>();
		// Blank entries are dropped and the rest trimmed, so a stored status with surrounding
		// spaces is not found below and the move restarts at the first status.
		for (String s : table) if (!s.trim().isEmpty()) statuses.add(s.trim());
		if (statuses.isEmpty()) return;
		// Exact, case-sensitive match, so an unknown or empty status gives -1.
		int cur = statuses.indexOf(m_workflowStatus);
		// With statuses [New, Done, Closed]: from Closed with nbSkipped 1, (2+1+1) mod 3 = 1 gives
		// Done; from New with nbSkipped -2, floorMod(-1, 3) = 2 gives Closed.
		int next = cur < 0 ? 0 : Math.floorMod(cur + 1 + nbSkipped, statuses.size());
		setWorkflowStatusAndFireEvent(statuses.get(next));
	}

	/** The source station first, then the other stations it was seen from. */
	public List<String> getAllSourceStandardLocatorNames() {
		List<String> names = new ArrayList<>();
		// The inherited source station comes first only when it is set and non-empty.
		if (m_srcLocatorName != null && !m_srcLocatorName.isEmpty()) names.add(m_srcLocatorName);
		// Names equal to one already listed are skipped, so the source station is not repeated.
		for (String n : m_sourceLocatorNames) if (!names.contains(n)) names.add(n);
		return names;
	}

	/** The high-resolution stations of the source stations that have one. */
	public List<RvLocator> getAllSourceUHDLocator() {
		List<RvLocator> res = new ArrayList<>();
		RvSiteStructure ss = getRelatedSiteStructure();
		// Without a site structure no station can be resolved, so the list is empty.
		if (ss == null) return res;
		for (String name : getAllSourceStandardLocatorNames()) {
			RvLocator loc = ss.getLocator(name);
			RvLocator uhd = loc != null ? loc.getPreferHighResoVersion() : null;
			// Stations that are unknown or have no UHD version are skipped, and a UHD station
			// shared by two names is listed once.
			if (uhd != null && uhd.isUHD() && !res.contains(uhd)) res.add(uhd);
		}
		return res;
	}

	public void addSourceLocatorName(String name) {
		// Null, empty and repeated names are ignored.
		if (name != null && !name.isEmpty() && !m_sourceLocatorNames.contains(name)) m_sourceLocatorNames.add(name);
	}

	@Override
	public int nbVertices() {
		return m_itemReference == null ? 0 : m_itemReference.nbVertices();
	}

	@Override
	public Point3f getCopyVertex(int i, boolean bInLocalSystem) {
		return m_itemReference == null ? null : m_itemReference.getCopyVertex(i, bInLocalSystem);
	}

	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
		return false;
	}

	@Override public int nbPoints3DHR() { return m_itemReference == null ? 0 : m_itemReference.nbPoints3DHR(); }
	@Override public int nbTriangles3DHR() { return m_itemReference == null ? 0 : m_itemReference.nbTriangles3DHR(); }
	@Override public int nbPoints3DInShape() { return m_itemReference == null ? 0 : m_itemReference.nbPoints3DInShape(); }
	@Override public int nbTriangles3DInShape() { return m_itemReference == null ? 0 : m_itemReference.nbTriangles3DInShape(); }

	@Override
	public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency,
			boolean colored) {
		return m_itemReference == null ? null
				: m_itemReference.getMesh(bWithTexture, bUsingPanoForTextures, precisionTexture, maxTextureSizeAllowed, searchHalfThickness, withTransparency, colored);
	}

	@Override
	public boolean canProvideMesh() {
		return m_itemReference != null && m_itemReference.canProvideMesh();
	}

	@Override
	public List<String> getMyInnerDescription() {
		// The tag's own lines go after the container's GEOMDESCRIPTION block, so the reader meets
		// them once the block has closed.
		List<String> lines = super.getMyInnerDescription();
		lines.add("WF_STATUS:: " + m_workflowStatus);
		for (String name : m_sourceLocatorNames) lines.add("SOURCE LOCATOR:: " + name);
		return lines;
	}

	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) {
		// Starts from identity, so axis or translation lines that are absent leave those parts of
		// the matrix unchanged.
		Mat4f mtx = RvMatrixTransformation.getIdentity4f();
		List<String> geom = null;
		// Cleared first so that reading a description twice does not pile up names.
		m_sourceLocatorNames.clear();
		for (String line : lines) {
			// The limit of 2 keeps a value that contains "::" whole in tagVal[1].
			String[] tagVal = line.split("::", 2);
			String tag = tagVal[0].trim();
			// Inside the block every line is kept verbatim, including the class id line, until the
			// end marker hands them all to the legacy manager to rebuild the reference.
			if (geom != null) {
				if ("GEOMDESCRIPTION_END".equals(tag)) {
					m_itemReference = RvDEItemLegacyManager.createSingleItemInstanceFromString(geom, m_project);
					geom = null;
				} else {
					geom.add(line);
				}
				continue;
			}
			switch (tag) {
			case "GEOMDESCRIPTION" -> geom = new ArrayList<>();
			// Matrix lines are split on every "::" and given to feedMatrix, which fills mtx.
			case "AXIS X", "AXIS Y", "AXIS Z", "TRANSLATION" -> RvMatrixTransformation.feedMatrix(line.split("::"), mtx);
			case "WF_STATUS" -> m_workflowStatus = tagVal.length > 1 ? tagVal[1].trim() : "";
			// Goes through addSourceLocatorName, so empty and duplicate names are dropped.
			case "SOURCE LOCATOR" -> addSourceLocatorName(tagVal.length > 1 ? tagVal[1].trim() : "");
			default -> { }
			}
		}
		// The matrix is set directly rather than through setReference, so the reference's own
		// matrix does not overwrite the one just read.
		setTransformationMatrix_DUM(mtx);
		calculateInnerFields();
		setFullyCreated(true);
	}

	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		try {
			DataOutputStream dos = params.getDataOut();
			// Order matters and must match readBinarySpecificData: matrix, status, name count,
			// names, reference flag, then the reference.
			RvMatrixTransformation.writeBinary(getTransformationMatrix(), dos, params.getVersionId(), params.getFormat());
			dos.writeUTF(m_workflowStatus);
			dos.writeInt(m_sourceLocatorNames.size());
			for (String name : m_sourceLocatorNames) dos.writeUTF(name);
			dos.writeBoolean(m_itemReference != null);
			if (m_itemReference != null) m_itemReference.writeBinary(params);
		} catch (Exception e) {
			Rvlog.logger.error("Error while writing " + getName() + ": " + Rvlog.toString(e));
		}
	}

	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
		try {
			Mat4f mtx = RvMatrixTransformation.readBinary(dis, false);
			// A null matrix keeps the current one, and reading goes on.
			if (mtx != null) setTransformationMatrix_DUM(mtx);
			m_workflowStatus = dis.readUTF();
			m_sourceLocatorNames.clear();
			int n = dis.readInt();
			for (int i = 0; i < n; i++) m_sourceLocatorNames.add(dis.readUTF());
			// A false flag clears the reference.
			m_itemReference = dis.readBoolean() ? RvDEItemLegacyManager.createItemInstanceBinary_rv3d(dis, m_project, versionId, format, false) : null;
			calculateInnerFields();
			setFullyCreated(true);
			return true;
		} catch (Exception e) {
			Rvlog.logger.error("Error while reading " + getName() + ": " + Rvlog.toString(e));
			return false;
		}
	}
}
