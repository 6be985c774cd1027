/*
 * Base for importers that turn a parsed OBS tree into item groups and report what was read. Each
 * subclass supplies loadGroup; this class holds the import operation, the message manager, color
 * settings, primitive counters and a progress callback. The static helpers walk the OBS tree
 * depth-first, creating one group per node, attaching it under its parent and recording the
 * node-to-group mapping. addOBS walks the tree again and places each node's items in the mapped
 * group or in the project's data environment, then logs counts. Every message goes to the logger
 * and, when one is set, to the message manager.
 */
package io.rvm;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import io.RvLoader;
import io.files.RvImportOperation;
import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import io.rv3d.RvLoaderBinaryRV3D;

import java.awt.Color;
import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import settings.RvColorSettings;

import util.RvTranslation;
import util.components.RvProgressBar;
import util.logging.Rvlog;
import util.orga.RvBaseOBS;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;

public abstract class RvIoGroup
{
	// debug flag
	// when true, all file content ends up in same group
	protected static boolean DEBUG_SINGLE_GROUP = false;
	
	/**
	 * Set only by the importer constructor; with the message-manager constructor it stays null, so
	 * getProject, getAppState and getFileName must not be called then.
	 */
	protected RvImportOperation m_importer;
	
	public RvProject getProject()
	{
		return getImporter().getProject();
	}
	
	public RvAppState getAppState()
	{
		return getImporter().getAppState();
	}
	
	public RvImportOperation getImporter()
	{
		return m_importer;
	}
	
	/**
	 * showStats reports the accepted count as the difference, e.g. 120 primitives with 20 skipped
	 * gives 100.
	 */
	protected int m_iPrims=0, m_iPrimsSkipped=0;
	protected RvMessageManager m_messageMgr=null;
	public boolean isVerbose=false;
	public boolean keepFullPaths=false;
	protected RvColorSettings m_ColorSettings=null;
	/**
	 * Starts as the empty watcher so progress can be reported without a null check;
	 * setProgressWatcher restores it when given null.
	 */
	protected BiConsumer<Long, Long> m_progressWatcher=RvLoader.EMPTY_WATCHER;

	public void setColorSetting(RvColorSettings c)
	{
		m_ColorSettings=c;
	}

	public File getFileName()
	{
		return getImporter().getFile();
	}
	
	public int getNbPrim()
	{
		return m_iPrims;
	}
	
	public int getNbPrimNonInst()
	{
		return m_iPrimsSkipped;
	}
	
	public RvMessageManager getMessageManager()
	{
		return m_messageMgr;
	}
	
	public boolean getRelativityImport()
	{
		return false;
	}
	
	/**
	 * Turns (done, total) into a percentage, e.g. 250 of 1000 gives 100*250/1000 = 25. With no
	 * progress bar the current watcher is kept. A total of 0 gives a float infinity or NaN, which
	 * the int cast turns into Integer.MAX_VALUE or 0.
	 */
	protected void createProgressBar(RvImportOperation parameters)
	{
		RvProgressBar progressBar=parameters.getProgressBar();
		if (progressBar!=null)
		{
			BiConsumer<Long,Long> watcher=(done,total)->
			{
				int progress=(int)(100.0f*done.longValue()/total.longValue());  
				progressBar.setProgress(progress);
			};
			setProgressWatcher(watcher);
		}
	}
	
	void setProgressWatcher(BiConsumer<Long,Long> watcher)
	{
		if (watcher!=null)
			m_progressWatcher=watcher;
		else
			m_progressWatcher=RvLoader.EMPTY_WATCHER;
	}
	
	// doit etre surcharge dans les cls filles
	public abstract RvDEItemGroup loadGroup();

