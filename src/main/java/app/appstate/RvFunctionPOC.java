package app.appstate;

import beltatra.ContextualMenuManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;

public final class RvFunctionPOC
{

	// beltatra/ContextualMenuManager.java:1628: Runnable r = () -> RvFunctionPOC.createTexturedMesh(item);
	public static Object createTexturedMesh(RvDEItem a0) { return null; }
	// beltatra/ContextualMenuManager.java:1772: RvFunctionPOC.createFusionMesh(group, bOneSingleGroup);
	public static void createFusionMesh(RvDEItemGroup a0, boolean a1) { }
}
