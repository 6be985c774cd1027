package preferences;

import beltatra.ContextualMenuManager;
import javax.swing.JFrame;
import demolition.RvDemoManager.OctreeProjectionType;
import demolition.RvDemoManager;
import java.awt.Window;

public class DemoPatternDialog extends javax.swing.JDialog
{

	// beltatra/ContextualMenuManager.java:4076: if(!DemoPatternDialog.showModal(getAppState().getApplicationFrame(), RvDemoManager.OctreeProjectionType.VIRTUAL, false))
	public static boolean showModal(JFrame a0, OctreeProjectionType a1, boolean a2) { return false; }
	// preferences/OCLSettingsDialog.java:134: DemoPatternDialog.showModal(window, RvDemoManager.OctreeProjectionType.DEMO_PATCH, true); (+3)
	public static void showModal(Window a0, OctreeProjectionType a1, boolean a2) { }
}
