/*
 * Imports an RVM model as a document group. loadOBS parses the RVM file into an OBS node tree.
 * loadMergedOBS then looks for an attribute file beside it with the same base name, loads that
 * through RvIoAtt, and copies its text attributes onto the RVM nodes whose ids match.
 * postProcessAllNodes finishes the tree on a single-thread executor. loadGroup can shorten child
 * ids by a shared path prefix, turns the tree into an RvDEItemGroup with addOBS, and applies the
 * current rule manager's assembly and metadata actions before finalizing import attributes. The
 * importer's file is switched to the attribute file while that file loads.
 */
package io.rvm;

import app.ITreeNode;
import app.appstate.RvAppState;
import app.de.RvDEBase;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import io.RvLoader;
import io.files.GroupFileFormat;
import io.files.RvImportOperation;
import io.util.RvUtilFormat;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.commons.io.FilenameUtils;

import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvColorSettings;

import util.RvDebug;
import util.RvTranslation;
import util.components.parsing.IElementCode;
import util.components.parsing.RuleAction;
import util.components.parsing.RvRuleManager;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.model.primitives.RvPrimitive;
import util.orga.RvBaseOBS;
import util.orga.RvMessageManager;

public class RvIoRVM extends RvIoGroup
{
	public RvIoRVM(RvImportOperation importer)
	{
		super(importer);
	}

	@Override
	public void setColorSetting(RvColorSettings settings)
	{
		m_ColorSettings = settings;
	}

	/**
	 * Starts as the loader's empty watcher and is handed to the RVM loader in loadOBS.
	 */
	private BiConsumer<Long, Long> m_progressWatcher  = RvLoader.EMPTY_WATCHER;
	private long                   m_linesToRead;
	private long                   m_totalWork;

	/**
	 * Builds an instance, loads the group, and only then reads the primitive counts to report, so
	 * the counts belong to this load.
	 */
	public static RvDEItemGroup loadRVM(RvImportOperation importer)
	{
		RvIoRVM	ioRVM = new RvIoRVM(importer);
		RvDEItemGroup	ret = ioRVM.loadGroup();
		importer.reportOkAndMissCounts( ioRVM.getNbPrim(), ioRVM.getNbPrimNonInst());
		return ret;
	}

	@Override
	public RvDEItemGroup loadGroup()
	{
		// A null loader means parsing failed or the tree had no main group; both make the whole
		// import return null.
		RvLoaderRVM loader = loadMergedOBS();
		if ( loader == null)
			return null;
		RvBaseOBS nodeRootOBS = loader.getRootNode();
		if ( nodeRootOBS == null)
			return null;

		if ( keepFullPaths)
			nodeRootOBS.fixatePath(true);

		if ( RvLoaderRVM.s_bEnableNameRelativize)
		{
			Rvlog.logger.debug("Rationalizing names");
			if ( nodeRootOBS.children() != null)
			{
				// Example: children "A/B/x" and "a/b/y" share the path "A/B" (compared ignoring
				// case), so the root id becomes "A/B" and the children become "x" and "y". If one
				// child id has no '/' or any two paths differ, no id is changed.
				boolean bSamePath = true;
				String commonPath = null;
				for ( RvBaseOBS child : nodeRootOBS.children())
				{
					if ( ! child.id().contains("/"))
					{
						bSamePath = false;
						break;
					}
					// The path is everything before the last '/', so "A/B/x" gives "A/B".
					String path = child.id().substring(0, child.id().lastIndexOf("/"));
					if ( commonPath == null)
						commonPath = path;
					else if ( !commonPath.equalsIgnoreCase(path))
					{
						bSamePath = false;
						break;
					}
				}
				// commonPath stays null when the root has no children, so an empty child list
				// renames nothing.
				if ( bSamePath && commonPath != null)
				{
					// Matching paths ignore case but have equal length, so cutting length+1
					// characters removes the prefix and its '/' from every child.
					nodeRootOBS.setId(commonPath);
					for ( RvBaseOBS child : nodeRootOBS.children())
						child.setId( child.id().substring(commonPath.length()+1));
				}
			}
		}

		RvImportOperation parameters = getImporter();
		boolean bAddToDE = parameters.getAddToDE();
		boolean bStoreInDB = parameters.getStoreInDB();
		boolean bFireEventGroupAdded = parameters.getFireEventGroupAdded();
		RvGroupStructureNode	fatherGroupNode = parameters.getFatherGroupNode();

		// Converts the OBS tree into document items under the father group, using the loader's
		// per-type primitive counts and the importer's color and flags.
		RvDEItemGroup theGroupRoot = addOBS(getImporter().getAppState(), nodeRootOBS, fatherGroupNode, parameters.getColor(), bAddToDE, bStoreInDB, m_messageMgr, loader.nbPrimPerType, bFireEventGroupAdded, parameters.getElementStatusFlag());

        // Now look in collected Rules what to do !
        boolean bFireEvent = ( bAddToDE && bStoreInDB);
        // Rule actions raise events only when the group is both added to the document and stored
        // in the database.
        applyRulesPost( theGroupRoot, bFireEvent);
		
		RvLoader.finalizeImportAttributes(theGroupRoot, getFileName(), GroupFileFormat.RVM, bAddToDE, bStoreInDB, true, parameters.getWriteTransiantData(), parameters.getBOneSingleGroup(), fatherGroupNode, null, parameters.getReadOnly(), bFireEventGroupAdded, null, true, null, null, parameters.getRelatedTransientData());

		return theGroupRoot;
	}

