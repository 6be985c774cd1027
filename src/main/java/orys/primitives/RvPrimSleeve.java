/*
 * Turns this primitive into an RvSleeveItem. createDEItem_ names the item, writes its placement
 * and four sizes into the item's theoretical configuration as text, attaches the metadata, and
 * then calls processTheoricData_DUM. The item is finished with doneCreating_DUM only when
 * bCompleteCreation is true.
 */
package orys.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import orys.object.RvSleeveItem;

import util.model.primitives.RvPrimitive;
import util.orga.RvConfigurationManager;

// ===========================================================================================
/** pour extraire des la lecture GeoS sleeves logiques */
public class RvPrimSleeve
	extends RvPrimitive
	{
	// ---------------------------------------------------------------------------------
	public double lengthU, lengthV, lengthVInt, lengthN;
	
	// ---------------------------------------------------------------------------------
	public RvPrimSleeve()
		{
		super("SLEEVE");
		}
	
    // ---------------------------------------------------------------------------------
    @Override
    protected RvDEItem createDEItem_(final RvAppState appState, 
    	final RvProject projet, boolean bCompleteCreation, boolean bTryToOptimize)
    	{
    	RvSleeveItem sleeveItem = new RvSleeveItem(appState, projet);
    	sleeveItem.name(name, false);
    	RvConfigurationManager configMgr = sleeveItem.theoricDataManager();
    	
        // U and V are the first and second matrix columns (rows 0 to 2) and CENTER is the fourth,
        // each written as three space-separated numbers.
        configMgr.setConfigurationItem("U", transformMatrix.m00+" "+transformMatrix.m10+" "+transformMatrix.m20);
        configMgr.setConfigurationItem("V", transformMatrix.m01+" "+transformMatrix.m11+" "+transformMatrix.m21);
        configMgr.setConfigurationItem("CENTER", transformMatrix.m03+" "+transformMatrix.m13+" "+transformMatrix.m23);
        configMgr.setConfigurationItem("LENGTH U", ""+lengthU);
        configMgr.setConfigurationItem("LENGTH V", ""+lengthV);
        configMgr.setConfigurationItem("LENGTH VINT", ""+lengthVInt);
        configMgr.setConfigurationItem("LENGTH N", ""+lengthN);

        // Metadata and configuration are both in place before processTheoricData_DUM runs.
        sleeveItem.addMetadata(metadataset, false); 
        sleeveItem.processTheoricData_DUM(messageMgr);
        
    	// When bCompleteCreation is false, the item is returned without doneCreating_DUM.
    	if (bCompleteCreation) sleeveItem.doneCreating_DUM();
    	return sleeveItem;
    	} // fin createDEItem_

   	}
// ===========================================================================================
