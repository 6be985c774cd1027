package app.model;

import tuples.Matrices.Mat4d;
import tuples.Matrices;
import preferences.ModelManagerDialog;
import util.gen.RvBoundingBox;
import view.ortho.RvPanelOrtho;
import view.pov.RvPanelPointOfView;
import app.site.RvTransformations;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import java.util.Set;

public class RvModelStructureNode
{

	// app/model/RvModelStructure.java:76: RvTreeTableUserObjectStructure myDataTree = root.toTreeTableUserObjectStructure( true );
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean a0) { return null; }
	// app/model/RvModelStructure.java:89: root.removeAll();
	public void removeAll() { }
	// app/model/RvModelStructure.java:145: modelNode.setId( id ); (+2)
	public void setId(String a0) { }
	// app/model/RvModelStructure.java:146: modelNode.setParentId( parentid ); (+2)
	public void setParentId(String a0) { }
	// app/model/RvModelStructure.java:147: modelNode.set( friendlyname, null, false ); (+1)
	public void set(String a0, Object a1, boolean a2) { }
	// app/model/RvModelStructure.java:150: mapNodes.put( modelNode.id(), modelNode ); (+2)
	public Object id() { return null; }
	// app/model/RvModelStructure.java:217: if( modelNode.parentid() == null ) { (+2)
	public boolean parentid() { return false; }
	// app/model/RvModelStructure.java:218: root.addChild( modelNode ); (+3)
	public void addChild(RvModelStructureNode a0) { }
	// app/model/RvModelStructure.java:249: modelNode.set( friendlyname, fn, false );
	public void set(String a0, String a1, boolean a2) { }
	// app/model/RvModelBrowser.java:66: String fn = modelNode.modelFilename();
	public String modelFilename() { return null; }
	// view/pov/RvPanelPointOfView.java:1959: ((RvModelStructureNode) data).spawn(this);
	public Object spawn(RvPanelPointOfView a0) { return null; }
	// view/ortho/RvPanelOrtho.java:1301: ((RvModelStructureNode) data).spawn(this); // Set current site level
	public Object spawn(RvPanelOrtho a0) { return null; }
	// preferences/ModelManagerDialog.java:286: RvBoundingBox bounds = m_selectedModelNode.getBounds(); (+1)
	public RvBoundingBox getBounds() { return null; }
	// preferences/ModelManagerDialog.java:347: Matrices.Mat4d matInvertYZIfAsked = (!m_selectedModelNode.isVerticalZ()) ? RvTransformations.MATRIX_MOTOR2REAL : null;
	public boolean isVerticalZ() { return false; }
	// preferences/ModelManagerDialog.java:487: m_selectedGroup = (m_selectedModelNode != null) ? modNode.getModel() : null;
	public Object getModel() { return null; }
}