	/**
	 * Assembly rules run before metadata rules, so metadata actions see the groups as already
	 * assembled.
	 */
	private void applyRulesPost( RvDEItemGroup groupRoot, boolean bFireEvent)
	{
		autoAssemble(groupRoot, bFireEvent);
		
		applyAddMetaRules( groupRoot, bFireEvent);
	}

	private void autoAssemble(RvDEItemGroup groupRoot, boolean bFireEvent)
	{
		// Groups are collected first and assembled afterwards, so the recursive walk finishes
		// before any group changes.
		List<RvDEItemGroup> vToAssemble = new ArrayList<>();
		// For each group apply rules to see if it should be assembled
		groupRoot.forAllChildrenRecursive((RvDEItemGroup groupChild) -> applyAssembleRules( groupChild, vToAssemble));

		// Do new assembly rules with 'action' line
		for ( RvDEItemGroup groupAssemble : vToAssemble)
		{
			// Locked groups and groups that are already assemblies are skipped; a group listed
			// once per matching ASSEMBLY action is checked again on each entry.
			if ( !groupAssemble.isLocked() && !groupAssemble.isAssembly())
				groupAssemble.assemble( bFireEvent);
		}
	}

	/**
	 * Hands a consumer to the current rule manager's walkNodes for this group; each ASSEMBLY
	 * action reached adds the group to vToAssemble once. It returns walkNodes's result and never
	 * assembles anything itself.
	 */
	public boolean applyAssembleRules(RvDEItemGroup group, List<RvDEItemGroup> vToAssemble)
	{
		Consumer<ITreeNode<IRvPropertyProvider>> whatToApply = (nodeRuleAction) ->
		{
			RuleAction a = (RuleAction) nodeRuleAction;
			if ( a.getType() != RuleAction.RuleActionType.ASSEMBLY)
				return;

			vToAssemble.add(group);
			Rvlog.logger.debug("Action: Assemble group " + group.name());
		};
		RvRuleManager man = RvRuleManager.getCurrent();
		if ( man.verbosity() > 2)
			Rvlog.logger.debug("Applying custom auto-assembly rules for " + group.name());
		return man.walkNodes( whatToApply, group);
	}

	private void applyAddMetaRules( RvDEItemGroup groupRoot, boolean bFireEvent)
	{
		groupRoot.forAllItemsRecursive( (RvDEItem item) -> addMetaImport( item, bFireEvent) );
	}

	/**
	 * A null item returns false before the rule manager is touched. Otherwise each ADD_META_IMPORT
	 * action reached adds its first parameter word as key and its second as value. An action with
	 * fewer than two parameters logs an error and adds nothing.
	 */
	public static boolean addMetaImport( RvDEBase item, boolean bFireEvent)
	{
		if ( item == null)
			return false;
		Consumer<ITreeNode<IRvPropertyProvider>> whatToApply = (nodeRuleAction) ->
		{
			RuleAction a = (RuleAction) nodeRuleAction;
			if ( a.getType() != RuleAction.RuleActionType.ADD_META_IMPORT)
				return;

			List<IElementCode> vParams = a.getParams();
			if ( vParams.size() < 2)
			{
				Rvlog.logger.error("Missing property args for adding metadata to item: " + item.name());
				return;
			}
			String sKey = vParams.get(0).getWord();
			String sValue = vParams.get(1).getWord();
			
			item.addMetadata(sKey, sValue, bFireEvent);
			Rvlog.logger.debug(String.format("Action: adding metadata %s = %s", sKey, sValue));
		};
	
		RvRuleManager man = RvRuleManager.getCurrent();
		if ( man.verbosity() > 2)
			Rvlog.logger.debug("Applying custom metadata rules for " + item.name());
		return man.walkNodes( whatToApply, item);
	}

