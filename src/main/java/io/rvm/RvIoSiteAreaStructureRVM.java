/*
 * Reads an RVM file into a list of site local areas, one for each document item the loader
 * creates. The loader uses the project's native-to-data matrix and has no message manager. Every
 * node in the tree is walked, and each of its items becomes an area named after it. A load failure
 * is logged and gives null instead of a list.
 */
package io.rvm;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.localarea.RvSiteLocalArea;
import app.project.RvProject;

import java.util.ArrayList;
import java.util.List;

import tuples.Matrices;

import util.logging.Rvlog;
import util.orga.RvBaseOBS;
import util.orga.RvMessageManager;

public class RvIoSiteAreaStructureRVM
{
	private RvAppState				appState;
	private int						nbPrim				= 0;
	private int						nbPrimNonInst		= 0;

	public RvIoSiteAreaStructureRVM(RvAppState appState)
	{
		this.appState = appState;
	}
	
	public int getNbPrim()
	{
		return nbPrim;
	}

	public int getNbPrimNonInst()
	{
		return nbPrimNonInst;
	}

	public List<RvSiteLocalArea> load( String filename, RvProject project)
	{
		// Groups are not merged into one, so each area keeps its own item.
		boolean bOneSingleGroup = false; // For Local Areas 
		boolean bOneSIngleGroupPerMesh = true;
		boolean bOptimizeMeshes = true;
		RvMessageManager mgr = null;
		RvLoaderRVM loader = new RvLoaderRVM( appState, project, bOneSingleGroup, bOneSIngleGroupPerMesh, bOptimizeMeshes, mgr);

		Matrices.Mat4d matNatifRealToData = project.getMatNativeToData(true);
		// The loader gets a new Mat4d built from the project's matrix rather than the project's
		// own instance.
		Matrices.Mat4d matrixToApplyToSourceData = new Matrices.Mat4d( matNatifRealToData);
		loader.setMatUserToProjMotor( matrixToApplyToSourceData);

		try
		{
			loader.load( filename);
		}
		catch ( Exception e)
		{
			Rvlog.logger.error("Error while reading Area file : " + filename);
			Rvlog.logger.error( e.getMessage());
			return null;
		}

		List<RvSiteLocalArea> theLocalAreas = new ArrayList<>();

		// Nodes without items are skipped; areas come out in the walk's visiting order.
		loader.getRootNode().walk( (RvBaseOBS obs) -> 
		{
			List<RvDEItem> items = obs.getItems();
			if ( items == null)
				return;
			for ( RvDEItem item : items)
			{
				// Each item is finished with doneCreating_DUM before it is wrapped in an area.
				item.doneCreating_DUM();
				RvSiteLocalArea area = new RvSiteLocalArea( null, item);
				area.setName( item.getName());
				theLocalAreas.add(area);
			}
		});
		return theLocalAreas;
	}
}