	protected void showStats()
	{		
		logMessage(RvMessageManager.KEY_STATISTIQUES, new RvTranslation("RvIoGroup.ttc.msgtotalprim").toString()+m_iPrims);
		logMessage(RvMessageManager.KEY_STATISTIQUES, new RvTranslation("RvIoGroup.ttc.msgtotalprimOK").toString()+(m_iPrims-m_iPrimsSkipped));
		logMessage(RvMessageManager.KEY_STATISTIQUES, new RvTranslation("RvIoGroup.ttc.msgtotalprimNOK").toString()+m_iPrimsSkipped);
	}
	
	public RvIoGroup(RvImportOperation importer)
	{
		// Takes the message manager from the importer first, because the delegated constructor
		// only stores that.
		this(importer.getMessageMgr());
		m_importer=importer;
	}
	
	public RvIoGroup(RvMessageManager messageMgr)
	{
		m_messageMgr=messageMgr;
	}
	
	//----------  Conversion OBS vers Group 
	
	/** 
	 * 
	 * @param obs	the OBS to convert to a group
	 * @param fatherGroup	parent group the new group is added to, can be null
	 * @param messMgr	
	 * @param groupObsMappingMgr	manager of mappings (key : OBS unique id, value : group)
	 * @return the created group
	 */
	protected static RvDEItemGroup obsToGroups(RvBaseOBS obs,  RvDEItemGroup fatherGroup, RvMessageManager messMgr, RvConfigurationManager groupObsMappingMgr)
	{
		// A null OBS yields null and stops the recursion for that branch.
		if (obs==null)
			return null;
		
		// The group id is forced from the OBS's "UNIQUE ID" item, which must hold an Integer, or
		// the cast fails; the mapping below is keyed by the same value.
		int thiGroupId=(Integer)obs.dataManager().getConfigurationItem("UNIQUE ID");
		RvDEItemGroup thisGroup=new RvDEItemGroup(null);
		thisGroup.setName(obs.id(), false);
		thisGroup.setIdForced_DUM(thiGroupId);
		
		Color col=(Color)obs.dataManager().getConfigurationItem("COLOR");
		if (col!=null)
			thisGroup.setColor_DUM(col);
		
		// Attached to the parent before the children are visited, so groups are built in pre-order
		// and each child finds its parent already linked.
		if (fatherGroup!=null)
			fatherGroup.addChild(thisGroup);
		
		groupObsMappingMgr.setConfigurationItem(obs.dataManager().getConfigurationItem("UNIQUE ID"), thisGroup);
		
		if (obs.children()==null)
		{
			return thisGroup;
		}
		
		for (RvBaseOBS child:obs.children())
		{
			obsToGroups(child, thisGroup, messMgr, groupObsMappingMgr);
		}
		
		return thisGroup;
	}