	public RvLoaderRVM loadMergedOBS()
	{
		RvLoaderRVM loaderRVM = loadOBS();
		if ( loaderRVM == null)
			return null;
		
		RvBaseOBS nodeRootRVM = loaderRVM.getRootNode();
		if ( nodeRootRVM == null || RvUtil.isNullOrEmpty( nodeRootRVM.children()))
			return null;

		// Only the first child of the RVM root is matched against the attribute tree.
		RvBaseOBS nodeMainRVM = nodeRootRVM.children().get(0); // there is only one main group
	
		File fileAtt = getAttFile();
		
		// With no attribute file the RVM tree is still post-processed and returned, just without
		// attributes.
		if ( fileAtt.exists())
		{
			logMessage( RvMessageManager.KEY_INFOS, RvTranslation.getString("RvIoGroup.ttc.msgAttFile") + fileAtt.toString());
			if ( RvRuleManager.getCurrent().getcustomRulesFile() != null)
				logMessage( RvMessageManager.KEY_INFOS, RvTranslation.getString("RvIoGroup.ttc.msgRuleFile") + RvRuleManager.getCurrent().getcustomRulesFile());
			else
				logMessage( RvMessageManager.KEY_INFOS, RvTranslation.getString("RvIoGroup.ttc.msgRuleFileMissing"));
	
			// RvIoAtt reads the importer's current file, so the RVM file is saved here and put
			// back on both the empty-root path and the merge path.
			File fileRVM = getImporter().getFile();
			getImporter().setFile(fileAtt);
			RvIoAtt ioAtt = new RvIoAtt(getImporter());
			RvLoaderAtt loaderAtt = ioAtt.loadOBS();
			if ( loaderAtt.getRootNode() == null)
			{
				logMessage( RvMessageManager.KEY_INFOS, RvTranslation.getString("RvIoGroup.ttc.msgRuleRootATT"));
				getImporter().setFile(fileRVM);
				postProcessAllNodes( loaderRVM);
				return loaderRVM;
			}
			RvBaseOBS nodeRootATT = loaderAtt.getRootNode();
			String sRootIdRVM = nodeMainRVM.id();
			// Finds the attribute node whose id exactly equals the main RVM node's id
			// (case-sensitive); breadth-first order means the shallowest match wins.
			Predicate<RvBaseOBS> toTest = (RvBaseOBS node) -> node != null && sRootIdRVM.equals(node.id());
			RvBaseOBS nodeMainATT = bfsTree( nodeRootATT, toTest);
			if ( nodeMainATT == null)
				logMessage( RvMessageManager.KEY_INFOS, RvTranslation.getString("RvIoGroup.ttc.msgFailBFS", sRootIdRVM));
			else
				merge( nodeMainRVM, nodeMainATT);
			getImporter().setFile(fileRVM);
		}
		else
			logMessage( RvMessageManager.KEY_INFOS, RvTranslation.getString("RvIoGroup.ttc.msgAttFileMissing"));
	
		postProcessAllNodes( loaderRVM);

		return loaderRVM;
	}

	/**
	 * Visits nodes level by level from nodeRoot and returns the first node the predicate accepts,
	 * or null once the queue empties. Example: root R with children A and B, and C under A, is
	 * tested in the order R, A, B, C.
	 */
	@Nullable
	public static RvBaseOBS bfsTree( RvBaseOBS nodeRoot, Predicate<RvBaseOBS> predicate)
	{
		Deque<RvBaseOBS> queue = new ArrayDeque<>(); 
 
		queue.add(nodeRoot);
 
        while ( !queue.isEmpty())
        {
        	RvBaseOBS node = queue.pollFirst();
             
            if ( predicate.test(node))
            	return node;
 
            for (RvBaseOBS child : node.children())
            	queue.addLast(child);
        }
        return null;
	}

