package preferences;

import app.model.RvModelStructureNode;

public class PanelModelOptions extends javax.swing.JPanel
{

	// preferences/ModelManagerDialog.java:317: m_selectedModelNode.setVerticalZ(m_infoSection.isVerticalZ());
	public void isVerticalZ() { }
	// preferences/ModelManagerDialog.java:318: m_selectedModelNode.setPivotID(m_infoSection.getPivotID());
	public void getPivotID() { }
	// preferences/ModelManagerDialog.java:319: m_selectedModelNode.setUnitOfLength(m_infoSection.getUnitOfLength());
	public void getUnitOfLength() { }
	// preferences/ModelManagerDialog.java:483: m_infoSection.updateMe(m_selectedModelNode);
	public void updateMe(RvModelStructureNode a0) { }
}