	protected static RvGroupStructureNode convertObsToGroupStructureNode(	RvBaseOBS obs, 
																	RvGroupStructure structure,  
																	RvGroupStructureNode fatherGroupNode, 
																	Color col, 
																	RvMessageManager messMgr, 
																	RvConfigurationManager groupObsMappingMgr,
																	int[] maxIdGroup, 
																	int groupIdIncr)
	{
		if (obs==null)
			return null;
		
		RvDEItemGroup thisGroup=new RvDEItemGroup(null);
		thisGroup.setName(obs.id(), false);
		// Ids come from the shared holder, in pre-order: starting at 10 with increment 2, the root
		// gets 12, its first child 14, that child's child 16, and the next sibling 18.
		int thiGroupId=maxIdGroup[0]+groupIdIncr;
		thisGroup.setIdForced_DUM(thiGroupId);
		maxIdGroup[0]=thiGroupId;
		if (col!=null)
			thisGroup.setColor_DUM(col);
		else
			thisGroup.setColor_DUM(RvColorSettings.DEFAULTCOLOR);
		{
			// Every generated group gets creator id 0 and the same instant as its creation and
			// modification date.
			int creatorId=0;
			Date dateCreation=new Date();
			thisGroup.setCreatorId(creatorId);
			thisGroup.setDateCreation(dateCreation);
			thisGroup.setDateModified(dateCreation, false);
		}
		
		// creation group structure node
		
		if (fatherGroupNode!=null)
			fatherGroupNode.getItemGroup().addChild(thisGroup);
		
		RvGroupStructureNode gsNode=new RvGroupStructureNode(structure);
		gsNode.setGroup(thisGroup);
		if (fatherGroupNode!=null)
			fatherGroupNode.addChild(gsNode);
				
		// Keyed by the OBS object itself, with the group as value and the node as argument, which
		// is the lookup addOBS uses to find both.
		groupObsMappingMgr.setConfigurationItem(obs, thisGroup, gsNode);
		
		if (obs.children()==null)
		{
			return gsNode;
		}
		
		for (RvBaseOBS child:obs.children())
		{
			convertObsToGroupStructureNode(child, structure, gsNode, col, messMgr, groupObsMappingMgr, maxIdGroup, groupIdIncr);
		}
		
		return gsNode;
	}

/**
 * 
 * @param obs
 * @param col	color of the created groups, default color if null
 * @param messMgr
 * @param groupObsMappingMgr
 * @param maxIdGroup	holder of the last used group id, updated for each created group
 * @param groupIdIncr	increment between two group ids
 * @return
 */
	public static RvGroupStructure createGroupStructure(RvBaseOBS obs, Color col, RvMessageManager messMgr, RvConfigurationManager groupObsMappingMgr,int[] maxIdGroup,int groupIdIncr)
	{
		// The structure exists before the null check, but a null OBS returns null, not an empty
		// structure.
		RvGroupStructure structure=new RvGroupStructure(false,null);
		if (obs==null)
			return null;
		
		// The OBS root becomes a child of the structure's root node.
		convertObsToGroupStructureNode(obs, structure , structure.root(), col, messMgr, groupObsMappingMgr, maxIdGroup, groupIdIncr);
		
		return structure;
	}
	
	public static void writeObjs(RvDEItemGroup root, String outputDir) throws IOException
	{
		Rvlog.logger.info("writing objs");
		RvIoBinaryRV3D.writeObjectsTxtFile(root, new File(outputDir));
	}
	