	/**
	 * Builds a loader for the project tied to the father group, with color settings if set, the
	 * debug primitive type list, the user matrix and the progress watcher. Any exception while
	 * parsing is logged and gives null.
	 */
	public RvLoaderRVM loadOBS()
	{
		RvImportOperation	parameters = getImporter();
		createProgressBar(parameters);
		RvProject project = RvProjectManager.getRelatedProject( parameters.getFatherGroupNode(), RvProject.class);
		RvLoaderRVM loader = new RvLoaderRVM( getImporter().getAppState(), project, parameters.getBOneSingleGroup(), true, true, m_messageMgr);
		if ( m_ColorSettings != null)
			loader.setColorSettings( m_ColorSettings);
		loader.primitiveTypesToImport = RvAppState.DEBUG_primitive_list_RVM;
		loader.setMatUserToProjMotor( parameters.getUserMatrixMotor());
		loader.setProgressWatcher( m_progressWatcher);

		try
		{
			loader.load( getFileName());
		}
		catch ( Exception e)
		{
			Rvlog.logger.error("Error trying to load " + getFileName());
			Rvlog.logger.error( Rvlog.toString(e));
			return null;
		}
		return loader;
	}

	private boolean postProcessAllNodes( RvLoaderRVM loader)
	{
		ExecutorService executor = Executors.newSingleThreadExecutor();
		RvBaseOBS	nodeRoot = loader.getRootNode();
		// postProcess returns at once with a future. Counts and stats are read from the loader
		// right after that, before the future is awaited.
		Future<Boolean> bRes = loader.postProcess( nodeRoot, executor);
		updateFinalResults( loader);
		try
		{
			// Waits up to ten days and returns the future's value. Interruption, a failed task or
			// a timeout logs a message and returns false.
			return bRes.get( 10, TimeUnit.DAYS).booleanValue();
		}
		catch ( InterruptedException e)
		{
			Rvlog.logger.error( Rvlog.toString(e));
			logMessage( RvMessageManager.KEY_ERROR, "Interruption du chargement du fichier !");
			// Restores the interrupt flag that catching InterruptedException cleared.
			Thread.currentThread().interrupt();
		}
		catch ( ExecutionException | TimeoutException e)
		{
			Rvlog.logger.error( "Error loading RVM file : " + m_importer.getFile().getPath());
			Rvlog.logger.error( Rvlog.toString(e));
			logMessage( RvMessageManager.KEY_ERROR, "Erreur lors du chargement du fichier !");
		}
		return false;
	}

	private void updateFinalResults( RvLoaderRVM loader)
	{
		m_iPrims = loader.getNbPrim();
		m_iPrimsSkipped = loader.getNbPrimNonInst();

		showStats();
	}

	/**
	 * Returns a new list holding the node's children, or an empty list when it has none, so
	 * callers can change the list without changing the node.
	 */
	public static List<RvBaseOBS> cloneChildren( RvBaseOBS nodeOBS)
	{
		List<RvBaseOBS> vNodesChildren;
		if ( RvUtil.isNullOrEmpty( nodeOBS.children()))
			vNodesChildren = new ArrayList<>();
		else
			vNodesChildren = new ArrayList<>( nodeOBS.children());
		
		return vNodesChildren;
	}

