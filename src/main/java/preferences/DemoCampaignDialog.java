package preferences;

import beltatra.ContextualMenuManager;

public class DemoCampaignDialog extends javax.swing.JDialog
{

	// beltatra/ContextualMenuManager.java:288: dlgDemo.doModal();
	public void doModal() { }
}
