/*
 * Turns this primitive into an RvPlatineAncrageItem. createDEItem_ names the item, writes the
 * primitive's placement and sizes into the item's theoretical configuration as text, attaches the
 * metadata, and then asks the item to process that theoretical data. The item is finished with
 * doneCreating_DUM only when bCompleteCreation is true.
 */
package orys.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import orys.object.RvElementGCItem;
import orys.object.RvPlatineAncrageItem;

import util.model.primitives.RvPrimitive;
import util.orga.RvConfigurationManager;

// ===========================================================================================
/** pour extraire des la lecture GeoS platine logiques */
public class RvPrimElementAncrage
	extends RvPrimitive
	{
	// ---------------------------------------------------------------------------------
	public double lengthU, lengthV, lengthVInt, lengthN;
	
	// ---------------------------------------------------------------------------------
	public RvPrimElementAncrage()
		{
		super("PLATINE");
		}
	
    // ---------------------------------------------------------------------------------
    @Override
    protected RvDEItem createDEItem_(final RvAppState appState, 
    	final RvProject projet, boolean bCompleteCreation, boolean bTryToOptimize)
    	{
    	RvDEItem primItem = null;

    	primItem = new RvPlatineAncrageItem(appState, projet);
    	primItem.name(name, false);
        // The cast reaches theoricDataManager through RvElementGCItem. It throws
        // ClassCastException if RvPlatineAncrageItem is not an RvElementGCItem.
        RvConfigurationManager configMgr = ((RvElementGCItem)primItem).theoricDataManager();
        
        // U, V and CENTER take the first three rows of the matrix's first, second and fourth
        // columns, each written as three space-separated numbers. For example, an identity matrix
        // gives U "1.0 0.0 0.0".
        configMgr.setConfigurationItem("U", transformMatrix.m00+" "+transformMatrix.m10+" "+transformMatrix.m20);
        configMgr.setConfigurationItem("V", transformMatrix.m01+" "+transformMatrix.m11+" "+transformMatrix.m21);
        configMgr.setConfigurationItem("CENTER", transformMatrix.m03+" "+transformMatrix.m13+" "+transformMatrix.m23);
        configMgr.setConfigurationItem("LENGTH U", ""+lengthU);
        configMgr.setConfigurationItem("LENGTH V", ""+lengthV);
        configMgr.setConfigurationItem("LENGTH VINT", ""+lengthVInt);
        configMgr.setConfigurationItem("LENGTH N", ""+lengthN);

        // The configuration and the metadata are both in place before processTheoricData_DUM is
        // called.
        primItem.addMetadata(metadataset, false); 
        ((RvElementGCItem)primItem).processTheoricData_DUM(messageMgr);
            
    	if (bCompleteCreation) primItem.doneCreating_DUM();
    	return primItem;
    	} // fin createDEItem_

   	}
// ===========================================================================================