	/**
	 * Returns false when the ids differ, case-sensitively. Otherwise it copies the ATT text
	 * attributes onto the RVM node and returns true, even when some children stay unmatched; those
	 * are only logged.
	 */
	public boolean merge(@NotNull RvBaseOBS nodeRVM, @NotNull RvBaseOBS nodeATT)
	{
		if ( ! nodeRVM.id().equals(nodeATT.id()))
			return false;
		Rvlog.logger.debug("Found matching pair:\n\tRVM: " + nodeRVM.printPath() + "\n\tATT: " + nodeATT.printPath());
		if ( ! nodeRVM.getTextAttributes().isEmpty())
			Rvlog.logger.debug("Trying to overwrite non-empty RVM metadata! " + nodeRVM.printPath());
		nodeRVM.addTextAttributes( nodeATT.getTextAttributes());
		
		// If either side has no child list, only the attributes are merged.
		if ( nodeRVM.children() == null || nodeATT.children() == null)
			return true;

		int iTotalATT = nodeATT.children() == null ? 0 : nodeATT.children().size();
		int iTotalRVM = nodeRVM.children() == null ? 0 : nodeRVM.children().size();

		int iRemainingATT = iTotalATT;
		int iRemainingRVM = iTotalRVM;
		// Each RVM child is tried against the ATT children in order and stops at the first one
		// that merges; each success lowers both remainders by one. Example: RVM a,b,c with ATT
		// a,c,d leaves one RVM (b) and one ATT (d).
		for ( int i = 0; i < iTotalRVM; i++)
		{
			for ( int j = 0; j < iTotalATT; j++)
			{
				if (merge(nodeRVM.children().get(i), nodeATT.children().get(j)))
				{
					iRemainingATT--;
					iRemainingRVM--;
					break;
				}
			}
		}

		// Leftover ATT children may name primitives of the RVM node instead of child nodes; each
		// primitive whose name equals an ATT child id counts as matched on both sides.
		if ( iRemainingATT > 0 && ! RvUtil.isNullOrEmpty( nodeRVM.getPrimitives()))
		{
			List<RvPrimitive> vPrims = new ArrayList<>( nodeRVM.getPrimitives());
			int iRemainingPrims = nodeRVM.getPrimitives() == null ? 0 : nodeRVM.getPrimitives().size();
			for ( int i = 0; i < vPrims.size(); i++)
			{
				for ( int j = 0; j < nodeATT.children().size(); j++)
				{
					if (vPrims.get(i).getName().equals(nodeATT.children().get(j).id()))
					{
						Rvlog.logger.debug("Found matching primitive:\n\t" + nodeRVM.printPath() + "|" + vPrims.get(i).getName() + "\n\t" + nodeATT.children().get(j).printPath());
						iRemainingPrims--;
						iRemainingATT--;
						break;
					}
				}
			}
			// Primitives that no ATT child names are reported as missing.
			if ( iRemainingPrims > 0)
				logMessage(RvMessageManager.KEY_ERROR, "RVM-ATT : " + nodeRVM.printPath() + " manque " + iRemainingPrims + " primitive(s) RVM");
		}

		if ( iRemainingRVM > 0)
			logMessage(RvMessageManager.KEY_ERROR, "RVM-ATT : " + nodeRVM.printPath() + " manque " + iRemainingRVM + " occurrence(s) ATT.");
		if ( iRemainingATT > 0)
			logMessage(RvMessageManager.KEY_ERROR, "RVM-ATT : " + nodeATT.printPath() + " manque " + iRemainingATT + " occurrence(s) RVM.");
		
		// The success message appears only in the development environment, when at least one child
		// existed and every child on both sides was matched.
		if ( RvDebug.isDevelopmentEnvironment() && ( iTotalATT > 0 || iTotalRVM > 0) && ( iRemainingATT + iRemainingRVM == 0))
			logMessage("SUCCESS", "Merged " + nodeRVM.printPath() + " : " + iTotalATT + "+" + iTotalRVM + " ATT+RVM occurrence(s).");

		return true;
	}

	/**
	 * Logs the ids of the first iTotalATT ATT children and the first iTotalRVM RVM children, one
	 * comma-separated line per side.
	 */
	private static void printChildren(RvBaseOBS nodeRVM, RvBaseOBS nodeATT, int iTotalATT, int iTotalRVM)
	{
		String[] vATTs = new String[iTotalATT];
		String[] vRMVs = new String[iTotalRVM];
		for ( int i = 0; i < iTotalATT; i++)
			vATTs[i] = nodeATT.children().get(i).id();
		for ( int i = 0; i < iTotalRVM; i++)
			vRMVs[i] = nodeRVM.children().get(i).id();
		Rvlog.logger.debug("ATT children: " + String.join(", ", vATTs));
		Rvlog.logger.debug("RVM children: " + String.join(", ", vRMVs));
	}

	private File getAttFile()
	{
		File fileRVM = getImporter().getFile();
		// The attribute file sits in the RVM file's directory, named after the RVM base name with
		// the attribute extension; for example "model.rvm" gives "model" plus that extension.
		return new File( fileRVM.getParentFile(), FilenameUtils.getBaseName( fileRVM.getName()) + RvUtilFormat.EXT_ATT.getDotExt());
	}
}
