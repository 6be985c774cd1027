/*
 * Turns this primitive into an RvHoleItem. createDEItem_ names the item, writes its placement,
 * four sizes and hole type into the item's theoretical configuration as text, attaches the
 * metadata, and then calls processTheoricData_DUM. The item is finished with doneCreating_DUM only
 * when bCompleteCreation is true.
 */
package orys.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import orys.object.RvHoleItem;

import util.model.primitives.RvPrimitive;
import util.orga.RvConfigurationManager;

// ===========================================================================================
/** pour extraire des la lecture GeoS trémies logiques */
public class RvPrimHole
	extends RvPrimitive
	{
	// ---------------------------------------------------------------------------------
	public double lengthU, lengthV, lengthVInt, lengthN;
    /**
     * This value is concatenated with "" for HOLE TYPE, so an unset value is stored as the text
     * "null".
     */
    public String holeType = null;
	
	// ---------------------------------------------------------------------------------
	public RvPrimHole()
		{
		super("TREMIE");
		}
	
   // ---------------------------------------------------------------------------------
    @Override
    protected RvDEItem createDEItem_(final RvAppState appState, 
    	final RvProject projet, boolean bCompleteCreation, boolean bTryToOptimize)
    	{
    	RvHoleItem holeItem = new RvHoleItem(appState, projet);
    	holeItem.name(name, false);
        RvConfigurationManager configMgr = holeItem.theoricDataManager();
        
        // U and V are the first and second matrix columns (rows 0 to 2) and CENTER is the fourth.
        // Each is space-separated, for example "1.0 0.0 0.0" for an identity matrix.
        configMgr.setConfigurationItem("U", transformMatrix.m00+" "+transformMatrix.m10+" "+transformMatrix.m20);
        configMgr.setConfigurationItem("V", transformMatrix.m01+" "+transformMatrix.m11+" "+transformMatrix.m21);
        configMgr.setConfigurationItem("CENTER", transformMatrix.m03+" "+transformMatrix.m13+" "+transformMatrix.m23);
        configMgr.setConfigurationItem("LENGTH U", ""+lengthU);
        configMgr.setConfigurationItem("LENGTH V", ""+lengthV);
        configMgr.setConfigurationItem("LENGTH VINT", ""+lengthVInt);
        configMgr.setConfigurationItem("LENGTH N", ""+lengthN);
        configMgr.setConfigurationItem("HOLE TYPE", ""+holeType);

        // Metadata and configuration are both set before processTheoricData_DUM runs.
        holeItem.addMetadata(metadataset, false); 
        holeItem.processTheoricData_DUM(messageMgr);
    	
    	// When bCompleteCreation is false, the item is returned without doneCreating_DUM.
    	if (bCompleteCreation) holeItem.doneCreating_DUM();
    	return holeItem;
    	} // fin createDEItem_

   	}
// ===========================================================================================
