package plugin;

import beltatra.ContextualMenuManager;
import util.orga.Feature;
import util.components.popup.IRvMenuItem;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import java.util.List;

public class PluginManager
{

	// app/project/RvProject.java:2957: getAppState().getPluginManager().appendContextualMenu(this, vEntries);
	public void appendContextualMenu(RvProject a0, List<IRvMenuItem> a1) { }
	// util/orga/Feature.java:525: PluginManager pluginGuy = currentAS != null ? currentAS.getPluginManager() : PluginManager.DEFAULT;
	public static Object DEFAULT;
	// util/orga/Feature.java:531: if (!pluginGuy.IsPluginInstalled(pn))
	public boolean IsPluginInstalled(String a0) { return false; }
	// beltatra/ContextualMenuManager.java:485: appState.getPluginManager().appendContextualMenu(gsnode, contextualMenuItems);
	public void appendContextualMenu(RvGroupStructureNode a0, List<IRvMenuItem> a1) { }
}