	public static void waitForEnter()
	{
		// System.console() is null when there is no interactive console, so the method then
		// returns at once.
		Console c = System.console();
		if (c != null)
		{
			// printf-like arguments
			c.format("appuyez sur ENTREE.\n");

			c.readLine();
			// after the user types Enter, this will continue
		}
	}
	
	
	/**
	 * nbPrimPerType, when given, holds the total read at index 0 and per-type counts from index 1;
	 * statusFlag is passed only on the data-environment path.
	 */
	public RvDEItemGroup addOBS(RvAppState appState, RvBaseOBS theCompleteOBS, RvGroupStructureNode nodeStructRoot, Color col, boolean bAddToDE, boolean bStoreInDB, RvMessageManager messageMgr, int[] nbPrimPerType,boolean bFireEventGroupAdded
			,RvElementStatusFlag statusFlag
			)
	{
		Rvlog.logger.debug("Adding groups");
		// j'ai besoin d'une struc qui me permette de connaitre l'OBS associé au groupe
		RvConfigurationManager groupObsMappingMgr=new RvConfigurationManager();

		//convert OBS to groups and to GroupStructureNodes
		
			// conversion
			IRvProject project=RvProjectManager.getRelatedProject(nodeStructRoot);
		// Builds the empty groups and fills groupObsMappingMgr, which the walk below reads for
		// each OBS node.
		RvDEItemGroup groupRoot=RvLoaderBinaryRV3D.prepareEmptyGroup(	null, 
						theCompleteOBS, 
						appState, 
						nodeStructRoot, 
						col, 
						bAddToDE, 
						bStoreInDB, 
						messageMgr, 
						groupObsMappingMgr);
		
		// ajout conversion en items + linker
		
		if (bAddToDE)
		{ 
			Rvlog.logger.debug("Adding items to DE");
		}
		else
		{ 
			Rvlog.logger.debug("Adding items to group");
		}
		
		RvConfigurationManager newItemsMgr=new RvConfigurationManager();
		// An AtomicInteger is used because the lambda cannot reassign a local counter.
		AtomicInteger counter=new AtomicInteger(0);
		theCompleteOBS.walk((obs)->
		{
			List<RvDEItem> items=obs.getItems();
			// Nodes without items are skipped; their groups still exist from the preparation step.
			if (items==null)
				return;
			
			RvDEItemGroup group;
			RvGroupStructureNode gsNode;
			if (!DEBUG_SINGLE_GROUP)
			{
				group=(RvDEItemGroup)groupObsMappingMgr.getConfigurationItem(obs);
				gsNode=(RvGroupStructureNode)groupObsMappingMgr.getConfigurationItemArguments(obs);
			}
			else
			{
				group=groupRoot;
				gsNode=group.getGroupStructureNode();
			}
			
			for (RvDEItem item:items)
			{
				int nbNewItems=counter.incrementAndGet();
					
				// Items go through the data environment only when requested and a project with one
				// exists; otherwise they are linked straight to the mapped group.
				if (bAddToDE && project!=null && project.getDE()!=null)
				{
					project.getDE().processAddItem(item, gsNode, 
							statusFlag, 
							bStoreInDB, -1, null);
				}
				else
				{
					group.linkItemToGroup_DUM(item);
				}
										
				// Counts items per class id, starting from 0 for a class not seen yet.
				newItemsMgr.setConfigurationItem(item.classId(), newItemsMgr.getInt(item.classId(), 0)+1);		
				
				// Progress is logged every 5000 items, e.g. at 5000 and 10000.
				if (nbNewItems%5000==0)
					Rvlog.logger.debug(nbNewItems+" items already created");
			}
		});
		if (nbPrimPerType!=null)
		{
			logMessage(RvMessageManager.KEY_STATISTIQUES, new RvTranslation("RvIoGroup.ttc.msgtotalprimread")+" = "+nbPrimPerType[0]);
			// Only types with a nonzero count are logged.
			for (int j=1;j<nbPrimPerType.length;j++)
				if (nbPrimPerType[j]>0)
					logMessage(RvMessageManager.KEY_STATISTIQUES, new RvTranslation("RvIoGroup.ttc.msgtotalprimread")+" ("+j+")"+" = "+nbPrimPerType[j]);
		}
		logMessage(RvMessageManager.KEY_STATISTIQUES, new RvTranslation("RvIoGroup.ttc.msgitems")+" = "+counter.get());
		
		//compte des nouveaux items dans les stats
		Set<Map.Entry<Object, Object>> set=newItemsMgr.getiterableSet();
		for (Map.Entry<Object, Object> entry:set)
		{
			// Keys are item class ids and values the per-class counts stored above, so both unbox
			// as int.
			int itemClassId=(int)entry.getKey();
			int nbItemsOfThatType=(int)entry.getValue();
			logMessage(RvMessageManager.KEY_STATISTIQUES, new RvTranslation("RvIoGroup.ttc.msgitems")+" ("+RvDEItem.getTranslatedNameForID(itemClassId)+")"+" = "+nbItemsOfThatType);
		}
		
		return groupRoot;
	}
	
	
	public void logMessage(String sKey, String sMess)
	{
		// Error messages go to the error log level and all others to info.
		if (sKey.equals(RvMessageManager.KEY_ERROR))
			Rvlog.logger.error(sKey+": "+sMess);
		else
			Rvlog.logger.info(sKey+": "+sMess);
		
		if (m_messageMgr!=null)
			m_messageMgr.logMessage(sKey, sMess);
	}
}
