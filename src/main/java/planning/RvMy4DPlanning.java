/*
 * Keeps the in-memory planning model consistent: tasks from a tab-separated planning export or a
 * binary stream, volumes (scene items tied to activity ids), kinematics, animated objects,
 * scenarios and remote-controlled elements. Each mutator updates the shared lists, then reruns the
 * co-activity and move-conflict sweeps where the change can affect them, then notifies every
 * registered RvMy4DPlanningListener. The structure objects built in the constructor are handed
 * these same list instances. Scene-tree events arrive through onEventItem and onEventGroup and
 * become volume, animated-object and scenario updates. Loading follows a fixed order: read raw
 * records, rebuild the WBS tree and business lists, link successors, then resolve stored ids into
 * live kinematics, items, panels and task anchors before detection runs.
 */
package planning;

import algo.IRvElement4D;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.RvDEItemListener;
import app.deitem.RvElementStatusFlag;
import app.deitem.WriteBinaryParameters;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureListener;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import components.notification.MySurveyNotificationsManager;

import io.CountingDataInputStream;
import io.CountingDataOutputStream;
import io.rv3d.RvIoBinaryRV3D;
import io.rv3d.RvLoaderBinaryRV3D;

import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.event.EventListenerList;
import javax.swing.tree.TreePath;

import main.MySurveyAppState;

import notifications.IRvNotification;

import object.misc.RvCameraItem;
import object.obj3d.volumes.RvMeshItem;

import org.jdesktop.swingx.JXTreeTable;

import planning.helper.IRvTopChrono;
import planning.helper.KinematicHookObjectTimed;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.animatedObject.RvMy4DAnimatedObjectStructure;
import planning.my4DElement.coactivities.RvMy4DCoActivityElement;
import planning.my4DElement.coactivities.RvMy4DCoActivityStructure;
import planning.my4DElement.inconsistency.RvMy4DInconsistencyElement;
import planning.my4DElement.inconsistency.RvMy4DInconsistencyStructure;
import planning.my4DElement.kinematics.My4DynKinematic;
import planning.my4DElement.kinematics.My4DynKinematicElement;
import planning.my4DElement.kinematics.RvMy4DKinematicStructure;
import planning.my4DElement.moveConflict.RvMy4DMoveConflictElement;
import planning.my4DElement.moveConflict.RvMy4DMoveConflictStructure;
import planning.my4DElement.remoteControlObject.RvMy4DRemoteControlObjectStructure;
import planning.my4DElement.scenario.My4DynElement;
import planning.my4DElement.scenario.My4DynScenario;
import planning.my4DElement.scenario.My4DynScenarioElement;
import planning.my4DElement.scenario.RvMy4DynScenarioStructure;
import planning.my4DElement.tasks.My4DTask;
import planning.my4DElement.tasks.My4DTaskRoot;
import planning.my4DElement.tasks.RvMy4DActivityNode;
import planning.my4DElement.tasks.RvMy4DBusinessNode;
import planning.my4DElement.tasks.RvMy4DTaskStructure;
import planning.my4DElement.volumes.RvMy4DVolume;
import planning.my4DElement.volumes.RvMy4DVolumeStructure;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvFileChooser;
import util.RvSystemDef;
import util.RvTranslation;
import util.components.RvAlternateTableModel;
import util.components.RvAlternateTableNode;
import util.components.RvLinkagePanel;
import util.components.popup.RvPopupMenu;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.units.UnitOfTime;

import view.gen.RvPanel;

public class RvMy4DPlanning implements RvDEItemListener, RvGroupStructureListener
{
	/**
	 * Layout sizes that compile copies in and that updateScenarioYPosition and the drawing methods
	 * read back. They all stay zero until compile runs, which the constructor does once with the
	 * panel's constants.
	 */
	public class My4DPlanningSetting
	{
		public int m_horizontalHeader1 = 0;
		public int m_horizontalHeader2 = 0;
		/**
		 * Subtracted from the available width before predecessor and successor links are drawn.
		 */
		public int m_verticalHeader = 0;
		/**
		 * Height of one business or scenario row. Together with m_activityLineSize, it sets how
		 * far each row block pushes the next one down.
		 */
		public int m_businessLineSize = 0;
		public int m_activityLineSize = 0;
		public int m_iconeSize = 0;
	}
	
	/**
	 * Separates successor ids inside the successor column of the planning export. For example
	 * "12;15;" yields 12 and 15, and the empty piece after the last separator is dropped.
	 */
	private static final String DELIMITER                       = ";";
	private static final String NEW_LINE_SEPARATOR              = "\n";
	/**
	 * Name of the scene group that holds the items acting as volumes. getMy4DGroup looks the group
	 * up by this name and creates it when it is absent.
	 */
	private static final String my4DGroupName                                = "VOLUMES MY4D";
	/**
	 * Name of the scene group that holds animated items and groups. getAnimatedObjetMy4DGroup
	 * resolves it the same way.
	 */
	private static final String animatedObjetMy4DGroupName                                = "OBJETS ANIMES MY4D";
		
	/** Id du format de fichier MY4D */
	public static final String MY4D_FORMAT_VERSION              = "v1.4";
	/** Id du format de fichier MySurvey **/
	public static final String MYSURVEY_FORMAT_VERSION          = "v1.2";
	
	/**
	 * Chooses the branch used when importPlanning2 reads the Texte1 column, and gates the console
	 * message after a VR export.
	 */
	private static final boolean allIs4D                        = false;
		
	/********************
	Attributs
	********************/

	private ArrayList<RvMy4DBusinessNode                   >    m_businessList                           = new ArrayList<RvMy4DBusinessNode>();
	/**
	 * The co-activity, move-conflict and inconsistency structures are refilled through instantiate
	 * each time the matching detection runs. The other structures receive this object's own lists
	 * in the constructor.
	 */
	private RvMy4DCoActivityStructure                     m_coActivityStructure                     = null;
	private RvMy4DInconsistencyStructure   m_inconsistencyStructure                 = null;
	private RvMy4DMoveConflictStructure                    m_moveConflictStructure                   = null;
	private RvMy4DVolumeStructure                           m_volumeStructure                         = null;	
	private RvMy4DynScenarioStructure       m_scenarioStructure                       = null;
	private RvMy4DTaskStructure 							m_taskStructure                           = null;	
	private RvMy4DKinematicStructure 						m_kinematicStructure                      = null;
	private RvMy4DAnimatedObjectStructure 					m_animatedObjectStructure                = null;
	private RvMy4DRemoteControlObjectStructure 				m_remoteControlObjectStructure            = null;
	/**
	 * May be null. getMy4DGroup and getAnimatedObjetMy4DGroup then return null instead of touching
	 * the project.
	 */
	private MySurveyAppState m_appState                     = null;
	
	/**
	 * Holds only RvMy4DPlanningListener entries. Every acknowledge method fetches them through
	 * getListeners and calls each one in turn.
	 */
	private final EventListenerList                       m_listeners                               = new EventListenerList(); 
	/**
	 * Volumes in load order. addVolume_DUM keeps entries distinct, and getVolume finds an entry by
	 * the identity of its item.
	 */
	private ArrayList<RvMy4DVolume>	            m_volumes                                 = new ArrayList<RvMy4DVolume>();
	My4DPlanningSetting   m_planningSetting                                 = new My4DPlanningSetting();

	/**
	 * Rebuilt by buildTaskTree from WBS codes. It is null until the first planning import or
	 * binary read.
	 */
	private My4DTaskRoot m_taskTree;
	/**
	 * Holds every imported task, keyed by its id string. TreeMap order is lexical, so "10" sorts
	 * before "9". That order drives tree building, inconsistency numbering and the task section of
	 * writeBinary.
	 */
	private TreeMap<String, My4DTask> m_taskHashMap                                 = new TreeMap<String, My4DTask>();
	/**
	 * Maps header text to column index for the last planning import. It is replaced on each import
	 * or binary read and written back by writeBinary.
	 */
	private HashMap<String, Integer> m_columnNames      = new HashMap<String, Integer>();
	/**
	 * Built from the header of the file read by importKinematic(String). It stays null until such
	 * an import.
	 */
	private HashMap<String, Integer> m_kinematicColumnNames;
	private ArrayList<My4DynKinematic>  m_kinematics                                 = new ArrayList<My4DynKinematic>();
	private ArrayList<My4DynScenario>        m_scenarios                               = new ArrayList<My4DynScenario>();
	/**
	 * When false, compile lays out only the businesses flagged by getIsMy4Data, and unflagged ones
	 * take no vertical space.
	 */
	private boolean 										m_bDisplayAllTask                = true; 
	/**
	 * Holds the businesses flagged by getIsMy4Data, rebuilt after each import. It is the list
	 * handed to the task structure.
	 */
	private ArrayList<My4DTask>                  m_taskList                              = new ArrayList<My4DTask>();
	/**
	 * Items, groups and panels that scenarios may move. It is shared with the animated-object
	 * structure, walked by move-conflict detection and written as a tagged section.
	 */
	private ArrayList<IRvElement4D> m_animatedObjects                            = new ArrayList<IRvElement4D>();
	/**
	 * Kept apart from m_scenarios. It only parents the remote-control elements, so they are
	 * written and read like scenario elements.
	 */
	private My4DynScenario m_remotedControlObjectRoot = null;
	private ArrayList<My4DynScenarioElement>    m_remotedControlObjects                   = new ArrayList<My4DynScenarioElement>(); 
	/**
	 * Refilled from scratch by detectMoveTransformableItemConflict. drawSelectmoveConflict draws
	 * from it.
	 */
	private ArrayList<RvMy4DMoveConflictElement>          m_moveConflictList                        = new ArrayList<RvMy4DMoveConflictElement>();

	/**
	 * Cached by getMy4DGroup each time that method resolves the group by name. Code that
	 * dereferences this field calls getMy4DGroup first.
	 */
	private RvDEItemGroup m_my4dGroup = null;
	

	/**
	 * Cached by getAnimatedObjetMy4DGroup on each call, the same way as m_my4dGroup.
	 */
	private RvDEItemGroup m_animatedObjetMy4dGroup = null;

	/**
	 * Returns the live list, not a copy. Changing it directly skips the layout refresh and
	 * listener calls that the add and remove methods perform.
	 */
	public ArrayList<RvMy4DBusinessNode> getBusinessList()
	{
		return m_businessList;
	}

	public RvMy4DCoActivityStructure getCoActivityStructure()
	{
		return m_coActivityStructure;
	}
	
	public RvMy4DInconsistencyStructure getInconsistencyStructure()
	{
		return m_inconsistencyStructure;
	}
	
	public RvMy4DMoveConflictStructure getMoveConflictStructure()
	{
		return m_moveConflictStructure;
	}
	
	public RvMy4DVolumeStructure getVolumeStructure()
	{
		return m_volumeStructure;
	}
	
	public RvMy4DynScenarioStructure getScenarioStructure()
	{
		return m_scenarioStructure;
	}
	
	public RvMy4DTaskStructure getTaskStructure()
	{
		return m_taskStructure;
	}

	public RvMy4DKinematicStructure getKinematicStructure()
	{
		return m_kinematicStructure;
	}
	
	public RvMy4DAnimatedObjectStructure getAnimatedObjectStructure()
	{
		return m_animatedObjectStructure;
	}
	
	public RvMy4DRemoteControlObjectStructure getRemoteControlObjectStructure()
	{
		return m_remoteControlObjectStructure;
	}

	public MySurveyAppState getAppState()
	{
		return m_appState;
	}
	
	public void addListener(RvMy4DPlanningListener listener )
	{
		m_listeners.add(RvMy4DPlanningListener.class, listener );
	}
	
	public void removeListener(RvMy4DPlanningListener listener )
	{
		m_listeners.remove(RvMy4DPlanningListener.class, listener );
	}
	
	public RvMy4DPlanningListener [] getListeners()
	{
		return m_listeners.getListeners(RvMy4DPlanningListener.class);
	}

	public ArrayList<RvMy4DVolume> getVolumes()
	{
		return m_volumes;
	}

	/**
	 * Matches through getVolume, so only the exact item object counts. Another item with identical
	 * content is not found.
	 */
	public boolean containsVolume(RvDEItem item)
	{
		if (getVolume(item) != null)
			return true;
		
		return false;
	}
	
	public boolean containsVolume(RvMy4DVolume volume)
	{
		return m_volumes.contains(volume);
	}
	
	/**
	 * Linear scan comparing item references. It returns the first volume wrapping the item, or
	 * null.
	 */
	public RvMy4DVolume getVolume(RvDEItem item)
	{
		for (RvMy4DVolume volume : m_volumes)
		{
			if (volume.getItem() == item)
				return volume;
		}

		return null;
	}
	
	public TreeMap<String, My4DTask> getTaskHashMap()
	{
		return m_taskHashMap;
	}
	
	public HashMap<String, Integer> getColumnNames()
	{
		return m_columnNames;
	}
	
	public HashMap<String, Integer> getKinematicColumnNames()
	{
		return m_kinematicColumnNames;
	}
	
	public ArrayList<My4DynKinematic> getKinematics()
	{
		return m_kinematics;
	}
	
	public ArrayList<My4DynScenario> getScenarios()
	{
		return m_scenarios;
	}
	
	public boolean getDislayAllTaskStatus()
	{
		return m_bDisplayAllTask;
	}
	
	public void setDislayAllTaskStatus( boolean bValue )
	{
		m_bDisplayAllTask = bValue;
	}
	
	public ArrayList<My4DTask> getTaskList()
	{
		return m_taskList;
	}
	
	public ArrayList<IRvElement4D> getTransformableItemList()
	{
		return m_animatedObjects;
	}
	
	public My4DynScenario getRemotedControlObjectRoot()
	{
		return m_remotedControlObjectRoot;
	}
	
	public ArrayList<My4DynScenarioElement> getRemotedObjects()
	{
		return m_remotedControlObjects;
	}
	
	public ArrayList<RvMy4DMoveConflictElement> getMoveConfictList()
	{
		return m_moveConflictList;
	}
	
	public My4DPlanningSetting getPlanningSetting()
	{
		return m_planningSetting;
	}
	
	/**
	 * Builds a fresh list on each call, in m_scenarios order, holding only the scenarios whose
	 * active flag is set. Callers that loop over it call it repeatedly, and each call rescans all
	 * scenarios.
	 */
	public ArrayList<My4DynScenario> getActifScenarios()
	{
		ArrayList<My4DynScenario> actifScenarios = new ArrayList<My4DynScenario>();
		for( My4DynScenario scenario : m_scenarios )
		{
			if ( scenario.getActifStatut() == true )
				actifScenarios.add( scenario );
		}
		
		return actifScenarios;
	}
	
	/**
	 * Scans either the active scenarios or all of them for elements that reference the kinematic
	 * by identity. With bObtainEntireList false it returns at the first match, so the result holds
	 * at most one element. The result is an empty list when nothing uses the kinematic.
	 */
	public ArrayList<My4DynScenarioElement> isKinematicUsedInAScenarioElt( My4DynKinematic kinematic, boolean bSearchInActiveScenarioList, boolean bObtainEntireList )
	{
		ArrayList<My4DynScenarioElement> scenarioEltListContainingKinematic = new ArrayList<My4DynScenarioElement>();
		
		ArrayList<My4DynScenario> scenarioList = null;
		if ( bSearchInActiveScenarioList == true )
			scenarioList = getActifScenarios();
		else
			scenarioList = getScenarios();
		
		for( My4DynScenario scenario : scenarioList )
		{
			for( My4DynElement elt : scenario.getChildren() )
			{
				// Every child of a scenario is taken to be a My4DynScenarioElement. Any other
				// child type throws ClassCastException here.
				My4DynScenarioElement scenarioElt = (My4DynScenarioElement)elt;
				
				if ( scenarioElt.getKinematic() == kinematic )
				{
					scenarioEltListContainingKinematic.add( scenarioElt );
					
					if ( bObtainEntireList == false )
						return scenarioEltListContainingKinematic;
				}
			}
		}

		
		return scenarioEltListContainingKinematic;
	}
	
	/**
	 * Finds, by identity, the remote-control element that drives the given object, or returns
	 * null.
	 */
	public My4DynScenarioElement containsInRemotedObjectList( IRvElement4D animatedObject )
	{
		for( My4DynScenarioElement scenarioElt : getRemotedObjects() )
		{
			if ( scenarioElt.getTransformableItem() == animatedObject )
			{
				return scenarioElt;
			}
		}
		
		return null;
	}	
	
	
	/**
	 * Returns the earliest start among active scenarios, or the current time when none is active.
	 * For active scenarios starting on the 3rd and the 1st, the 1st wins. On equal dates the first
	 * one found is kept, because before is strict.
	 */
	public Calendar getMediaPlayerPreferredStartDate()
	{
		ArrayList<My4DynScenario> actifScenario = getActifScenarios();
		
		if ( actifScenario.isEmpty() == true )
			return Calendar.getInstance();
		
		Calendar minDate = null;
		for( My4DynScenario scenario : actifScenario )
		{
			if ( minDate == null )
				minDate = scenario.getStartDate();
			else
			{	
				if ( scenario.getStartDate().getTime().before( minDate.getTime() ) == true )
				{
					minDate = scenario.getStartDate();
				}
			}
		}
		
		return minDate;
	}
	
	/**
	 * Delegates to getMediaPlayerPreferredStartDate, so both give the same date.
	 */
	public Calendar getFirstScenarioStartDate()
	{
		return getMediaPlayerPreferredStartDate();
	}
	
	/**
	 * Returns the latest end among active scenarios, or the current time when none is active. On
	 * equal dates the first one found is kept, because after is strict.
	 */
	public Calendar getLastScenarioEndDate()
	{
		ArrayList<My4DynScenario> actifScenario = getActifScenarios();
		
		if ( actifScenario.isEmpty() == true )
			return Calendar.getInstance();
		
		Calendar maxDate = null;
		for( My4DynScenario scenario : actifScenario )
		{
			if ( maxDate == null )
				maxDate = scenario.getEndDate();
			else
			{	
				if ( scenario.getEndDate().getTime().after( maxDate.getTime() ) == true )
				{
					maxDate = scenario.getEndDate();
				}
			}
		}
		
		return maxDate;
	}
	
	/**
	 * Order matters here. The two scene groups are resolved and emptied first. Volumes and
	 * animated objects are then rebuilt from items still tagged in the tree. The structures are
	 * created over the filled lists, and compile stores the layout sizes that later scenario
	 * positioning reads.
	 */
	public RvMy4DPlanning(MySurveyAppState appState)
	{
		m_appState = appState;
		
		// Called for its side effect of setting m_my4dGroup, which the next line dereferences.
		getMy4DGroup();
		m_my4dGroup.removeAllChildren(true, true);
		
		getAnimatedObjetMy4DGroup();
		m_animatedObjetMy4dGroup.removeAllChildren(true, true);
		
		// on recupere les objets My4D qui sont deja dans l'arbre
		List<RvDEItem> my4DItemsCurrentlyInTheDE = getMy4DItemsInDE();
		// Only items carrying LINKED_ACTIVITIES metadata become volumes. The value is a
		// '#'-separated id list; for example, "12#15 # 20" gives 12, 15 and 20 after trimming.
		if ( my4DItemsCurrentlyInTheDE != null )
		{
			for( RvDEItem item : my4DItemsCurrentlyInTheDE )
			{
				// recuperer l'item et l'ajouter dans la m_volumes
				String linkedActivityIds = (String)item.getMetadata("LINKED_ACTIVITIES");
				if ( linkedActivityIds != null )
				{
					item.setTransparency(0.5f, true);
					
					RvMy4DVolume volume = new RvMy4DVolume(this,item);
					ArrayList<String> activityIdList = new ArrayList<String>();
					String tmpSplit[] = linkedActivityIds.split("#");
					for ( int i=0; i<tmpSplit.length; i++ )
						activityIdList.add( tmpSplit[i].trim() );
					// The ids are stored as a raw list because no tasks exist yet at construction.
					// readBinary matches such lists against task ids once the tasks are loaded.
					volume.setActivityIdList_tmp( activityIdList );
					
					addVolume_DUM( volume );
				}
			}
		}
		
		// Direct items of the animated-objects group are registered again. Each registration fires
		// animatedObjectCreated and re-stamps the item's group assignment.
		ArrayList<RvDEItem> animatedObjectMy4DItemsInDE = getAnimatedObjectMy4DItemsInDE();
		if ( animatedObjectMy4DItemsInDE != null )
		{
			for( RvDEItem animatedObject : animatedObjectMy4DItemsInDE )
			{
				addAnimatedObject( animatedObject );
			}
		}
		
		ArrayList<RvGroupStructureNode> animatedObjectMy4DItemGroupsInDE = getAnimatedObjectMy4DItemGroupsInDE();
		if ( animatedObjectMy4DItemsInDE != null )
		{
			// Child group nodes of the animated-objects group are registered as groups. For
			// groups, addAnimatedObject only records them and notifies listeners.
			for( RvGroupStructureNode node : animatedObjectMy4DItemGroupsInDE )
			{
				addAnimatedObject( node.getItemGroup() );
			}
		}
	
		// The structures are created after the lists are filled and receive the same list
		// instances that this class later mutates.
		m_coActivityStructure = new RvMy4DCoActivityStructure(m_appState);
		m_moveConflictStructure = new RvMy4DMoveConflictStructure(m_appState);
		m_inconsistencyStructure = new RvMy4DInconsistencyStructure(m_appState);
		m_volumeStructure = new RvMy4DVolumeStructure( this, m_appState, m_volumes );
		m_scenarioStructure = new RvMy4DynScenarioStructure( this, m_appState, m_scenarios );
		m_taskStructure = new RvMy4DTaskStructure( this, m_appState, m_taskList );
		m_kinematicStructure = new RvMy4DKinematicStructure( this, m_appState, m_kinematics );
		
		m_animatedObjectStructure = new RvMy4DAnimatedObjectStructure( this, m_appState, m_animatedObjects );
		// Hidden root scenario that parents remote-control elements. It must exist before
		// addRemoteControlObject or readBinary use it.
		m_remotedControlObjectRoot = new My4DynScenario( this );
		m_remoteControlObjectStructure = new RvMy4DRemoteControlObjectStructure( this, m_appState, m_remotedControlObjects );

		// Stores the panel's layout sizes and lays out the business list, which is still empty at
		// this point.
		compile( RvPanelTaskPlanning.HORIZONTAL_HEARDER_LINE_POS,
				RvPanelTaskPlanning.HORIZONTAL_HEARDER_LINE_POS2,
				RvPanelTaskPlanning.VERTICAL_HEARDER_LINE_POS,
				RvPanelTaskPlanning.BUSINESS_LINE_SIZE,
				RvPanelTaskPlanning.ACTIVITY_LINE_SIZE,
				RvPanelTaskPlanning.ICONE_SIZE );
	}
	
	/**
	 * Registers the object once, but fires animatedObjectCreated on every call, duplicates
	 * included. A scene item is also stamped as modified and moved into the animated-objects group
	 * by group id. A group gets no further handling.
	 */
	public void addAnimatedObject( IRvElement4D animatedObject )
	{
		if (m_animatedObjects.contains(animatedObject) == false)
		{	
			m_animatedObjects.add( animatedObject );
		}

		acknowledgeAnimatedObjectCreated( animatedObject );
		
		if( animatedObject instanceof RvDEItem )
		{
			RvDEItem item = (RvDEItem)animatedObject;
			RvDEItemGroup sourceGrp = item.getGroup();
			RvDEItemGroup destinationGrp = getAnimatedObjetMy4DGroup();
			
			item.setDateModified(new Date(), true);
			// Reassigning the group id is what makes the tree show the item under the
			// animated-objects group.
			item.setItemGroupId_insideCurrentProject( destinationGrp.id(), true);
			destinationGrp.setDateModified(new Date(), true);
		}
		else
		if( animatedObject instanceof RvDEItemGroup )
		{

		}
	}
	
	/**
	 * Adds the element to the list and to the hidden root scenario only once, but fires
	 * remoteControlObjectCreated on every call.
	 */
	public void addRemoteControlObject( My4DynScenarioElement remoteControlObject )
	{
		if ( m_remotedControlObjects.contains( remoteControlObject ) == false )
		{
			m_remotedControlObjects.add( remoteControlObject );
			
			m_remotedControlObjectRoot.addScenarioElement( remoteControlObject );
		}

		acknowledgeRemoteControlObjectCreated( remoteControlObject );
	}
	
	/**
	 * Static helper. It builds a camera from the view matrix and field of view, names it "Camera"
	 * and stamps its creation time. It then adds the camera to the default group of the active
	 * project and fires STRUCTURE_MODIFIED so the tree refreshes. The project argument goes only
	 * to the camera constructor; placement always uses the active project.
	 */
	public static void createNewCamera(Matrices.Mat4f mtx, float fov, RvProject project)
	{
		RvCameraItem camera = new RvCameraItem(RvAppState.getCurrent(), project);
		camera.setParameters_DUM(mtx, fov);
		camera.name("Camera", true);
		
		Date dateCreation = new Date();
		camera.setDateCreation(dateCreation);

		RvProject activeProject = RvSelectionManager.getActiveProject();
		RvDE activeDE = activeProject.getDE();
		RvGroupStructure activityStructure = activeProject.getGroupStructure();
		RvSiteStructure site = activeProject.getSiteStructure();
		
		RvDEItemGroup defaultGroup = activeDE.getDefaultGroup();
		RvGroupStructureNode defaultGroupNode = defaultGroup.getGroupStructureNode();

		activeDE.processAddItem(camera, defaultGroupNode);
		RvGroupStructure structure = defaultGroupNode.structure();
		structure.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, defaultGroupNode, false, null);


	}
	/**
	 * Applies the same per-object handling as addAnimatedObject to each entry, including one
	 * created event per entry. A null list does nothing.
	 */
	public void addAnimatedObjects( ArrayList<IRvElement4D> animatedObjects )
	{
		if ( animatedObjects == null )
			return;
		
		for( IRvElement4D animatedObject : animatedObjects )
		{
			if (m_animatedObjects.contains(animatedObject) == false)
			{	
				m_animatedObjects.add( animatedObject );
			}
	
			acknowledgeAnimatedObjectCreated( animatedObject );
			
			if( animatedObject instanceof RvDEItem )
			{
				RvDEItem item = (RvDEItem)animatedObject;
				RvDEItemGroup sourceGrp = item.getGroup();
				RvDEItemGroup destinationGrp = getAnimatedObjetMy4DGroup();
				
				item.setDateModified(new Date(), true);
				item.setItemGroupId_insideCurrentProject( destinationGrp.id(), true);
				destinationGrp.setDateModified(new Date(), true);
			}
			else
			if( animatedObject instanceof RvDEItemGroup )
			{
	
			}
		}
	}
	
	/**
	 * Returns true, and fires animatedObjectDeleted, only when the object was registered. Scenario
	 * elements that move it are not touched here; acknowledgeItemDeleted handles them.
	 */
	public boolean removeAnimatedObject( IRvElement4D animatedObject )
	{
		if (m_animatedObjects.contains(animatedObject) == true)
		{	
			m_animatedObjects.remove( animatedObject );
			
			acknowledgeAnimatedObjectDeleted( animatedObject );
			
			return true;
		}
		
		return false;
	}
	
	public boolean isAnimatedObjectListContains( RvDEItem item )
	{
		return m_animatedObjects.contains( item );
	}
	
	/**
	 * Walks every item of the active project's tree recursively and keeps those carrying
	 * LINKED_ACTIVITIES metadata. It returns null when the project has no DE, and an empty list
	 * when there is no group structure. An active project is required, since it is dereferenced at
	 * once.
	 */
	public List<RvDEItem> getMy4DItemsInDE()
	{
		RvProject activeProject = RvSelectionManager.getActiveProject();
		RvDE activeDE = activeProject.getDE();
		
		if ( activeDE == null )
			return null;
		
		final List<RvDEItem> my4DItems = new ArrayList<RvDEItem>();
		if ( activeDE.getGroupStructure() != null )
		{
			activeDE.getGroupStructure().root().forAllItemsRecursive(item -> {
				String linkedActivityIds = (String)item.getMetadata("LINKED_ACTIVITIES");
				if ( linkedActivityIds != null )
				{	
					my4DItems.add( item );
				}
			});
		}
		return my4DItems;
		
	}
	
	/**
	 * Copies the direct items of the animated-objects group; nested items are not included.
	 * Returns null when there is no app state.
	 */
	public ArrayList<RvDEItem> getAnimatedObjectMy4DItemsInDE()
	{
		if ( getAnimatedObjetMy4DGroup() == null)
			return null;
		
		ArrayList<RvDEItem> animatedObjectMy4DItems = new ArrayList<RvDEItem>();
		
		List<RvDEItem> items = getAnimatedObjetMy4DGroup().items();
		
		animatedObjectMy4DItems.addAll( items );
		
		return animatedObjectMy4DItems;
	}

	/**
	 * Copies the child group nodes of the animated-objects group node, one level deep. Returns
	 * null when there is no app state.
	 */
	public ArrayList<RvGroupStructureNode> getAnimatedObjectMy4DItemGroupsInDE()
	{
		if ( getAnimatedObjetMy4DGroup() == null)
			return null;
		
		RvGroupStructureNode animatedObjetMy4DGroupNode = getAnimatedObjetMy4DGroup().getGroupStructureNode();
		
		List<RvGroupStructureNode> children = animatedObjetMy4DGroupNode.children();
		
		ArrayList<RvGroupStructureNode> animatedObjectMy4DItemGroups = new ArrayList<RvGroupStructureNode>();
		animatedObjectMy4DItemGroups.addAll( children );
		
		return animatedObjectMy4DItemGroups;
	}
	
	/**
	 * Adds without firing any event and without rerunning co-activity detection. Callers notify
	 * separately when needed.
	 */
	public void addVolume_DUM( RvMy4DVolume volume )
	{
		if ( m_volumes.contains( volume ) == false )
		{	
			m_volumes.add( volume );
		}
	}
	
	public void removeVolume_DUM( RvMy4DVolume volume )
	{
		m_volumes.remove( volume );
	}
	
	public void addScenario( My4DynScenario scenario )
	{
		addScenario( scenario, true );
	}
	
	/**
	 * Adds the scenario once, then restacks every scenario row, because a new scenario shifts the
	 * rows below it. Passing false for bFireEvent lets bulk loaders skip the created event and the
	 * conflict detection it can trigger.
	 */
	public void addScenario( My4DynScenario scenario, boolean bFireEvent )
	{
		if ( m_scenarios.contains( scenario ) == false )
		{	
			m_scenarios.add( scenario );
		}
		
		updateScenarioYPosition( null );
		
		if ( bFireEvent == true )
			acknowledgeScenarioCreated( scenario );
	}

	public void addKinematic( My4DynKinematic kinematic )
	{
		addKinematic( kinematic, true );
	}
	
	/**
	 * Adds the kinematic once. The event flag works as in addScenario, but no layout is involved.
	 */
	public void addKinematic( My4DynKinematic kinematic, boolean bFireEvent )
	{
		if ( m_kinematics.contains( kinematic ) == false )
		{	
			m_kinematics.add( kinematic );
		}
		
		if ( bFireEvent == true )
			acknowledgeKinematicCreated( kinematic );
	}

	/**
	 * Unknown kinematics are ignored. Otherwise every scenario element using the kinematic is
	 * detached. kinematicDeleted fires first, then a single scenariosModified for the touched
	 * scenarios, which refreshes their times and conflicts. A scenario with several such elements
	 * appears once per element in that list.
	 */
	public void deleteKinematic( My4DynKinematic kinematic )
	{
		if ( m_kinematics.contains( kinematic ) == false )
			return;
		
		m_kinematics.remove( kinematic );

		ArrayList<My4DynScenario> scenariosModified = new ArrayList<My4DynScenario>();
		
		for( My4DynScenario scenario : m_scenarios )
		{
			for( My4DynElement elt : scenario.getChildren() )
			{
				My4DynScenarioElement scenarioElt = (My4DynScenarioElement)elt;
				if ( scenarioElt.getKinematic() != null )
				{
					if ( scenarioElt.getKinematic().equals(kinematic) )
					{
						scenarioElt.setKinematic( null );
						scenariosModified.add( scenario );
					}
				}
			}
		}

		acknowledgeKinematicDeleted( kinematic );
		
		
		if ( scenariosModified != null && scenariosModified.size() > 0 )
			acknowledgeScenariosModified( scenariosModified );
		
	}	
	
	/**
	 * Restacks all scenario rows before notifying, since a changed child count changes row
	 * heights.
	 */
	public void updateScenario(My4DynScenario scenario)
	{
		updateScenarioYPosition( null );

		acknowledgeScenarioModified(scenario);
		
	}
	
	public void updateKinematic( My4DynKinematic kinematic )
	{
		acknowledgeKinematicModified( kinematic );
	}
	
	/**
	 * Detaches the scenario from its task anchor before restacking rows and firing
	 * scenarioDeleted. When the anchor is an RvMy4DActivityNode, acknowledgeActivityModified also
	 * runs, which reruns both detections and notifies activity listeners.
	 */
	public void removeScenario(My4DynScenario scenario)
	{
		if ( m_scenarios.contains( scenario ) == true )
		{
			m_scenarios.remove( scenario );
			
			IRvTopChrono topChronoAnchor = scenario.getTopChronoAnchor();
			if ( topChronoAnchor != null && topChronoAnchor instanceof My4DTask )
			{
				My4DTask task = (My4DTask)topChronoAnchor;
				task.removeScenario( scenario );
			}
			
			updateScenarioYPosition( null );
			
			acknowledgeScenarioDeleted( scenario );
			
			if ( topChronoAnchor != null && topChronoAnchor instanceof RvMy4DActivityNode )
			{
				acknowledgeActivityModified( (RvMy4DActivityNode)topChronoAnchor );
			}
		}
	}

	/**
	 * Removes the element from its parent scenario's children directly, then restacks rows and
	 * fires scenarioModified. An element without a parent is ignored.
	 */
	public void removeScenarioElement(My4DynScenarioElement scenarioElt)
	{
		My4DynScenario scenario = (My4DynScenario)scenarioElt.getParent();

		if ( scenario != null )
		{
			scenario.getChildren().remove( scenarioElt );
			updateScenarioYPosition( null );
			acknowledgeScenarioModified( scenario );
		}
	}
	
	/**
	 * Fires remoteControlObjectDeleted only when the element was in the list.
	 */
	public void removeRemoteControlObject(My4DynScenarioElement scenarioElt)
	{
		if ( m_remotedControlObjects.contains( scenarioElt ) == true )
		{
			m_remotedControlObjects.remove( scenarioElt );
			
			acknowledgeRemoteControlObjectDeleted( scenarioElt );
		}
	}	
	
	/**
	 * Copies the layout sizes into m_planningSetting and points every task back at this planning.
	 * It then gives each displayed business its vertical start, stacking rows down from
	 * horizontalHeader2. With horizontalHeader2 40, businessLineSize 20, activityLineSize 15 and a
	 * first business of 3 activities, the next business starts at 40 + 20 + 3*15 = 105. It always
	 * returns true.
	 */
	public boolean compile( int horizontalHeader1,
			                int horizontalHeader2,
			                int verticalHeader, 
			                int businessLineSize, 
			                int activityLineSize,
			                int iconeSize)
	{
		m_planningSetting.m_horizontalHeader1 = horizontalHeader1;
		m_planningSetting.m_horizontalHeader2 = horizontalHeader2;
		m_planningSetting.m_verticalHeader = verticalHeader;
		m_planningSetting.m_businessLineSize = businessLineSize;
		m_planningSetting.m_activityLineSize = activityLineSize;
		m_planningSetting.m_activityLineSize = activityLineSize;
		m_planningSetting.m_iconeSize = iconeSize;
		
		int currentLinePos = horizontalHeader2;
		
		if ( m_taskHashMap != null )
		{
			for ( Map.Entry<String, My4DTask> mapentry : m_taskHashMap.entrySet() )
			{
				String key = mapentry.getKey ();
				My4DTask task = mapentry.getValue();
				// The back-pointer is set on every task, whether or not it is displayed.
				task.setMy4DPlanning( this );
			}
		}
		
		if ( m_businessList != null )
		{
			for ( int i=0; i<m_businessList.size(); i++ )
			{	
				RvMy4DBusinessNode business = m_businessList.get(i);
				
				// With display-all off, unflagged businesses are skipped entirely, so the rows
				// after them close up.
				if ( (getDislayAllTaskStatus() == false && business.getIsMy4Data() == true) ||
					 (getDislayAllTaskStatus() == true ))
				{
					business.compile( currentLinePos );
					
					currentLinePos += m_planningSetting.m_businessLineSize + (m_planningSetting.m_activityLineSize*business.getChildren().size());
				}
			}

			return true;
		}
		
		return true;
	}
	
	/**
	 * Uses the same stacking as compile, applied to scenarios. When a scenario is given, only that
	 * one is placed, at horizontalHeader2, as when it is shown alone. Otherwise all scenarios are
	 * stacked in list order. It relies on compile having stored the sizes, and always returns
	 * true.
	 */
	public boolean updateScenarioYPosition( My4DynScenario scenarioToDisplayed )
	{
		int currentLinePos = m_planningSetting.m_horizontalHeader2;

		if (scenarioToDisplayed != null )
		{
			scenarioToDisplayed.compile( currentLinePos );
			
			currentLinePos += m_planningSetting.m_businessLineSize + (m_planningSetting.m_activityLineSize*scenarioToDisplayed.getChildren().size());

			return true;
		}

		for ( int i=0; i<m_scenarios.size(); i++ )
		{	
			My4DynScenario scenario = m_scenarios.get(i);
			scenario.compile( currentLinePos );
			
			currentLinePos += m_planningSetting.m_businessLineSize + (m_planningSetting.m_activityLineSize*scenario.getChildren().size());
		}
		
		return true;
	}

	public void linkVolumnToActivity( RvDEItem item )
	{
		itemLinkFrame( item );
	}
	
	/**
	 * Opens a window that lists the flagged businesses and their flagged activities. Each row is
	 * checked when it already holds the item as a volume. Left clicks in the check column link or
	 * unlink the item; right clicks open a popup menu for the row's task.
	 */
	private void itemLinkFrame( RvDEItem item )
	{
		// The root wraps an empty My4DTask placeholder that the business rows hang from.
		RvAlternateTableModel modele = new RvAlternateTableModel( new RvAlternateTableNode( new My4DTask(), false, false ));
		
		RvAlternateTableNode rootEntry = modele.getRootEntry();
		
		for ( int i=0; i<m_businessList.size(); i++ ) 
		{
			RvMy4DBusinessNode business = m_businessList.get(i);
			
			if ( business.getIsMy4Data() == true )
			{
				// A business row is checked when the business reports containing the item. Only
				// activities flagged by getIsMy4Data are added under it.
				RvAlternateTableNode subEntry = new RvAlternateTableNode( business, business.containsVolume( item ), false );
				
				for ( int j=0; j<business.getChildren().size(); j++ )
				{	
					RvMy4DActivityNode activity = (RvMy4DActivityNode)business.getChildren().get(j);
					
					if ( activity.getIsMy4Data() == true )
					{
						subEntry.getChildren().add( new RvAlternateTableNode( activity, activity.containsVolume( item ), true ) );
					}
				}
				
				rootEntry.getChildren().add( subEntry );
			}		
		}
		
		String title = "Fenêtre d'affectation des tâches à un volume";
		
		RvAppState currentAppState = RvAppState.getCurrent();
		Window frame = null;
		if ( currentAppState != null )
			frame = currentAppState.getApplicationFrame();
		
		final RvLinkagePanel activityLinkagePanel = new RvLinkagePanel(frame,
																		modele,
																		title );
		
		final JXTreeTable treeTable = activityLinkagePanel.getTreeTable();

	    treeTable.addMouseListener( new MouseListener()
	    {
	        @Override
	        public void mouseReleased( MouseEvent e )
	        {   
	        }

	        @Override
	        public void mousePressed( MouseEvent e )
	        {
	        	Points.Point2f mousePosition = new Points.Point2f( e.getX(), e.getY() );
	        	
	        	// The row and column come from the table's selection. The click coordinates are
	        	// used only to place the popup.
	        	int row = treeTable.getSelectedRow();
	        	int column = treeTable.getSelectedColumn();
	            
	        	TreePath path = treeTable.getPathForRow(row);
	        	if ( path == null )
	        		return;

	        	RvAlternateTableNode node = (RvAlternateTableNode)path.getLastPathComponent();
	        	My4DTask task = (My4DTask)node.getObjet();
	        	
	            // Button 1 is the primary button and 3 the secondary, matching MouseEvent.BUTTON1
	            // and BUTTON3.
	            switch( e.getButton() )
	            {
	                case 1:
	                	
	                	ArrayList<RvMy4DActivityNode> concernedActivities = new ArrayList<RvMy4DActivityNode>();
	            		RvMy4DVolume concernedVolume = null;
	            		RvMy4DVolume volumeCreated = null;
	            		boolean bVolumeCreated = false;
	                	
	                	// la colonne 1 contient la case a cocher de liaison
	                	if ( column == 1 )
	                	{
		                	// Only column 1 holds the link checkbox; clicks elsewhere change
		                	// nothing.
		                	boolean bValue = (boolean)treeTable.getValueAt(row, column);
		                	
		                	treeTable.setValueAt(!bValue, row, column);
		                	node.setCheck( !bValue );
		                	
		                	// bValue is the state before the toggle. False means the user just
		                	// checked the row, so the item gets linked; true means it gets
		                	// unlinked. On a business row only the activities listed under it in
		                	// this table, the flagged ones, are changed, and their checks are
		                	// mirrored.
		                	if ( bValue == false )
		                	{
		                		if ( task.getTaskType() == My4DTask.TaskType.ACTIVITY )
		                		{
			                		RvMy4DActivityNode activity = (RvMy4DActivityNode)task;
			                		concernedVolume = activity.addVolume( item, false );
									concernedActivities.add( activity );
									volumeCreated = concernedVolume;
		                		}
		                		else
		                		if ( task.getTaskType() == My4DTask.TaskType.BUSINESS )
		                		{
									for ( int j=0; j<node.getChildren().size(); j++ )
									{
										RvMy4DActivityNode activity = ((RvMy4DActivityNode)node.getChildren().get(j).getObjet());
										
										concernedVolume = activity.addVolume( item, false );
										concernedActivities.add( activity );
										volumeCreated = concernedVolume;
										
										RvAlternateTableNode chidNode = node.getChildren().get(j);
										chidNode.setCheck( !bValue );
									}
		                		}
								
		                	}
		                	else
		                	{
		                		if ( task.getTaskType() == My4DTask.TaskType.ACTIVITY )
		                		{
			                		RvMy4DActivityNode activity = (RvMy4DActivityNode)task;
			                		concernedVolume = activity.removeVolume( item, false );
									concernedActivities.add( activity );
		                		}
		                		else
		                		if ( task.getTaskType() == My4DTask.TaskType.BUSINESS )
		                		{
									for ( int j=0; j<node.getChildren().size(); j++ )
									{
										RvMy4DActivityNode activity = ((RvMy4DActivityNode)node.getChildren().get(j).getObjet());
										
										concernedVolume = activity.removeVolume( item, false );
										
										concernedActivities.add( activity );
										
										RvAlternateTableNode chidNode = node.getChildren().get(j);
										chidNode.setCheck( !bValue );
									}
		                		}
		                	}
		                	
		                	// A single acknowledgeActivitiesModified covers all touched
		                	// activities. It reruns co-activity detection once and notifies
		                	// listeners.
		                	if ( concernedActivities.size() > 0 )
		                	{
		                		acknowledgeActivitiesModified( concernedActivities );
		                	}
	                	}
	                	
	                      break;
	                  
	                case 3:
	                	// The popup menu is built for the task under the selected row.
	                	RvPopupMenu popupMenu = new RvPopupMenu( task, this );
	                    popupMenu.show(e.getComponent(),(int) mousePosition.x, (int) mousePosition.y);
	                	break;
	            }
	        }

	        @Override
	        public void mouseExited( MouseEvent e )
	        {
	        }

	        @Override
	        public void mouseEntered( MouseEvent e )
	        {
	        }

	        @Override
	        public void mouseClicked( MouseEvent e )
	        {
	        }        
	    });        
					
		activityLinkagePanel.setAlwaysOnTop(true);
		activityLinkagePanel.setVisible(true);

	}

	/**
	 * Numbers businesses by list index and activities by index within their business; for example,
	 * the third activity of the second business gets path "1_2". Paths change whenever the
	 * business list is rebuilt, so they are reset after each import or read.
	 */
	public void setAllActivityPath()
	{
		for ( int i=0; i<m_businessList.size(); i++ )
		{	
			RvMy4DBusinessNode business = m_businessList.get(i);

			business.setId2( i + "" );
			
			for ( int j=0; j<business.getChildren().size(); j++ )
			{	
				RvMy4DActivityNode activity = (RvMy4DActivityNode)business.getChildren().get(j);
				activity.setPath( i + "_" + j );
			}
		}
	}
	
	/**
	 * Collects the activities that hold at least one volume and have a non-zero duration, and
	 * sorts them by their natural ordering. It then runs the overlap sweep, replaces the
	 * co-activity structure's content and refreshes each volume's co-activity flag. It always
	 * returns true.
	 */
	public boolean detectCoActivities()
	{
		ArrayList<RvMy4DActivityNode> linkActivityList = new ArrayList<RvMy4DActivityNode>();
		
		for ( int i=0; i<m_businessList.size(); i++ )
		{	
			RvMy4DBusinessNode business = m_businessList.get(i);
			
			for ( int j=0; j<business.getChildren().size(); j++ )
			{	
				RvMy4DActivityNode activity = (RvMy4DActivityNode)business.getChildren().get(j);
				if ( activity.getVolumeList().size() > 0 && activity.getDuration() != 0 )
					linkActivityList.add( activity );
			}
		}
		
		// The sweep drops an open activity once a later one starts after its end. That finds every
		// overlap only when the list is ordered by start.
		Collections.sort(linkActivityList);
		
		ArrayList<RvMy4DCoActivityElement> coActivityList = temporalAndSpatialOverlap( linkActivityList );
		m_coActivityStructure.instantiate( coActivityList );
		
		// Volume flags are refreshed after instantiate, so each volume can read the new
		// co-activity set.
		for( RvMy4DVolume volume : m_volumes )
		{
			volume.updateCoactivityFlag();
		}
		
		return true;
	}
	
	/**
	 * For each element of the given scenario, gathers every element in active scenarios or in the
	 * given scenario that moves the same object, then sweeps that list for time overlaps. The
	 * result is returned without touching m_moveConflictList or the structure. The sweep still
	 * sets conflict flags on the elements involved.
	 */
	public ArrayList<RvMy4DMoveConflictElement> detectMoveConflictForOneScenario(My4DynScenario scenarioSelected)
	{
		ArrayList<RvMy4DMoveConflictElement> moveConflictList = new ArrayList<RvMy4DMoveConflictElement>();
		
		//1 creer une structure qui va determiner quel sont les items qui sont utilisesplusieurs fois dans dans le scenario
		ArrayList<My4DynElement> elts = scenarioSelected.getChildren();
	
		for( My4DynElement elt : elts )
		{
			My4DynScenarioElement scenarioElt = (My4DynScenarioElement)elt;
			
			IRvElement4D item = scenarioElt.getTransformableItem();
		
			ArrayList<My4DynScenarioElement> scenarioEltListContainedThisItem = new ArrayList<My4DynScenarioElement>();
			scenarioEltListContainedThisItem.add( scenarioElt );
			
			// Matching elements from active scenarios join the list first. Same-scenario elements
			// not already present are added after.
			for( int i=0; i<getActifScenarios().size(); i++ )
			{
				My4DynScenario actifScenario = getActifScenarios().get(i);
				
				for( int j=0; j<actifScenario.getChildren().size(); j++ )
				{
					My4DynScenarioElement scenarioElt2 = (My4DynScenarioElement)actifScenario.getChildren().get(j);
					
					if ( scenarioElt2.getTransformableItem() == item && scenarioElt2 != scenarioElt )
					{
						scenarioEltListContainedThisItem.add( scenarioElt2 );
					}	
				}
			}
			
			for( My4DynElement elt2 : elts )
			{
				My4DynScenarioElement scenarioElt2 = (My4DynScenarioElement)elt2;
				if ( scenarioElt2 != scenarioElt )
				{
					if ( scenarioElt2.getTransformableItem() == item )
					{
						if ( scenarioEltListContainedThisItem.contains( scenarioElt2 ) == false )
							scenarioEltListContainedThisItem.add( scenarioElt2 );
					}
				}
			}
			
			if( scenarioEltListContainedThisItem != null )
			{	
				// Sorted before the sweep, which needs elements in start order.
				Collections.sort(scenarioEltListContainedThisItem);
				
				moveConflictList.addAll( temporalOverlapForScenarioElt( scenarioEltListContainedThisItem ) );
			}
		}

		return moveConflictList;
	}
	
	/**
	 * Full rebuild. It clears every element's conflict flag and the conflict list. Then, for each
	 * animated object, it collects the elements that move it in scenarios anchored to a task,
	 * sweeps them, and finally hands the combined list to the conflict structure. Unanchored
	 * scenarios never yield conflicts. It always returns true.
	 */
	public boolean detectMoveTransformableItemConflict()
	{
		for( int i=0; i<m_scenarios.size(); i++ )
		{
			My4DynScenario scenario = m_scenarios.get(i);
			
			for( int j=0; j<scenario.getChildren().size(); j++ )
			{
				My4DynScenarioElement elt = (My4DynScenarioElement)scenario.getChildren().get(j);
				
				elt.setMoveConflictFlag(false);
			}
		}
		
		m_moveConflictList.clear();
		
		//1 creer une structure qui va determiner quel sont les items qui sont utilisesplusieurs fois dans dans le scenario
		for( IRvElement4D item : m_animatedObjects )
		{
			// Holds every anchored element that moves this one object, across all scenarios;
			// conflicts are only sought within it.
			ArrayList<My4DynScenarioElement> scenarioEltListContainedThisItem = new ArrayList<My4DynScenarioElement>();
			for( int i=0; i<m_scenarios.size(); i++ )
			{
				My4DynScenario scenario = m_scenarios.get(i);
				
				// ne traiter les scenarios que s'ils sont branches a une tache
				if ( scenario.getTopChronoAnchor() != null )
				{	
					for( int j=0; j<scenario.getChildren().size(); j++ )
					{
						My4DynScenarioElement elt = (My4DynScenarioElement)scenario.getChildren().get(j);
						
						if ( elt.getTransformableItem() == item )
						{
							scenarioEltListContainedThisItem.add( elt );
						}	
					}
				}
			}
			
			if( scenarioEltListContainedThisItem != null )
			{	
				Collections.sort(scenarioEltListContainedThisItem);
				
				m_moveConflictList.addAll( temporalOverlapForScenarioElt( scenarioEltListContainedThisItem ) );
			}
		}
		
		m_moveConflictStructure.instantiate( m_moveConflictList );
		
		return true;
	}
	
	
	
	/**
	 * Sweeps elements taken to be in start order. Each element is compared with those still open:
	 * an open one whose end is strictly before the current start is dropped; any other yields a
	 * conflict from the current start to the earlier end. For A[0,10], B[5,15] and C[12,20]: B
	 * meets A, giving [5,10]; at C, A is dropped (12 > 10) and B gives [12,15]. Elements without a
	 * start date are skipped.
	 */
	private ArrayList<RvMy4DMoveConflictElement> temporalOverlapForScenarioElt(ArrayList<My4DynScenarioElement> scenarioEltList )
	{
		ArrayList<RvMy4DMoveConflictElement> moveConflictList = new ArrayList<RvMy4DMoveConflictElement>();
		
		ArrayList<My4DynScenarioElement> openScenarioElts = new ArrayList<My4DynScenarioElement>();
		
		for ( int i=0; i<scenarioEltList.size(); i++ )
        {
			My4DynScenarioElement currentScenarioElt = scenarioEltList.get(i);
			
			if ( currentScenarioElt != null && currentScenarioElt.getStartDate() != null )
			{	
	            long startTimeCurrentScenarioElt = currentScenarioElt.getStartDate().getTimeInMillis();
	
	            // Loops over a copy because the loop body removes entries from openScenarioElts.
	            ArrayList<My4DynScenarioElement> openScenarioElts_tmp = new ArrayList<My4DynScenarioElement>();
	            for( My4DynScenarioElement scenarioElt : openScenarioElts )
	            	openScenarioElts_tmp.add( scenarioElt );
	            
	            for( int j=0; j<openScenarioElts_tmp.size(); j++ )
	            {
	            	My4DynScenarioElement openScenarioElt = openScenarioElts_tmp.get(j);
	            	
	                long endTimeOpenScenarioElt = openScenarioElt.getEndDate().getTimeInMillis();
	
	                // The comparison is strict, so an element that starts exactly when another
	                // ends still counts as overlapping.
	                if( startTimeCurrentScenarioElt > endTimeOpenScenarioElt)
	                {
	                	openScenarioElts.remove( openScenarioElt );
	                }
	                else 
	                {
	                	RvMy4DMoveConflictElement moveConflit = new RvMy4DMoveConflictElement(this);
	                    
	                	// These flags stay set until the next detectMoveTransformableItemConflict
	                	// clears them.
	                	currentScenarioElt.setMoveConflictFlag(true);
	                	openScenarioElt.setMoveConflictFlag(true);
	                    moveConflit.addScenarioElement( currentScenarioElt );
	                    moveConflit.addScenarioElement( openScenarioElt );
	                    
	                    moveConflit.setStartDate( currentScenarioElt.getStartDate() );
	
	                    long min = Math.min(openScenarioElt.getEndDate().getTimeInMillis(), currentScenarioElt.getEndDate().getTimeInMillis());
	                    Calendar cal = Calendar.getInstance();
	                    cal.setTimeInMillis(min);
	                    
	                    moveConflit.setEndDate( cal );
	                    
	                    moveConflictList.add(moveConflit);
	                }
	            }
	
	            openScenarioElts.add(currentScenarioElt);
			}
        }
		
		// Names restart at MC-1 on each call, so numbering is unique only within one list passed
		// in.
		int ctr = 0;
        for (RvMy4DMoveConflictElement elem : moveConflictList) 
        {
        	elem.setName("MC-" + (ctr + 1) );
            ctr++;
        }
		
		return moveConflictList;
		
	}

	/**
	 * Pairs every volume of the first activity with every volume of the second. A shared volume,
	 * or a rough axis-aligned bounding-box intersection of the two items, yields one co-activity
	 * element per pair and flags both activities. Returns null, not an empty list, when no pair
	 * overlaps.
	 */
	private ArrayList<RvMy4DCoActivityElement> spatialOverlap( RvMy4DActivityNode activity1, RvMy4DActivityNode activity2 )
	{
		ArrayList<RvMy4DCoActivityElement> coActivityList = null;
		
		for( int j=0; j<activity1.getVolumeList().size(); j++ )
		{
			RvMy4DVolume volume1 = activity1.getVolumeList().get(j);
			
			for( int k=0; k<activity2.getVolumeList().size(); k++ )
			{
				RvMy4DVolume volume2 = activity2.getVolumeList().get(k);
				
				if ( volume1 == volume2 || volume1.getItem().intersectsRoughAABB(volume2.getItem() ) == true)
				{
					RvMy4DCoActivityElement coActivity = new RvMy4DCoActivityElement(this);
					
					activity1.setCoActivity(true);
					activity2.setCoActivity(true);
					coActivity.addActivity( activity1 );
					coActivity.addActivity( activity2 );
					coActivity.addVolume( volume1 );
					coActivity.addVolume( volume2 );
					
					// In the sweep's call order the second activity is the later-starting one, so
					// the overlap begins at its start and ends at the earlier of the two ends.
					coActivity.setActivityStartDate( activity2.getStartDate() );
					
					long min = Math.min(activity1.getEndDate().getTimeInMillis(), activity2.getEndDate().getTimeInMillis());
					Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(min);
                    
					coActivity.setActivityEndDate( cal );
					
					if ( coActivityList == null )
						coActivityList = new ArrayList<RvMy4DCoActivityElement>();
					
					coActivityList.add( coActivity );
				}
			}
		}
		
		return coActivityList;
	}
	
	/**
	 * Resets the co-activity flag of every listed activity, then runs the same open-list sweep as
	 * temporalOverlapForScenarioElt on activity dates. Each pair that overlaps in time goes to
	 * spatialOverlap, and only pairs that also overlap in space are kept. Results are named CA-1,
	 * CA-2 and so on, in the order found.
	 */
	private ArrayList<RvMy4DCoActivityElement> temporalAndSpatialOverlap(ArrayList<RvMy4DActivityNode> activityList )
	{
		ArrayList<RvMy4DCoActivityElement> coActivityList = new ArrayList<RvMy4DCoActivityElement>();
		
		ArrayList<RvMy4DActivityNode> openActivities = new ArrayList<RvMy4DActivityNode>();

		
		for( RvMy4DActivityNode activity : activityList )
		{
			// Only the activities passed in are reset. Activities left out of detection keep their
			// old flag.
			activity.setCoActivity(false);
		}
		
		for ( int i=0; i<activityList.size(); i++ )
        {
			RvMy4DActivityNode currentActivity = activityList.get(i);
            long startTimeCurrentActivity = currentActivity.getStartDate().getTimeInMillis();

            ArrayList<RvMy4DActivityNode> openActivities_tmp = new ArrayList<RvMy4DActivityNode>();
            for( RvMy4DActivityNode activity : openActivities )
            	openActivities_tmp.add( activity );
            
            for( int j=0; j<openActivities_tmp.size(); j++ )
            {
            	RvMy4DActivityNode openActivity = openActivities_tmp.get(j);
            	
                long endTimeOpenActivity = openActivity.getEndDate().getTimeInMillis();

                // Strict, as in the scenario sweep, so activities that merely touch in time are
                // still tested for spatial overlap.
                if( startTimeCurrentActivity > endTimeOpenActivity)
                {
                	openActivities.remove( openActivity );
                }
                else 
                {
                	ArrayList<RvMy4DCoActivityElement> lst = spatialOverlap( openActivity, currentActivity );
                    if ( lst != null && lst.size() > 0 )
                    	coActivityList.addAll( lst );
                }
            }

            openActivities.add(currentActivity);

        }
		
		int ctr = 0;
        for (RvMy4DCoActivityElement elem : coActivityList) 
        {
        	elem.setName("CA-" + (ctr + 1) );
            ctr++;
        }
		
		return coActivityList;
	}
	
	/**
	 * Returns the earliest business start, or null when there are no businesses. compareTo > 0
	 * replaces the current minimum only when a strictly earlier date appears.
	 */
	public Calendar getDateStart()
	{
		Calendar startDate = null;
		
		for ( int i=0; i<m_businessList.size(); i++ )
		{	
			RvMy4DBusinessNode business = m_businessList.get(i);
			
			Calendar businessStartDate = business.getStartDate();
			
			if ( startDate == null )
			{
				startDate = businessStartDate;
			}
			else
			{
				if ( startDate.compareTo(businessStartDate) > 0 )
				{
					startDate = businessStartDate;
				}
			}
		}
		
		return startDate;
	}
	
	/**
	 * Returns the latest business end, or null when there are no businesses.
	 */
	public Calendar getDateEnd()
	{
		Calendar endDate = null;
		
		for ( int i=0; i<m_businessList.size(); i++ )
		{	
			RvMy4DBusinessNode business = m_businessList.get(i);
			
			Calendar businessEndtDate = business.getEndDate();
			
			if ( endDate == null )
			{
				endDate = businessEndtDate;
			}
			else
			{
				if ( endDate.compareTo(businessEndtDate) < 0 )
				{
					endDate = businessEndtDate;
				}
			}
		}
		
		return endDate;
	}
	
	/**
	 * Forwards to every business and returns true if any reports a hover. The loop does not stop
	 * at a hit, so every business still draws.
	 */
	public boolean drawSelectNameSection(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2, Calendar dateStart, RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DPlanningSelectionContext selectionContext, int width  )
	{
		boolean bSomethingIsHovered = false;
		
		for ( int i=0; i<m_businessList.size(); i++ )
		{	
			RvMy4DBusinessNode business = m_businessList.get(i);
			
			if ( business.drawSelectNameSection( bDraw, mousePosition, g2, dateStart, planningDisplayGranularity, selectionContext, width ) == true )
			{
				bSomethingIsHovered = true;
			}
		}
		
		return bSomethingIsHovered;
	}
	
	/**
	 * With a scenario given, only that one is handled; otherwise every scenario in turn. The
	 * result tells whether anything was hovered.
	 */
	public boolean drawSelectScenarioNameSection(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2, Calendar dateStart, RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DynScenarioPlanningSelectionContext selectionContext, int width , My4DynScenario scenarioToDisplay )
	{
		boolean bSomethingIsHovered = false;
		
		if (scenarioToDisplay != null )
		{
			if ( scenarioToDisplay.drawSelectNameSection( bDraw, mousePosition, g2, dateStart, planningDisplayGranularity, selectionContext, width ) == true )
			{
				bSomethingIsHovered = true;
			}
			
			return bSomethingIsHovered;
		}
		
		for ( int i=0; i<m_scenarios.size(); i++ )
		{	
			My4DynScenario scenario = m_scenarios.get(i);
			
			if ( scenario.drawSelectNameSection( bDraw, mousePosition, g2, dateStart, planningDisplayGranularity, selectionContext, width ) == true )
			{
				bSomethingIsHovered = true;
			}
		}
		
		return bSomethingIsHovered;
	}

	/**
	 * Each business, and each of its children, draws its links within the width left after the
	 * vertical header.
	 */
	public boolean drawSelectPredecessorsAndSuccessors(boolean bDraw, Points.Point2f mousePosition,
			                                           Graphics2D g2, Calendar dateStart, RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity,
			                                           RvMy4DPlanningSelectionContext selectionContext, int width )
	{
		boolean bSomethingIsHovered = false;
		
		for ( int i=0; i<m_businessList.size(); i++ )
		{	
			RvMy4DBusinessNode business = m_businessList.get(i);
			
			if ( business.drawSelectPredecessorsAndSuccessors( bDraw, 
															   mousePosition, g2, 
															   dateStart, 
															   planningDisplayGranularity, 
															   selectionContext, 
															   width - m_planningSetting.m_verticalHeader ) == true )
			{
				bSomethingIsHovered = true;
			}
			
			for( My4DTask activity : business.getChildren() )
			{
				if ( activity.drawSelectPredecessorsAndSuccessors( bDraw, 
						                                           mousePosition, g2, 
						                                           dateStart, 
						                                           planningDisplayGranularity, 
						                                           selectionContext, 
						                                           width - m_planningSetting.m_verticalHeader ) == true )
				{
					bSomethingIsHovered = true;
				}
			}
		}
		
		return bSomethingIsHovered;
	}
	
	/**
	 * Returns true when any element of the given scenario, or of every scenario when none is
	 * given, lies outside its task's dates. All elements are checked, so any per-element marking
	 * done by the check reaches every one of them.
	 */
	public boolean errorDetection(My4DynScenario scenarioToDisplay)
	{
		boolean bError = false;
		if ( scenarioToDisplay != null )
		{
			for ( My4DynElement elt : scenarioToDisplay.getChildren() )
			{
				My4DynScenarioElement scenarioElt = (My4DynScenarioElement)elt;
				
				if ( scenarioElt.isScenarioElementOutOfTaskDate() == true )
				{
					bError = true;
				}
			}

			return bError;
		}
		
		for ( int i=0; i<m_scenarios.size(); i++ )
		{	
			My4DynScenario scenario = m_scenarios.get(i);
			
			for ( My4DynElement elt : scenario.getChildren() )
			{
				My4DynScenarioElement scenarioElt = (My4DynScenarioElement)elt;
				
				if ( scenarioElt.isScenarioElementOutOfTaskDate() == true )
				{
					bError = true;
				}
			}
		}
		
		return bError;
	}
	
	
	/**
	 * Same split as drawSelectScenarioNameSection. Each scenario and each of its elements draws
	 * its links within the width left after the vertical header.
	 */
	public boolean drawSelectScenarioPredecessorsAndSuccessors(boolean bDraw, Points.Point2f mousePosition,
			                                           Graphics2D g2, Calendar dateStart, RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity,
			                                           RvMy4DynScenarioPlanningSelectionContext selectionContext, int width, My4DynScenario scenarioToDisplay )
	{
		boolean bSomethingIsHovered = false;
		
		if ( scenarioToDisplay != null )
		{
			if ( scenarioToDisplay.drawSelectPredecessorsAndSuccessors( bDraw, 
																		mousePosition, g2, 
																		dateStart, 
																		planningDisplayGranularity, 
																		selectionContext, 
																		width - m_planningSetting.m_verticalHeader ) == true )
			{
				bSomethingIsHovered = true;
			}
			
			for( My4DynElement scenarioElt : scenarioToDisplay.getChildren() )
			{
				if ( scenarioElt.drawSelectPredecessorsAndSuccessors( bDraw, 
						                                         	  mousePosition, g2, 
						                                         	  dateStart, 
						                                         	  planningDisplayGranularity, 
						                                         	  selectionContext, 
						                                         	  width - m_planningSetting.m_verticalHeader ) == true )
				{
					bSomethingIsHovered = true;
				}
			}
			
			return bSomethingIsHovered;
		}
		
		for ( int i=0; i<m_scenarios.size(); i++ )
		{	
			My4DynScenario scenario = m_scenarios.get(i);
			
			if ( scenario.drawSelectPredecessorsAndSuccessors( bDraw, 
															   mousePosition, g2, 
															   dateStart, 
															   planningDisplayGranularity, 
															   selectionContext, 
															   width - m_planningSetting.m_verticalHeader ) == true )
			{
				bSomethingIsHovered = true;
			}
			
			for( My4DynElement scenarioElt : scenario.getChildren() )
			{
				if ( scenarioElt.drawSelectPredecessorsAndSuccessors( bDraw, 
						                                         	  mousePosition, g2, 
						                                         	  dateStart, 
						                                         	  planningDisplayGranularity, 
						                                         	  selectionContext, 
						                                         	  width - m_planningSetting.m_verticalHeader ) == true )
				{
					bSomethingIsHovered = true;
				}
			}
		}
		
		return bSomethingIsHovered;
	}
	
	public boolean drawSelectGraphicSection(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2, Calendar dateStart, RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DPlanningSelectionContext selectionContext, int width  )
	{
		boolean bSomethingIsHovered = false;
		
		for ( int i=0; i<m_businessList.size(); i++ )
		{	
			RvMy4DBusinessNode business = m_businessList.get(i);
			
			if ( business.drawSelectGraphicSection( bDraw, mousePosition, g2, dateStart, planningDisplayGranularity, selectionContext, width ) == true )
			{
				bSomethingIsHovered = true;
			}
		}
		
		return bSomethingIsHovered;
	}	
	
	/**
	 * Draws the bars of the given scenario only, or of every scenario when none is given.
	 */
	public boolean drawSelectScenarioGraphicSection(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2, Calendar dateStart, RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DynScenarioPlanningSelectionContext selectionContext, int width , My4DynScenario scenarioToDisplay)
	{
		boolean bSomethingIsHovered = false;
		
		if ( scenarioToDisplay != null )
		{
			if ( scenarioToDisplay.drawSelectGraphicSection( bDraw, mousePosition, g2, dateStart, planningDisplayGranularity, selectionContext, width ) == true )
			{
				bSomethingIsHovered = true;
			}
			
			return bSomethingIsHovered;
		}
		
		for ( int i=0; i<m_scenarios.size(); i++ )
		{	
			My4DynScenario scenario = m_scenarios.get(i);
			
			if ( scenario.drawSelectGraphicSection( bDraw, mousePosition, g2, dateStart, planningDisplayGranularity, selectionContext, width ) == true )
			{
				bSomethingIsHovered = true;
			}
		}
		
		return bSomethingIsHovered;
	}
	
	/**
	 * Draws every element of the co-activity structure's flat list. A null list means nothing is
	 * hovered.
	 */
	public boolean drawSelectCoActivity(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2, Calendar dateStart, RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DPlanningSelectionContext selectionContext, int width  )
	{
		boolean bSomethingIsHovered = false;
		
		ArrayList<RvMy4DCoActivityElement> coActivityList = m_coActivityStructure.getCoactivitiesFlatList();

		if ( coActivityList != null )
		{			
			for ( int i=0; i<coActivityList.size(); i++ )
			{
				RvMy4DCoActivityElement coActivity = coActivityList.get(i);
				
				if ( coActivity.drawSelectCoActivity( bDraw, mousePosition, g2, dateStart, planningDisplayGranularity, selectionContext, width ) == true )
				{
					bSomethingIsHovered = true;
				}
			}
			
			return bSomethingIsHovered;
		}
		
		return bSomethingIsHovered;
	}
	
	/**
	 * With a scenario filter, a conflict is drawn only when its first two elements both belong to
	 * that scenario; conflicts from the sweep always hold those two. The short-circuit && skips
	 * drawing for filtered-out conflicts.
	 */
	public boolean drawSelectmoveConflict(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2, Calendar dateStart, RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DynScenarioPlanningSelectionContext selectionContext, int width , My4DynScenario scenarioToDisplay)
	{
		boolean bSomethingIsHovered = false;
		
		ArrayList<RvMy4DMoveConflictElement> moveConfictList = m_moveConflictList;
		if ( moveConfictList != null )
		{			
			for ( int i=0; i<moveConfictList.size(); i++ )
			{
				RvMy4DMoveConflictElement moveConflict = moveConfictList.get(i);

				boolean bMoveConflictHasToBeDisplayed = true;
				
				if ( scenarioToDisplay != null )
				{
					bMoveConflictHasToBeDisplayed = false;

					if ( scenarioToDisplay == moveConflict.getScenarioElementList().get(0).getParent() &&
					     scenarioToDisplay == moveConflict.getScenarioElementList().get(1).getParent() )
					{
						bMoveConflictHasToBeDisplayed = true;
					}
				}
				
				if ( bMoveConflictHasToBeDisplayed == true && 
					 moveConflict.drawSelectCoActivity( bDraw, mousePosition, g2, dateStart, planningDisplayGranularity, selectionContext, width ) == true )
				{
					bSomethingIsHovered = true;
				}
			}
			
			return bSomethingIsHovered;
		}
		
		return bSomethingIsHovered;
	}

	/**
	 * Reads one scenario from the stream, appends "_IMPORT" to its name and numbers it one past
	 * the current count. It appends the scenario directly, bypassing addScenario, so rows are not
	 * restacked here. linkageScenarioWithElements then resolves its references and fires
	 * scenarioCreated.
	 */
	public boolean importScenario( CountingDataInputStream dis, String format )
	{
		if ( dis == null )
			return false;
		
		My4DynScenario scenario = new My4DynScenario(this);
		scenario.importBinary( dis, format );
		
		scenario.setName( scenario.getName() + "_IMPORT" );
		scenario.setId( "" + (m_scenarios.size() + 1) );
		m_scenarios.add( scenario );
		
		linkageScenarioWithElements(scenario);
		
		return true;
	}
	
	/**
	 * Reads one kinematic, gives it id count + 1 and adds it with a created event. With two
	 * kinematics loaded, the imported one gets id 3.
	 */
	public boolean importKinematic( CountingDataInputStream dis, String format )
	{
		if ( dis == null )
			return false;
		
		My4DynKinematic kinematic = new My4DynKinematic(this);
		kinematic.importBinary( dis, format );
		
		kinematic.setId( m_kinematics.size() + 1 );
		addKinematic( kinematic, true );
		
		return true;
	}

	/**
	 * Makes a deep copy by round trip: the kinematic is written to an in-memory buffer, then read
	 * into a new instance. The copy gets "_copy" appended and id count + 1, but is not added to
	 * m_kinematics; the caller decides that.
	 */
	public My4DynKinematic copyKinematic(My4DynKinematic kinematic)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		CountingDataOutputStream data_out = new CountingDataOutputStream(baos);
		kinematic.exportBinary( data_out, "v1.2", MY4D_FORMAT_VERSION, null, false, null );
		
		My4DynKinematic kinematicCopy = new My4DynKinematic( this );
		
		CountingDataInputStream ctdis = new CountingDataInputStream( new ByteArrayInputStream( baos.toByteArray() ) );
		kinematicCopy.importBinary( ctdis, null );
		
		String name = kinematicCopy.getName();
		kinematicCopy.setName(name +"_copy");
		kinematicCopy.setId( m_kinematics.size() + 1 );
		
		return kinematicCopy;
	}
	
	/**
	 * Uses the same buffer round trip for a scenario or a scenario element; an element copy is
	 * created under the source's parent. The argument must be one of these two types, otherwise
	 * eltCopy stays null and importBinary throws NullPointerException. The id is the scenario
	 * count plus one, even for elements.
	 */
	public My4DynElement copyScenario( My4DynElement elt )
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		CountingDataOutputStream data_out = new CountingDataOutputStream(baos);
		elt.exportBinary( data_out, "v1.2", MY4D_FORMAT_VERSION, null, false, null );
		
		My4DynElement eltCopy = null;
		if ( elt instanceof My4DynScenario )
			eltCopy = new My4DynScenario(this);
		else
		if ( elt instanceof My4DynScenarioElement )
			eltCopy = new My4DynScenarioElement(elt.getParent(),this);
		
		CountingDataInputStream ctdis = new CountingDataInputStream( new ByteArrayInputStream( baos.toByteArray() ) );
		eltCopy.importBinary( ctdis, null );
		
		String name = eltCopy.getName();
		eltCopy.setName(name +"_copy");
		eltCopy.setId( "" + (m_scenarios.size() + 1) );
		
		return eltCopy;
	}
	
	/**
	 * Turns each element's stored ids into live references: first the kinematic by numeric id,
	 * then the moved object, then the temporal hooks. Object types 0 and 1 are looked up among
	 * animated objects by id(). Type 2 is a view panel, found by mapping the stored id onto one of
	 * the app state's four view ids and then matching a panel of that fixed name. Finally it fires
	 * scenarioCreated.
	 */
	public void linkageScenarioWithElements( My4DynScenario scenario )
	{
		for ( My4DynElement elt : scenario.getChildren() )
		{
			My4DynScenarioElement scenarioElt = (My4DynScenarioElement)elt;
			
			for( My4DynKinematic kinematic : m_kinematics )
			{
				if ( kinematic.getId() == scenarioElt.getKinematicId() )
				{
					scenarioElt.setKinematic( kinematic );
					break;
				}
			}
			
			long transformableItemType = -1;
			
			long transformableItemId = -1;
			transformableItemId =  scenarioElt.getTransformableItemId();
			// Zero marks an element that moves no object, so resolution is skipped.
			if ( transformableItemId != 0 )
			{	
				IRvElement4D transformableItem = null;
								
				transformableItemType = scenarioElt.getTransformableItemType();
				if ( transformableItemType == 0 || // item
			    	 transformableItemType == 1 ) // groupe
				{
					for( IRvElement4D animatedObject : m_animatedObjects )
					{
						if ( animatedObject.id() ==  scenarioElt.getTransformableItemId() )
						{
							transformableItem = animatedObject;
							
							break;
						}
					}
				}
				else
				if ( transformableItemType == 2 ) // panel  
				{
					// Panels are matched by name. An id that fits none of the four view ids leaves
					// the name empty, which matches only a panel whose name is empty.
					String panelName = "";
					
					List<RvPanel> panels = m_appState.panels();
					if ( transformableItemId == m_appState.getView3D1Id() )
					{
						panelName = "VUE 3D PRINCIPALE";
					}
					
					if ( transformableItemId == m_appState.getView3D2Id() )
					{	
						panelName = "VUE 3D SECONDAIRE";
					}
					else
					if ( transformableItemId == m_appState.getRedPovId() )
					{	
						panelName = "ROUGE";
					}
					else
					if ( transformableItemId == m_appState.getGreenPovId() )
					{	
						panelName = "VERTE";
					}
					
					RvPanel animatedPanel = null;
					
					for( RvPanel panel : panels )
					{
						if ( panel.getName().equals( panelName ) )
						{
							animatedPanel = panel;
							
							break;
						}
					}
					
					if ( animatedPanel !=null )
						transformableItem = animatedPanel;
				}
				
				if ( transformableItem != null )
				{
					scenarioElt.setTransformableItem( transformableItem );
					scenarioElt.setInitialReference();
				}
			}
			
			// Each temporal hook then looks up its parent hook inside this scenario.
			ArrayList<KinematicHookObjectTimed> hookTemporalList = scenarioElt.getHookTemporalList();
			for( KinematicHookObjectTimed hook : hookTemporalList )
			{
				hook.searchAndLinkToParentHook(scenario);
			}
		}
		
		if ( getListeners() != null && getListeners().length > 0 )
		{
			RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
			event.setEventData( "PLANNING", this );
			event.setEventData( "SCENARIO", scenario );
			for( RvMy4DPlanningListener listener : getListeners() )
				listener.scenarioCreated( event );
		}

	}
	
	/**
	 * Builds one kinematic from a tab-separated text file and names it after the file up to its
	 * first dot, so "move.v2.txt" gives "move". The first line is the header, and each later
	 * non-blank line is one movement step read through named columns. Returns false when the file
	 * cannot be opened. After an IOException it also returns false, but the partly filled
	 * kinematic remains in the list.
	 */
	public boolean importKinematic( String filePath )
	{
		if ( m_kinematics == null )
			return false;
		
		File file = new File(filePath);
		String parentDir = file.getParent();
		String fileNameSplit[] = file.getName().split("\\.");
		String fileName = fileNameSplit[0];
		
		FileReader fileReader = null;
		
		try
		{
			// FileReader decodes with the default charset, so accented header names such as Durée
			// match only when the file uses that encoding.
			fileReader = new FileReader(filePath);
		}
		catch (FileNotFoundException e)
		{
			Rvlog.logger.debug(Rvlog.toString(e));
	
		}
	
		if ( fileReader == null )
			return false;
	
		BufferedReader bufferedReader = new BufferedReader(fileReader);
		
		String line = "";
		int lineCounter = 0;
		
		boolean bReadCorrectly = false;
		
		
		m_kinematicColumnNames = new HashMap<String, Integer>();
		
		String columnSeparator = "\t";
		try
		{
			// The kinematic gets id count + 1 and joins the list before any line is read.
			My4DynKinematic kinematic = new My4DynKinematic(this, m_kinematics.size() + 1, fileName );
			m_kinematics.add( kinematic );
			
			while( (line = bufferedReader.readLine()) != null) 
			{
				// Blank lines still advance lineCounter, so the header is recognised only on the
				// file's very first line.
				if ( line.equals("") )
				{
					lineCounter++;
					continue;
				}
				
				if ( lineCounter == 0 ) // récupération de l'en-tête
				{
					String lineSplit[] = line.split(columnSeparator);
					for( int i=0; i<lineSplit.length; i++ )
					{	
						m_kinematicColumnNames.put( lineSplit[i], i );
					}
				}
				else 
				{
					String lineSplit[] = line.split(columnSeparator);
					
					// Each named header column must exist: a missing one gives a null index, which
					// throws NullPointerException when unboxed. Unparsable numbers throw
					// NumberFormatException. Neither is caught here; the reader is still closed by
					// finally.
					int id =  Integer.parseInt( lineSplit[ m_kinematicColumnNames.get("N°") ] );

					float xTranslationReal = Float.parseFloat( lineSplit[ m_kinematicColumnNames.get("X_translation") ] );
					float yTranslationReal = Float.parseFloat( lineSplit[ m_kinematicColumnNames.get("Y_translation") ] );
					float zTranslationReal = Float.parseFloat( lineSplit[ m_kinematicColumnNames.get("Z_translation") ] );
					
					// Translations are given in real-world coordinates and converted to engine
					// coordinates before storage.
					Vectors.Vector3d vTranslationMotor = RvTransformations.realToMotorVector( xTranslationReal, yTranslationReal, zTranslationReal );
					
					float angle =  Float.parseFloat( lineSplit[ m_kinematicColumnNames.get("Valeur Angle") ] );
					String angleXYZ =  lineSplit[ m_kinematicColumnNames.get("Angle XYZ") ] ;
					// Converts degrees to radians; for example, 90 becomes about 1.5708.
					float angleRad = (float)(angle*Math.PI/180.0);
					
					double durationEntered =  Double.parseDouble( lineSplit[ m_kinematicColumnNames.get("Durée") ] );
					String unitType = lineSplit[ m_kinematicColumnNames.get("Type Unit") ];
					long duration = 0;
					// Unit names are matched case-insensitively: ms or millisec, s or sec, min or
					// mn, h, and j or jours. Any other unit is treated as milliseconds. The
					// converted value is truncated to a long.
					if ( unitType.equalsIgnoreCase("ms") || unitType.equalsIgnoreCase("millisec") )
					{	
						duration = (long)(UnitOfTime.ConvertToDefault( durationEntered, UnitOfTime.MILLISECONDS ));
					}
					else
					if ( unitType.equalsIgnoreCase("s") || unitType.equalsIgnoreCase("sec") )
					{	
						duration = (long)(UnitOfTime.ConvertToDefault( durationEntered, UnitOfTime.SECONDS ));
					}
					else
					if ( unitType.equalsIgnoreCase("min") || unitType.equalsIgnoreCase("mn") )
					{	
						duration = (long)(UnitOfTime.ConvertToDefault( durationEntered, UnitOfTime.MINUTES ));
					}
					else
					if ( unitType.equalsIgnoreCase("h") )
					{	
						duration = (long)(UnitOfTime.ConvertToDefault( durationEntered, UnitOfTime.HOURS ));
					}
					else
					if ( unitType.equalsIgnoreCase("j") || unitType.equalsIgnoreCase("jours") )
					{	
						duration = (long)(UnitOfTime.ConvertToDefault( durationEntered, UnitOfTime.DAY ));
					}
					else
					{	
						duration = (long)(UnitOfTime.ConvertToDefault( durationEntered, UnitOfTime.MILLISECONDS ));
					}

					String comment =  lineSplit[ m_kinematicColumnNames.get("Commentaire") ];
					
					My4DynKinematicElement kinematicElt = new My4DynKinematicElement( id, 
															                          kinematic,
																			          (float)vTranslationMotor.x, 
																				      (float)vTranslationMotor.y, 
																				      (float)vTranslationMotor.z,
																				      angleRad,
																				      angleXYZ,
																				      duration,
																				      comment );
					kinematic.addKinematicElement( kinematicElt );
				}
				
				lineCounter++;
			}
	
			bReadCorrectly = true;	
			
			// Steps are linked to their predecessors and successors only after all of them have
			// been read.
			kinematic.successorAndPredecessorLinkage();
			kinematic.getKinematicDuration();
			
			acknowledgeKinematicCreated( kinematic );
			
			System.out.println("cinématique: " + filePath + " a été importée avec succès.");
			
		}
		catch (IOException e)
		{
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		finally
		{
			try
			{
				bufferedReader.close();
			}
			catch (IOException e)
			{
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		}
		
	
		if ( bReadCorrectly == false )
			return bReadCorrectly;
	
		return bReadCorrectly;
	}
	
	/**
	 * Replaces the whole task model with a tab-separated planning export, with rows becoming
	 * My4DTask objects keyed by id. Then, in order: volume links are saved by activity id, the WBS
	 * tree and business list are rebuilt, flagged businesses form m_taskList, successors are
	 * linked, and inconsistencies and paths are computed. Finally volumes are relinked, both
	 * detections rerun and planningImported fires. Returns false when the file cannot be opened or
	 * a read fails.
	 */
	public boolean importPlanning2( String fileName )
	{
		File file = new File(fileName);
		String parentDir = file.getParent();
		
		FileReader fileReader = null;
		
		try
		{
			// Decoded with the default charset, so the accented column names below must match that
			// encoding.
			fileReader = new FileReader(fileName);
		}
		catch (FileNotFoundException e)
		{
			Rvlog.logger.debug(Rvlog.toString(e));
	
		}
	
		if ( fileReader == null )
			return false;
	
		BufferedReader bufferedReader = new BufferedReader(fileReader);

		String line = "";
		int lineCounter = 0;
		
		boolean bReadCorrectly = false;
		
		ArrayList<String[]> donneesExtraites = new ArrayList<String[]>();

		// Both maps are replaced, not cleared, so maps obtained earlier through getColumnNames or
		// getTaskHashMap keep their old content.
		m_columnNames = new HashMap<String, Integer>();
		
		m_taskHashMap = new TreeMap<String, My4DTask>();
		
		String columnSeparator = "\t";
		try
		{
			while( (line = bufferedReader.readLine()) != null) 
			{
				// As in importKinematic, blank lines still advance lineCounter, so the header must
				// be the file's first line.
				if ( line.equals("") )
				{
					lineCounter++;
					continue;
				}
				
				if ( lineCounter == 0 ) // récupération de l'en-tête
				{
					String lineSplit[] = line.split(columnSeparator);
					for( int i=0; i<lineSplit.length; i++ )
					{	
						m_columnNames.put( lineSplit[i], i );
					}
				}
				else 
				{
					String lineSplit[] = line.split(columnSeparator);
					
					// Columns are found by header name, so their order in the file does not
					// matter, but every named column must be present.
					String id =  lineSplit [ m_columnNames.get("N°_propre") ];
					
					// The successor cell is split on ';' and empty pieces are skipped. For
					// example, "4;7;" gives successors 4 and 7.
					String succesorList[] = lineSplit [ m_columnNames.get("Nº_unique_des_successeurs") ].split(DELIMITER);
					ArrayList<String> successor = new ArrayList<String>();
					
					for( int j=0; j<succesorList.length; j++ )
					{	
						if ( succesorList[j].equals("") == false )
							successor.add( succesorList[j] );
					}
					
					String name =  lineSplit [ m_columnNames.get("Nom_Tâche") ];
					String duration =  lineSplit [ m_columnNames.get("Durée") ];
					String type =  lineSplit [ m_columnNames.get("Type") ];
					
					Calendar startDate = Calendar.getInstance();
					RvMy4DHelper.parseTimes( lineSplit [ m_columnNames.get("Date_Début") ], startDate );
					
					Calendar endDate = Calendar.getInstance();
					RvMy4DHelper.parseTimes( lineSplit [ m_columnNames.get("Date_Fin") ], endDate );
					
					Calendar earliestStartDate = Calendar.getInstance();
					RvMy4DHelper.parseTimes( lineSplit [ m_columnNames.get("Début_au_plus_tôt") ], earliestStartDate );
					
					Calendar earliestEndDate = Calendar.getInstance();
					RvMy4DHelper.parseTimes( lineSplit [ m_columnNames.get("Fin_au_plus_tôt") ], earliestEndDate );
					
					Calendar latestStartDate = Calendar.getInstance();
					RvMy4DHelper.parseTimes( lineSplit [ m_columnNames.get("Début_au_plus_tard") ], latestStartDate );
					
					Calendar latestEndDate = Calendar.getInstance();
					RvMy4DHelper.parseTimes( lineSplit [ m_columnNames.get("Fin_au_plus_tard") ], latestEndDate );
					
					String constraintType =  lineSplit [ m_columnNames.get("Type_contrainte") ];
					
					// The WBS header name ends in a no-break space (U+00A0), which must match the
					// file's header exactly.
					String wbs =  lineSplit [ m_columnNames.get("WBS\u00a0") ];
					
					My4DTask task = new My4DTask( lineSplit, 
										          id,
						                          successor,
						                          name,
						                          duration, 
						                          type, 
						                          startDate,
						                          endDate,
						                          earliestStartDate,
						                          earliestEndDate,
						                          latestStartDate,
						                          latestEndDate,
						                          constraintType,
						                          wbs);
					
					// A task is flagged for 4D use when its Texte1 cell reads "Oui", in any letter
					// case.
					if ( allIs4D == true )
					{
						if( lineSplit[ m_columnNames.get("Texte1") ].equalsIgnoreCase("Oui") )
						{
							task.setIsMy4Data( true );
						}
					}
					else
					{
						if( lineSplit[ m_columnNames.get("Texte1") ].equalsIgnoreCase("Oui") )
						{
							task.setIsMy4Data( true );
						}
					}
					
					// A repeated id replaces the earlier task in the map.
					m_taskHashMap.put( id, task );
				}
				
				lineCounter++;
			}
	
			bReadCorrectly = true;	

		}
		catch (IOException e)
		{
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		finally
		{
			try
			{
				bufferedReader.close();
			}
			catch (IOException e)
			{
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		}
		
	
		if ( bReadCorrectly == false )
			return bReadCorrectly;
		
		
		// Each volume's activity ids are captured before the tree is rebuilt, so they can be
		// matched to the new task objects afterwards.
		RvConfigurationManager volumeMgr = new RvConfigurationManager();
		
		for ( RvMy4DVolume volume : m_volumes ) 
	    {	
	    	ArrayList<String> linkedActivityIds = volume.getActivityIdList_copy();
	    	
	    	volumeMgr.setConfigurationItem( volume, linkedActivityIds );
	    }
		
		// buildTaskTree must run first, because createBusinessList reads m_taskTree.
		buildTaskTree();
		
		m_businessList.clear();
		m_taskTree.createBusinessList( m_businessList, m_taskHashMap, false );
		

		m_taskList.clear();
		// Only businesses flagged by getIsMy4Data go into the list used by the task structure.
		for( RvMy4DBusinessNode node : m_businessList  )
		{
			if ( node.getIsMy4Data() == true )
				m_taskList.add( node );
		}
		
		for ( Map.Entry<String, My4DTask> mapentry : m_taskHashMap.entrySet() )
		{
			String key = mapentry.getKey ();
			My4DTask task = mapentry.getValue();
			// Successor ids become object links only once the whole map exists, since a successor
			// can appear later in the file.
			task.successorLinkage( m_taskHashMap );
		}
		
		// Checked after successor linkage, so any messages produced during linking are included.
		checkInconsistency( m_inconsistencyStructure );
		setAllActivityPath();

		// on relie de nouveau les volumes aux activites importees
		Set<Map.Entry<Object, Object>> set = volumeMgr.getiterableSet();
		for( Map.Entry<Object, Object> entry : set )
	    {
	    	RvMy4DVolume volume = (RvMy4DVolume)entry.getKey();
	    	
	    	// Old links are dropped, then each saved id is looked up in the new map. Ids that no
	    	// longer exist leave the volume unlinked from that activity.
	    	volume.removeAllActivities(false);
	    	
	    	ArrayList<String> linkedActivityIds = (ArrayList<String>)entry.getValue();
	    	
	    	if ( linkedActivityIds != null && linkedActivityIds.size() > 0 )
	    	{
	    	
	        	for ( String id : linkedActivityIds ) 
			    {
			    	RvMy4DActivityNode activity = getTaskById( id );
			        if ( activity != null )
			        {
			        	activity.addVolume_DUM( volume );
			        }
			    }
	    	}
	    }
		
		
		// Detection reruns after relinking, because co-activities depend on which volumes each
		// activity holds.
		detectCoActivities();
		detectMoveTransformableItemConflict();
		
		
		if ( getListeners() != null && getListeners().length > 0 )
		{
			RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
			event.setEventData( "PLANNING", this );
			event.setEventData( "TASKS", m_taskList );
			for( RvMy4DPlanningListener listener : getListeners() )
				listener.planningImported( event );
		}

		 
	    MySurveyNotificationsManager mySurveyNotificationsManager = MySurveyNotificationsManager.get();
	    IRvNotification maNotif = mySurveyNotificationsManager.createAndAddNotification( "Import Planning done" ) ;
	    mySurveyNotificationsManager.makeNotificationHover(maNotif);

		return true;
	}

	/**
	 * Turns each task's stored messages into inconsistency elements. For every task in id order,
	 * each non-null key of its message manager contributes one element per message. Elements are
	 * named INC_0, INC_1 and so on across all tasks, and the structure passed in is then reset
	 * with the full list.
	 */
	public void checkInconsistency( RvMy4DInconsistencyStructure inconsistencyStructure )
	{
		int cpt = 0;
		ArrayList<RvMy4DInconsistencyElement> inconsistencies = new ArrayList<RvMy4DInconsistencyElement>();
		
		for ( Map.Entry<String, My4DTask> mapentry : m_taskHashMap.entrySet() )
		{
			String key = mapentry.getKey ();
			My4DTask task = mapentry.getValue();

			RvMessageManager messageManager =  task.getMessageManager();
			
			RvConfigurationManager manager = messageManager.getManager();
			
			Set<Map.Entry<Object, Object>> set = manager.getiterableSet();
			for( Map.Entry<Object, Object> entry : set )
		    {
	        	String key2 = (String)entry.getKey();
	        	
	        	if ( key2 != null )
	        	{	
		        	ArrayList<String> allMsgForThisKey = (ArrayList<String>)entry.getValue();
		        	for( String msg : allMsgForThisKey )
		        	{

		                String inconsistencyName  = "INC" + "_" + cpt;
		                RvMy4DInconsistencyElement inconsistency = new RvMy4DInconsistencyElement( inconsistencyName, key2, msg, task );
		                inconsistencies.add( inconsistency );
		                
		                cpt++;
		        	}
	        	}
			}
		}
		inconsistencyStructure.instantiate( inconsistencies );
	}
	
	/**
	 * Creates a fresh root and places every task under the task whose WBS equals its own minus the
	 * last dot segment, so "1.2.3" goes under "1.2". A single-segment WBS such as "4" looks for
	 * parent "0". Tasks whose parent is not found go under the root. Each task is compared against
	 * every task, so the cost grows with the square of the task count.
	 */
	public void buildTaskTree()
	{
		My4DTask taskRoot = new My4DTask();
		m_taskTree = new My4DTaskRoot();
		m_taskTree.setRoot( taskRoot );
		
		for ( Map.Entry<String, My4DTask> mapentry : m_taskHashMap.entrySet() )
		{
			String key = mapentry.getKey ();
			My4DTask task = mapentry.getValue();

			String lineSplit[] = task.getWbs().split("\\.");
			
			String lastElt = lineSplit[lineSplit.length - 1];

			// The +1 also removes the dot before the last segment; for "1.2.3" it strips ".3".
			int lastEltSize = lastElt.length() + 1;

			String parentWBS = "";
			if ( lineSplit.length > 1 )
				parentWBS = task.getWbs().substring( 0, task.getWbs().length() - lastEltSize ) ;
			else
				parentWBS +=  0;
			
			int i= 0;
			i++;
			
			boolean find = false;
			
			for ( Map.Entry<String, My4DTask> mapentry2 : m_taskHashMap.entrySet() )
			{
				String key2 = mapentry2.getKey ();
				My4DTask task2 = mapentry2.getValue();
				
				// The first task in map order with a matching WBS becomes the parent, so a
				// duplicated WBS code receives all the children.
				if ( task2.getWbs().equals(parentWBS) )
				{
					 task.setParent( task2 );

					 task2.getChildren().add( task );
					 
					 find = true;
					 
					 break;
				}
			}
			
			if ( find == false )
			{
				 task.setParent( taskRoot );
	
				 taskRoot.getChildren().add( task );
				 
				 find = true;
			}
		}
	}
	
	/**
	 * Returns null when the id is unknown or the map is null. A known id whose task is not an
	 * RvMy4DActivityNode throws ClassCastException, so callers pass activity ids only.
	 */
	public RvMy4DActivityNode getTaskById( String id )
	{
		if ( m_taskHashMap == null )
			return null;
		
		return (RvMy4DActivityNode)m_taskHashMap.get( id );
	}
	
	/**
	 * Parses "dd/MM/yy HH:mm" into the calendar and prefixes the year with 20. For example,
	 * "05/03/21 14:30" sets 5 March 2021 at 14:30, with month index 2. Seconds and milliseconds
	 * keep the calendar's previous values. Input of any other shape throws
	 * ArrayIndexOutOfBoundsException or NumberFormatException.
	 */
	public void parseTime(String dateStr, Calendar cal) 
	{
        String[] timeSplit = dateStr.split("\\/");
        String[] timeSplit2 = timeSplit[2].split(" ");
        String[] timeSplit3 = timeSplit2[1].split(":");

        int Y = Integer.parseInt("20" + timeSplit2[0]);
        int M = Integer.parseInt(timeSplit[1]) - 1;
        int D = Integer.parseInt(timeSplit[0]);
        int h = Integer.parseInt(timeSplit3[0]);
        int m = Integer.parseInt(timeSplit3[1]);
        cal.set(Y, M, D, h, m);

        int month = cal.get(Calendar.MONTH) + 1;
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int year = cal.get(Calendar.YEAR);
        int day = cal.get(Calendar.DAY_OF_MONTH);
    }
	
	/**
	 * Refreshes every scenario anchored to the activity, reruns co-activity and move-conflict
	 * detection, then fires activityModified.
	 */
	public void acknowledgeActivityModified(RvMy4DActivityNode activity )
	{
		for ( My4DynScenario scenario : m_scenarios )
		{
			if ( scenario.getTopChronoAnchor() == activity )
			{
				scenario.updateScenario();
			}
		}

		detectCoActivities();
		detectMoveTransformableItemConflict();
		
		if ( getListeners() != null && getListeners().length > 0 )
		{
			RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
			event.setEventData( "PLANNING", this );
			event.setEventData( "ACTIVITY", activity );
			for( RvMy4DPlanningListener listener : getListeners() )
				listener.activityModified( event );
		}
	}
	
	/**
	 * Ignores null or empty lists. It reruns only co-activity detection, not move conflicts,
	 * before firing activitiesModified.
	 */
	public void acknowledgeActivitiesModified( List<RvMy4DActivityNode> activities )
	{
		if ( activities == null || activities.isEmpty() == true )
			return;
		
		detectCoActivities();
		if ( getListeners() != null && getListeners().length > 0 )
		{
			RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
			event.setEventData( "PLANNING", this );
			event.setEventData( "ACTIVITIES", activities );
			for( RvMy4DPlanningListener listener : getListeners() )
				listener.activitiesModified( event );
		}
	}
	
	/**
	 * Only notifies; a new volume has no linked activities yet, so detection is left to the later
	 * link.
	 */
	public void acknowledgeVolumeCreated( RvMy4DVolume volume )
	{
		if ( volume == null )
			return;

		if ( getListeners() != null && getListeners().length > 0 )
		{
			RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
			event.setEventData( "PLANNING", this );
			event.setEventData( "VOLUME", volume );
			for( RvMy4DPlanningListener listener : getListeners() )
				listener.volumeCreated( event );
		}
	}
	
	/**
	 * Volume changes can alter spatial overlaps, so co-activities are recomputed before listeners
	 * are told.
	 */
	public void acknowledgeVolumeModified( RvMy4DVolume volume )
	{
		if ( volume == null )
			return;

		detectCoActivities();
		
		if ( getListeners() != null && getListeners().length > 0 )
		{
			RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
			event.setEventData( "PLANNING", this );
			event.setEventData( "VOLUME", volume );
			for( RvMy4DPlanningListener listener : getListeners() )
				listener.volumeModified( event );
		}
	}	
	
	/**
	 * Move conflicts involve only anchored scenarios, so detection runs only when this scenario
	 * has an anchor.
	 */
	public void acknowledgeScenarioCreated( My4DynScenario scenario )
	{
		if ( scenario == null )
			return;

		if ( scenario.getTopChronoAnchor() != null )
			detectMoveTransformableItemConflict();
		
		if ( getListeners() != null && getListeners().length > 0 )
		{
			RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
			event.setEventData( "PLANNING", this );
			event.setEventData( "SCENARIO", scenario );
			for( RvMy4DPlanningListener listener : getListeners() )
				listener.scenarioCreated( event );
		}
	}
	
	/**
	 * Recomputes the scenario's time span before conflict detection, so the sweep sees the new
	 * dates.
	 */
	public void acknowledgeScenarioModified( My4DynScenario scenario )
	{
		if ( scenario == null )
			return;
		
		scenario.updateScenarioTime();
		if ( scenario.getTopChronoAnchor() != null )
			detectMoveTransformableItemConflict();
		
		if ( getListeners() != null && getListeners().length > 0 )
		{
			RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
			event.setEventData( "PLANNING", this );
			event.setEventData( "SCENARIO", scenario );
			for( RvMy4DPlanningListener listener : getListeners() )
				listener.scenarioModified( event );
		}
	}
	
	/**
	 * Refreshes each scenario's time span. Each anchored one also triggers a full detection pass.
	 * Listeners then get a single scenariosModified carrying the whole list.
	 */
	public void acknowledgeScenariosModified( ArrayList<My4DynScenario> scenarios )
	{
		if ( scenarios == null || scenarios.size() == 0 )
			return;

		for( My4DynScenario scenario : scenarios )
		{
			scenario.updateScenarioTime();
			if ( scenario.getTopChronoAnchor() != null )
				detectMoveTransformableItemConflict();
		}
	
		if ( getListeners() != null && getListeners().length > 0 )
		{
			RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
			event.setEventData( "PLANNING", this );
			event.setEventData( "SCENARIOS", scenarios );
			for( RvMy4DPlanningListener listener : getListeners() )
				listener.scenariosModified( event );
		}
	}
	
	public void acknowledgeScenarioDeleted( My4DynScenario scenario )
	{
		if ( scenario == null )
			return;
		
		if ( scenario.getTopChronoAnchor() != null )
			detectMoveTransformableItemConflict();
		
		if ( getListeners() != null && getListeners().length > 0 )
		{
			RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
			event.setEventData( "PLANNING", this );
			event.setEventData( "SCENARIO", scenario );
			for( RvMy4DPlanningListener listener : getListeners() )
				listener.scenarioDeleted( event );
		}
	}

	/**
	 * Kinematic events only notify listeners. Detaching scenario elements from a deleted kinematic
	 * is done in deleteKinematic.
	 */
	public void acknowledgeKinematicCreated( My4DynKinematic kinematic )
	{
		if ( kinematic == null )
			return;

		
		if ( getListeners() != null && getListeners().length > 0 )
		{
			RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
			event.setEventData( "PLANNING", this );
			event.setEventData( "KINEMATIC", kinematic );
			for( RvMy4DPlanningListener listener : getListeners() )
				listener.kinematicCreated( event );
		}
	}
	
	public void acknowledgeKinematicModified( My4DynKinematic kinematic )
	{
		if ( kinematic == null )
			return;
	
		if ( getListeners() != null && getListeners().length > 0 )
		{
			RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
			event.setEventData( "PLANNING", this );
			event.setEventData( "KINEMATIC", kinematic );
			for( RvMy4DPlanningListener listener : getListeners() )
				listener.kinematicModified( event );
		}
	}

	public void acknowledgeKinematicDeleted( My4DynKinematic kinematic )
	{
		if ( kinematic == null )
			return;
		
		if ( getListeners() != null && getListeners().length > 0 )
		{
			RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
			event.setEventData( "PLANNING", this );
			event.setEventData( "KINEMATIC", kinematic );
			for( RvMy4DPlanningListener listener : getListeners() )
				listener.kinematicDeleted( event );
		}
	}	
	
	/**
	 * Animated-object events only notify listeners; no detection runs here.
	 */
	public void acknowledgeAnimatedObjectCreated( IRvElement4D animatedObject )
	{
		if ( animatedObject == null )
			return;
		
		if ( getListeners() != null && getListeners().length > 0 )
		{
			RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
			event.setEventData( "PLANNING", this );
			event.setEventData( "ANIMATED_OBJECT", animatedObject );
			for( RvMy4DPlanningListener listener : getListeners() )
				listener.animatedObjectCreated( event );
		}
	}
	
	public void acknowledgeAnimatedObjectModified( IRvElement4D animatedObject )
	{
		if ( animatedObject == null )
			return;

		if ( getListeners() != null && getListeners().length > 0 )
		{
			RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
			event.setEventData( "PLANNING", this );
			event.setEventData( "ANIMATED_OBJECT", animatedObject );
			for( RvMy4DPlanningListener listener : getListeners() )
				listener.animatedObjectModified( event );
		}
	}

	public void acknowledgeAnimatedObjectDeleted( IRvElement4D animatedObject )
	{
		if ( animatedObject == null )
			return;

		if ( getListeners() != null && getListeners().length > 0 )
		{
			RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
			event.setEventData( "PLANNING", this );
			event.setEventData( "ANIMATED_OBJECT", animatedObject );
			for( RvMy4DPlanningListener listener : getListeners() )
				listener.animatedObjectDeleted( event );
		}
	}	
	
	/**
	 * Remote-control events only notify listeners, carrying the element under
	 * REMOTE_CONTROL_OBJECT.
	 */
	public void acknowledgeRemoteControlObjectCreated( My4DynScenarioElement remoteControlObject )
	{
		if ( remoteControlObject == null )
			return;
		
		if ( getListeners() != null && getListeners().length > 0 )
		{
			RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
			event.setEventData( "PLANNING", this );
			event.setEventData( "REMOTE_CONTROL_OBJECT", remoteControlObject );
			for( RvMy4DPlanningListener listener : getListeners() )
				listener.remoteControlObjectCreated( event );
		}
	}
	
	public void acknowledgeRemoteControlObjectDeleted( My4DynScenarioElement remoteControlObject )
	{
		if ( remoteControlObject == null )
			return;

		if ( getListeners() != null && getListeners().length > 0 )
		{
			RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
			event.setEventData( "PLANNING", this );
			event.setEventData( "REMOTE_CONTROL_OBJECT", remoteControlObject );
			for( RvMy4DPlanningListener listener : getListeners() )
				listener.remoteControlObjectDeleted( event );
		}
	}	
	
	/**
	 * Returns every activity, across all businesses, whose volume list holds the item, in
	 * business-then-child order. The result is empty when none do.
	 */
	public ArrayList<RvMy4DActivityNode> getLinkedActivities( RvDEItem item )
	{
		ArrayList<RvMy4DActivityNode> linkedActivityList = new ArrayList<RvMy4DActivityNode>();
		for ( int i=0; i<m_businessList.size(); i++ ) 
		{
			RvMy4DBusinessNode business = m_businessList.get(i);
			
			for ( int j=0; j<business.getChildren().size(); j++ )
			{	
				RvMy4DActivityNode activity = (RvMy4DActivityNode)business.getChildren().get(j);
				
				if ( activity.containsVolume( item ) == true )
				{
					linkedActivityList.add( activity );
				}
			}
		}
		
		return linkedActivityList;
	}
	
	/**
	 * An item backing a volume triggers co-activity detection and volumeModified. Any other item
	 * only produces itemModified.
	 */
	private void acknowledgeItemModified( RvDEItem item )
	{	
		if ( item == null )
			return;

		RvMy4DVolume concernedVolume = getVolume(item);
		if ( concernedVolume != null )
		{
			detectCoActivities();

			if ( getListeners() != null && getListeners().length > 0 )
			{
				RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
				event.setEventData( "PLANNING", this );
				event.setEventData( "VOLUME", concernedVolume );
				for( RvMy4DPlanningListener listener : getListeners() )
					listener.volumeModified( event );
			}
		}
		else
		{
			if ( getListeners() != null && getListeners().length > 0 )
			{
				RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
				event.setEventData( "PLANNING", this );
				event.setEventData( "ITEM", item );
				for( RvMy4DPlanningListener listener : getListeners() )
					listener.itemModified( event );
			}
		}
	}
	
	
	
	/**
	 * Unlinks the item from every activity holding it, without per-activity events. It returns
	 * those activities so the caller can notify once.
	 */
	public ArrayList<RvMy4DActivityNode> removeVolumeFromActivities( RvDEItem item )
	{
		ArrayList<RvMy4DActivityNode> linkedActivityList = new ArrayList<RvMy4DActivityNode>();
		for ( int i=0; i<m_businessList.size(); i++ ) 
		{
			RvMy4DBusinessNode business = m_businessList.get(i);
			
			for ( int j=0; j<business.getChildren().size(); j++ )
			{	
				RvMy4DActivityNode activity = (RvMy4DActivityNode)business.getChildren().get(j);
				
				if ( activity.containsVolume( item ) == true )
				{
					activity.removeVolume( item, false );
					linkedActivityList.add( activity );
				}
			}
		}
		
		return linkedActivityList;
	}	
	
	
	/**
	 * Handles a scene item's deletion in two independent parts. If the item backed a volume, the
	 * volume is dropped from the list and from every activity, detection and activitiesModified
	 * run when any activity held it, and volumeDeleted fires. If it was an animated object, every
	 * scenario loses the elements that move it and scenariosModified fires. Move-conflict
	 * detection runs at the end in every case.
	 */
	private void acknowledgeItemDeleted( RvDEItem item )
	{
		if ( item == null )
			return;

		RvMy4DVolume concernedVolume = getVolume(item);
		if ( concernedVolume != null )
		{
			removeVolume_DUM( concernedVolume );
			
			ArrayList<RvMy4DActivityNode> linkedActivities = removeVolumeFromActivities( item );
			if ( linkedActivities != null && linkedActivities.size() > 0 )
			{	
				detectCoActivities();
				detectMoveTransformableItemConflict();
	
				if ( getListeners() != null && getListeners().length > 0 )
				{
					RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
					event.setEventData( "PLANNING", this );
					event.setEventData( "ACTIVITIES", linkedActivities );
					for( RvMy4DPlanningListener listener : getListeners() )
						listener.activitiesModified( event );
				}
			}
			
			if ( getListeners() != null && getListeners().length > 0 )
			{
				RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
				event.setEventData( "PLANNING", this );
				event.setEventData( "VOLUME", concernedVolume );
				for( RvMy4DPlanningListener listener : getListeners() )
					listener.volumeDeleted( event );
			}
		}
		
		if ( removeAnimatedObject( item ) == true )
		{
			ArrayList<My4DynScenario> scenarioModified = new ArrayList<My4DynScenario>();
			
			for ( My4DynScenario scenario : m_scenarios )
			{
				if ( scenario.removeScenarioElement( item ) == true )
				{
					scenarioModified.add( scenario );
				}
			}
			
			if ( scenarioModified.size() > 0 && getListeners() != null && getListeners().length > 0 )
			{
				RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
				event.setEventData( "PLANNING", this );
				event.setEventData( "SCENARIOS", scenarioModified );
				for( RvMy4DPlanningListener listener : getListeners() )
					listener.scenariosModified( event );
			}
		}
		
		detectMoveTransformableItemConflict();
	}
	
	/**
	 * Group counterpart of acknowledgeItemDeleted. Only the animated-object part applies, followed
	 * by move-conflict detection.
	 */
	private void acknowledgeItemGroupDeleted( RvDEItemGroup group )
	{
		if ( group == null )
			return;
		
		if ( removeAnimatedObject( group ) == true )
		{
			ArrayList<My4DynScenario> scenarioModified = new ArrayList<My4DynScenario>();
			
			for ( My4DynScenario scenario : m_scenarios )
			{
				if ( scenario.removeScenarioElement( group ) == true )
				{
					scenarioModified.add( scenario );
				}
			}
			
			if ( scenarioModified.size() > 0 && getListeners() != null && getListeners().length > 0 )
			{
				RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
				event.setEventData( "PLANNING", this );
				event.setEventData( "SCENARIOS", scenarioModified );
				for( RvMy4DPlanningListener listener : getListeners() )
					listener.scenariosModified( event );
			}
		}
		
		detectMoveTransformableItemConflict();
	}	
	
	/**
	 * Asks for a target file and appends .scnvr when the name lacks it, in any case. It writes the
	 * VR export with the chosen file's folder as output directory, then posts a notification. On
	 * an exception the stream is closed and the error logged. Cancelling the dialog writes
	 * nothing.
	 */
	public void exportScenarioVR( RvMy4DModule module )
	{
		RvFileChooser fdialog = new RvFileChooser();
	
		fdialog.setDialogTitle( RvTranslation.getString("RvElementGCFrame.ttc.fileSelection"));
	   
		fdialog.setFileSelectionMode( RvFileChooser.FILES_ONLY );
	   
		fdialog.setAcceptAllFileFilterUsed(false);
		fdialog.addChoosableFileFilter(RvMy4DModule.filter_Scenario);
		fdialog.setFileFilter(RvMy4DModule.filter_Scenario);
		
		File file = new File("ExportVR");
		fdialog.setSelectedFile( file.getAbsoluteFile() );
		
		FileOutputStream fos = null;
		
		int returnValue = fdialog.showDialog(module, RvTranslation.getString("RvElementGCFrame.ttc.export"));
	
		if(returnValue == RvFileChooser.APPROVE_OPTION)
		{
			
			String filePath = fdialog.getSelectedFile().getAbsolutePath();
			if ( !filePath.toLowerCase().endsWith(".scnvr") )
				filePath += ".scnvr";
			
			Path parent = fdialog.getSelectedFile().toPath().getParent();
			
		    try 
		    {
		    	fos = new FileOutputStream( filePath );
		    	
				CountingDataOutputStream data_out = new CountingDataOutputStream(fos);
				
				writeBinaryVR( data_out, "v1.2", MY4D_FORMAT_VERSION, null, false, parent );
				
				if ( allIs4D == false )
				{
					System.out.println("Export VR done");
				}
		        
		        MySurveyNotificationsManager mySurveyNotificationsManager = MySurveyNotificationsManager.get();
			    IRvNotification maNotif = mySurveyNotificationsManager.createAndAddNotification( "Export VR done" ) ;
			    mySurveyNotificationsManager.makeNotificationHover(maNotif);
				
		        fos.close();
		    }
		    catch (Exception e1) 
		    {
		    	Rvlog.logger.debug(Rvlog.toString(e1));
				try 
				{
					if ( fos != null )
						fos.close();
				} 
				catch (IOException e) 
				{
					Rvlog.logger.debug(Rvlog.toString(e));
				}
		    }
			
			fdialog.setVisible( true );
		}
	}
	
	
	/**
	 * Writes the VR export in this order: the optional format version, the application version,
	 * the tagged animated objects, and the count of object scenarios followed by each scenario's
	 * VR data. Then come the remote-control root, a footprint flag and each scenario's recording.
	 * Versions default to v1.0 when null and are trimmed and lower-cased, so " V1.4" becomes
	 * "v1.4". Any exception is logged and rethrown unchecked.
	 */
	public void writeBinaryVR(CountingDataOutputStream data_out,
            String mySurveyVersionId, 
            String my4DVersionId,
            String format,
            boolean bCopyAttachedData,
            Path outputDirectory)
	{
		String mySurveyFormatVersion = (mySurveyVersionId != null ? mySurveyVersionId : "V1.0" ).trim().toLowerCase();
		String my4DFormatVersion = (my4DVersionId != null ? my4DVersionId : "V1.0" ).trim().toLowerCase();
		
		try
		{
			// The format version is written only for v1.2 to v1.4. Older versions start directly
			// with the application version.
			if( my4DFormatVersion.equals("v1.3") || my4DFormatVersion.equals("v1.2") || my4DFormatVersion.equals("v1.4") )
			{
				data_out.writeUTF(my4DFormatVersion);
			}
			// version du format de fichier 
			// v1.1 : ajout des hooks
			data_out.writeUTF(mySurveyFormatVersion);

			// on sauvegarde les animatedObjects
			data_out.writeInt(m_animatedObjects.size());
			int transformableItemType = 0;
			for ( IRvElement4D transformableItem : m_animatedObjects )
			{
				long id = transformableItem.id(); 	
				
				if( transformableItem instanceof RvDEItem )
				{
					transformableItemType = 0;
					data_out.writeInt( transformableItemType );
					data_out.writeLong(id);
					
					RvDEItem rvDEItem = (RvDEItem)transformableItem;
					
					// Scene items are exported as mesh copies that carry the item's name.
					RvMeshItem meshItem = rvDEItem.createMeshVersion();
					meshItem.name( transformableItem.name(), false );
					WriteBinaryParameters params = new WriteBinaryParameters()
							.setDataOut(data_out)
							.setVersionId(mySurveyFormatVersion)
							.setFormat(format)
							.setCopyAttachedData(bCopyAttachedData)
							.setOutputDirectory(outputDirectory)
							.setMapGroupIds(null);
					meshItem.writeBinary( params );
				}
				else
				if( transformableItem instanceof RvDEItemGroup )
				{
				
					RvDEItemGroup rvDEItemGroup = (RvDEItemGroup)transformableItem;
					
					List<RvDEItem> allItemsInsideThisGroup = new ArrayList<RvDEItem>();
					
					rvDEItemGroup.forAllItemsRecursive(item ->  
					{
						allItemsInsideThisGroup.add( item );
					});
					
					// A group holding exactly one item is exported as that item, tagged type 0
					// with the group's id and named after the group. The item's own name is put
					// back once the mesh is built.
					if ( allItemsInsideThisGroup != null && allItemsInsideThisGroup.size() == 1 )
					{
						transformableItemType = 0;
						data_out.writeInt( transformableItemType );
						data_out.writeLong(id);
						
						RvDEItem rvDEItem = allItemsInsideThisGroup.get(0);
						String itemName = rvDEItem.name();

						rvDEItem.name( transformableItem.name(), false );
						RvMeshItem meshItem = rvDEItem.createMeshVersion();
						meshItem.name( transformableItem.name(), false );
						WriteBinaryParameters params = new WriteBinaryParameters()
								.setDataOut(data_out)
								.setVersionId(mySurveyFormatVersion)
								.setFormat(format)
								.setCopyAttachedData(bCopyAttachedData)
								.setOutputDirectory(outputDirectory)
								.setMapGroupIds(null);
						meshItem.writeBinary( params );
						rvDEItem.name( itemName, false);
					}
					else
					{
						transformableItemType = 1;
						data_out.writeInt( transformableItemType );
						
						Rvlog.logger.error("writeBinaryVR : le cas d'un groupe animé constitué de plusieurs items n'est pas encore pris en compte !!!!");
					}
				}
				
				// Panels get a type 2 tag and their id only in v1.3 and v1.4.
				if( my4DFormatVersion.equals("v1.3") || my4DFormatVersion.equals("v1.4") )
				{
					if( transformableItem instanceof RvPanel )
					{	
						transformableItemType = 2;
						data_out.writeInt( transformableItemType );
						
						data_out.writeLong(id);
					}
				}
				else
				{
					Rvlog.logger.error("IRvTransformable: ne peut pas être écrit");
				}
			}
			
			// Only scenarios of type Scenario_Objet count toward the header count.
			int nbScenarioVR = 0;
			for( My4DynScenario scenario : m_scenarios )
			{
				if ( scenario.getScenarioType() == My4DynScenario.ScenarioType.Scenario_Objet )
				{
					nbScenarioVR++;
				}
			}
			
			ArrayList<IRvElement4D> animatedObjectExportVR = new ArrayList<IRvElement4D>();
			
			data_out.writeInt(nbScenarioVR);
			for( My4DynScenario scenario : m_scenarios )
			{
				scenario.writeBinaryVR(data_out, my4DFormatVersion, bCopyAttachedData, animatedObjectExportVR, outputDirectory );
			}
			
			m_remotedControlObjectRoot.writeBinaryVR(data_out, my4DFormatVersion, bCopyAttachedData,null, outputDirectory );
			
			// The flag is always true, so a reader always finds the scenario recordings after it.
			boolean bWriteFootPrint = true;
			data_out.writeBoolean( bWriteFootPrint );
			if ( bWriteFootPrint == true )
			{	
				for( My4DynScenario scenario : m_scenarios )
				{
					scenario.recordScenario( data_out, false );
				}
			}
		}
		catch (Exception e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * Writes the full planning state in the section order that readBinary expects: format version
	 * (v1.2 to v1.4 only), application version and an empty description. Column names, tasks,
	 * volumes, kinematics, tagged animated objects and scenarios follow. From v1.2 on, the
	 * remote-control elements come last. Each section begins with its count, and exceptions are
	 * logged and rethrown as RuntimeException.
	 */
	public void writeBinary(CountingDataOutputStream data_out,
                            String mySurveyVersionId, 
                            String my4DVersionId,
                            String format,
                            boolean bCopyAttachedData,
                            Path outputDirectory,
                            String fileName)
	{
		String mySurveyFormatVersion = (mySurveyVersionId != null ? mySurveyVersionId : "V1.0" ).trim().toLowerCase();
		String my4DFormatVersion = (my4DVersionId != null ? my4DVersionId : "V1.0" ).trim().toLowerCase();
		
		try
		{
			if( my4DFormatVersion.equals("v1.2") ||  my4DFormatVersion.equals("v1.3") || my4DFormatVersion.equals("v1.4") ) 
			{
				data_out.writeUTF(my4DFormatVersion);
			}
			// version du format de fichier 
			// v1.1 : ajout des hooks
			data_out.writeUTF(mySurveyFormatVersion);

			// description libre du .my4d
			data_out.writeUTF("");
			
			// on sauvegarde les column names
			if( m_columnNames != null )
			{
				// Each column is written as its name followed by its index, which readBinary puts
				// back into m_columnNames.
				data_out.writeInt( m_columnNames.size() );
				for ( Map.Entry<String, Integer> mapentry : m_columnNames.entrySet() )
				{
					String key = mapentry.getKey ();
					Integer columnId = mapentry.getValue();
					
					data_out.writeUTF(key);
					data_out.writeInt(columnId);
				}
			}

			
			if ( m_taskHashMap != null )
			{
				// Tasks are written in TreeMap order, which is the lexical order of their ids.
				data_out.writeInt( m_taskHashMap.size() );
				
				for ( Map.Entry<String, My4DTask> mapentry : m_taskHashMap.entrySet() )
				{
					String key = mapentry.getKey ();
					My4DTask task = mapentry.getValue();
					
					task.writeBinary( data_out, my4DFormatVersion, bCopyAttachedData, outputDirectory );
				}
			}

			if ( m_volumes != null )
			{
				data_out.writeInt( m_volumes.size() );
				
				for ( RvMy4DVolume volume : m_volumes )
				{
					volume.writeBinary( data_out, my4DFormatVersion, format, bCopyAttachedData, outputDirectory );
				}
			}
			
				
			// on sauvegarde les kinematics
			data_out.writeInt( m_kinematics.size() );
			for( My4DynKinematic kinematic : m_kinematics )
			{
				kinematic.writeBinary( data_out, my4DFormatVersion, bCopyAttachedData, outputDirectory );
			}
			
			// on sauvegarde les animatedObjects
			data_out.writeInt(m_animatedObjects.size());
			int transformableItemType = 0;
			for ( IRvElement4D transformableItem : m_animatedObjects )
			{
				long id = transformableItem.id(); 
				
				// Scene items are tagged 0 and groups 1, each followed by the id that scenario
				// elements use to point back at them. readBinary rebuilds its id map from these
				// values.
				if( transformableItem instanceof RvDEItem )
				{
					if ( transformableItem instanceof RvCameraItem )
					{
						System.out.println("");
					}
					
					transformableItemType = 0;
					data_out.writeInt( transformableItemType );
					data_out.writeLong(id);
					
					RvDEItem rvDEItem = (RvDEItem)transformableItem;
					WriteBinaryParameters params = new WriteBinaryParameters()
							.setDataOut(data_out)
							.setVersionId(mySurveyFormatVersion)
							.setFormat(format)
							.setCopyAttachedData(bCopyAttachedData)
							.setOutputDirectory(outputDirectory)
							.setMapGroupIds(null);
					rvDEItem.writeBinary(params);
				}
				else 
				if( transformableItem instanceof RvDEItemGroup )
				{
					RvDEItemGroup rvDEItemGroup = (RvDEItemGroup)transformableItem;
					
					transformableItemType = 1;
					data_out.writeInt( transformableItemType );
					data_out.writeLong(id);

					// A group is saved as a whole subtree with the project-file writer.
					RvIoBinaryRV3D.saveBinary(  data_out, 
					                            rvDEItemGroup, 
					                            true, 
					                            "", 
												mySurveyFormatVersion,
												format,
												m_appState,
												null,
												null,
												false,
												false,
												outputDirectory,
												false,
												false,
												false );
				}

				
				if( my4DFormatVersion.equals("v1.3") || my4DFormatVersion.equals("v1.4") )
				{
					if( transformableItem instanceof RvPanel )
					{	
						transformableItemType = 2;
						data_out.writeInt( transformableItemType );
						
						data_out.writeLong(id);
					}
				}
				else
				{	
					System.err.println("IRvTransformable: ne peut pas être écrit");
				}
			}
			
			// on sauvegarde les scénarios
			data_out.writeInt(m_scenarios.size());
			for( My4DynScenario scenario : m_scenarios )
			{
				scenario.writeBinary( data_out, my4DFormatVersion, bCopyAttachedData, outputDirectory );
			}
			
			// The remote-control section exists only from v1.2 on, matching the check in
			// readBinary.
			if( my4DFormatVersion.equals("v1.2") ||  my4DFormatVersion.equals("v1.3") || my4DFormatVersion.equals("v1.4") ) 
			{
				// on sauvegarde les scénarios d'objets telecommandes
				data_out.writeInt( m_remotedControlObjects.size() );
				for( My4DynScenarioElement remoteObj : m_remotedControlObjects )
				{
					remoteObj.writeBinary( data_out, my4DFormatVersion, bCopyAttachedData, outputDirectory );
				}
			}
		}
		catch (Exception e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
			throw new RuntimeException(e);
		}
	}
	
	/*
	 * Lit les donnees My4D (taches, volumes, cinematiques, objets animes, scenarios, objets telecommandes)
	 * et reconstruit les structures du planning
	 */
	public boolean readBinary( CountingDataInputStream dis, 
			                   String format, 
			                   RvSiteStructure siteStructure )
	{
	   	// Returns false for a null stream. Otherwise the scene groups are emptied and all lists
	   	// cleared before reading. Items already tagged in the scene are captured so they can be
	   	// deleted after a successful load. Any exception in the main read returns false, and that
	   	// deletion is skipped.
	   	if ( dis == null )
	   		return false;

		// lecture de l'en-tete
		RvConfigurationManager header = new RvConfigurationManager();

		// Header failures are only logged, and missing versions then default to v1.0 below. For
		// v1.2 to v1.4 the application version follows; otherwise v1.1 is assumed and the next
		// string is read as the description.
		try 
		{
			String my4DFormatVersion = dis.readUTF();
			header.setConfigurationItem( "MY4D_VERSIONID", my4DFormatVersion);

			String mySurveyFormatVersion = "";
			if ( my4DFormatVersion.equals("v1.2") ||
				 my4DFormatVersion.equals("v1.3") ||
				 my4DFormatVersion.equals("v1.4") )
			{
				mySurveyFormatVersion = dis.readUTF();
			}
			else
				mySurveyFormatVersion = "v1.1";
			
			
			header.setConfigurationItem( "MYSURVEY_VERSIONID", mySurveyFormatVersion );
			
			String desc = dis.readUTF();
			header.setConfigurationItem( "ADDITIONAL INFO", desc);
		}
		catch (Exception e)
		{
			Rvlog.logger.debug(Rvlog.toString(e));
		}

		String my4DVersionId = (String)header.getConfigurationItem("MY4D_VERSIONID");
		String mySurveyVersionId = (String)header.getConfigurationItem("MYSURVEY_VERSIONID");
		
		// Refreshes the cached group fields that the following lines dereference.
		getMy4DGroup();
		m_my4dGroup.removeAllChildren(true, true);
		
		getAnimatedObjetMy4DGroup();
		m_animatedObjetMy4dGroup.removeAllChildren(true, true);
		
		RvProject project = siteStructure.getProject();
		RvDE concernedDE = project.getDE();
		
		RvGroupStructure concernedGroupStructure = project.getGroupStructure();
		
		RvGroupStructureNode my4DGroupNode = m_my4dGroup.getGroupStructureNode();
		
		RvDEItemGroup defaultGroup = concernedDE.getDefaultGroup();
		RvGroupStructureNode defaultGroupNode = defaultGroup.getGroupStructureNode();
		
		RvGroupStructureNode animatedObjetMy4DGroupNode = m_animatedObjetMy4dGroup.getGroupStructureNode();

		m_businessList.clear();
		m_volumes.clear();
		m_kinematics.clear();
		m_animatedObjects.clear();
		m_remotedControlObjects.clear();
		m_remotedControlObjectRoot.getChildren().clear();
		
		// Maps from stored ids to freshly read objects. They are used afterwards to reconnect
		// scenario and remote-control elements whose references were saved as ids.
		HashMap<Integer, My4DynKinematic> kinematicHashMap = new HashMap<Integer, My4DynKinematic> ();
		HashMap<Long, IRvElement4D> transformableItemHashMap = new HashMap<Long, IRvElement4D> ();
		
		m_scenarios.clear();
		m_columnNames = new HashMap<String, Integer>();
		m_taskHashMap = new TreeMap<String, My4DTask>();
		
		// Captured before anything new enters the tree, so the deletion at the end removes only
		// what existed before the load.
		List<RvDEItem> my4DItemsCurrentlyInTheDE = getMy4DItemsInDE();
		List<RvDEItem> animatedObjectMy4DItemsInDE = getAnimatedObjectMy4DItemsInDE();
		List<RvGroupStructureNode> animatedObjectMy4DItemGroupsInDE = getAnimatedObjectMy4DItemGroupsInDE();
		
		boolean bOk = true;
		
		// Normalised the same way as when writing: trimmed, lower-cased, and v1.0 when null.
		String my4DFormatVersion = (my4DVersionId != null ? my4DVersionId : "V1.0" ).trim().toLowerCase();
		String mySurveyFormatVersion = (mySurveyVersionId != null ? mySurveyVersionId : "V1.0" ).trim().toLowerCase();
		
		try 
		{
			// Sections are read strictly in writeBinary's order, and a count of zero skips the
			// section's loop.
			int columnSize = dis.readInt();
			if ( columnSize != 0 )
			{
				for( int i =0; i<columnSize; i++ )
				{
					String key = dis.readUTF();
					Integer columnId = dis.readInt();
					
					m_columnNames.put( key, columnId );
				}
			}

			int taskSize = dis.readInt();
			if ( taskSize != 0)
			{	
				for( int i =0; i<taskSize; i++ )
				{
					My4DTask task = new My4DTask();
					task.readBinary( dis, my4DFormatVersion );
					// Tasks are keyed by the id read back, so a repeated id keeps the last task.
					m_taskHashMap.put( task.getId(), task );
				}
			}

			
		    int volumeSize = dis.readInt();
		    if ( volumeSize != 0 )
		    {
		    	for( int i =0; i<volumeSize; i++ )
		    	{
		    		RvMy4DVolume volume = new RvMy4DVolume(this);
		    		volume.readBinary( dis, my4DFormatVersion, format, project );
		    		m_volumes.add( volume );
		    	}
		    }
		    
		    

		    int kinematicSize = dis.readInt();
		    if ( kinematicSize != 0 )
		    {
		    	for( int i =0; i<kinematicSize; i++ )
		    	{
		    		My4DynKinematic kinematic = new My4DynKinematic(this);
		    		kinematic.readBinary( dis, my4DFormatVersion );
		    		m_kinematics.add(kinematic) ;
		    		// The kinematic map is keyed by the stored id, which scenario elements refer
		    		// to.
		    		kinematicHashMap.put( kinematic.getId(), kinematic );
		    	}
		    }
		    
		    // lecture des objets transformables
		    int transformableItemSize = dis.readInt();
		    if ( transformableItemSize != 0 )
		    {
		    	int transformableItemType = 0;
		    	for( int i =0; i<transformableItemSize; i++ )
		    	{
		    		transformableItemType = dis.readInt();
		    		long transformableItemStoredId = 0;
		    		// id de l'objet donne par le systeme
		    		
		    		if( my4DFormatVersion.equals("v1.1") || 
		    			my4DFormatVersion.equals("v1.2") ||
		    			my4DFormatVersion.equals("v1.3") ||
		    			my4DFormatVersion.equals("v1.4") )
		    		{	
		    			// v1.0 files lack this id, so the object's own id is used as the map key
		    			// further down.
		    			transformableItemStoredId = dis.readLong();
		    		}
		    		
		    		IRvElement4D transformableItem = null;
		    		// Type 0 is a single item. Type 1 is a group subtree, loaded under the
		    		// animated-objects group node and taken from the loader's highestLevelGroup
		    		// result.
		    		if ( transformableItemType == 0 )
		    		{
						transformableItem = RvDEItemLegacyManager.createItemInstanceBinary_rv3d( dis, project, mySurveyFormatVersion, format, true );
		    		}
		    		else
		    		if ( transformableItemType == 1 )
		    		{	
		    			RvLoaderBinaryRV3D load = new RvLoaderBinaryRV3D(m_appState, project);
	
						RvConfigurationManager mgr = new RvConfigurationManager();	
						mgr.setConfigurationItem("bStoreInDB", true);
						mgr.setConfigurationItem("fatherGroupNode", animatedObjetMy4DGroupNode);
						mgr.setConfigurationItem("col", defaultGroup.color());
						mgr.setConfigurationItem("bShowInPovView", false);
						mgr.setConfigurationItem("bShowInTopView", false);
						mgr.setConfigurationItem("bShowIn3D", false);
						mgr.setConfigurationItem("srcAttachedFilesDirectory", null);
						load.setConfigurationManager( mgr );
			    			
		    			load.parseObjectStreamBinary( dis );
		    			
		    			if ( load.getResultManager() != null )
		    			{
		    				transformableItem = (RvDEItemGroup)load.getResultManager().getConfigurationItem("highestLevelGroup");
		    			}
		    		}
					
		    		if ( transformableItem != null )
		    		{
		    			// Registration is recorded in the object's KEY_ANIMATED_OBJECT metadata as
		    			// a '#'-separated list.
		    			String animatedObjectIds = (String)transformableItem.getMetadata( "KEY_ANIMATED_OBJECT" );
		    			if ( animatedObjectIds == null )
		    				animatedObjectIds = "";
	
		    			animatedObjectIds += (!animatedObjectIds.equals("") ? "#" : "") + getTransformableItemList().size() + 1;
    				
		    			transformableItem.addMetadata( "KEY_ANIMATED_OBJECT", animatedObjectIds, false );
    					
		    			m_animatedObjects.add( transformableItem );
		    			
		    			
		    			if( my4DFormatVersion.equals("v1.1") || 
		    		    	my4DFormatVersion.equals("v1.2") ||
		    		    	my4DFormatVersion.equals("v1.3") ||
	    		    		my4DFormatVersion.equals("v1.4") )
		    			{
		    				transformableItemHashMap.put( transformableItemStoredId, transformableItem );
		    			}
		    			else
		    			if( my4DFormatVersion.equals("v1.0") )
		    			{
		    				transformableItemHashMap.put( transformableItem.id(), transformableItem );
		    			}
		    		}
		    	
		    		// Panels, type 2, exist only in v1.3 and v1.4. They are not created but looked
		    		// up among the live panels, by mapping the stored id to one of the four view
		    		// ids and then to that panel's fixed name.
		    		if ( my4DFormatVersion.equals("v1.3") || my4DFormatVersion.equals("v1.4") )
		    		{
			    		// si transformableItemType = 2, l'item est un panel
		    			// il faut le mettre dans la m_volumes s'il fait partie des panels pilotes geres par My4D 
			    		
			    		if ( transformableItemType == 2 )
				    	{		    	
				    		// IL FAUT récupérer le panel via son nom et non via id 
				    		String panelName = "";
				    		
				    		// Panels come from the live app state.
				    		List<RvPanel> panels = m_appState.panels();
				    		
				    		if ( transformableItemStoredId == m_appState.getView3D1Id() )
				    		{	
				    			panelName = "VUE 3D PRINCIPALE";
				    		}
				    		else
				    		if ( transformableItemStoredId == m_appState.getView3D2Id() )
				    		{	
				    			panelName = "VUE 3D SECONDAIRE";
				    		}
				    		else
				    		if ( transformableItemStoredId == m_appState.getRedPovId() )
				    		{	
				    			panelName = "ROUGE";
				    		}
				    		else
				    		if ( transformableItemStoredId == m_appState.getGreenPovId() )
				    		{	
				    			panelName = "VERTE";
				    		}
				    		
				    		RvPanel animatedPanel = null;
				    		
				    		for( RvPanel panel : panels )
				    		{
				    			if ( panel.getName().equals( panelName ) )
				    			{
				    				animatedPanel = panel;
				    				
				    				break;
				    			}
				    		}
				    		
		    				// A panel that cannot be matched is skipped and never registered.
		    				if ( animatedPanel != null )
		    				{
		    					String animatedObjectIds = (String)animatedPanel.getMetadata( "KEY_ANIMATED_OBJECT" );
				    			if ( animatedObjectIds == null )
				    				animatedObjectIds = "";
	
				    			animatedObjectIds += (!animatedObjectIds.equals("") ? "#" : "") + getTransformableItemList().size() + 1;
			    				
				    			animatedPanel.addMetadata( "KEY_ANIMATED_OBJECT", animatedObjectIds, false );
								
				    			m_animatedObjects.add( animatedPanel );
		    				}
				    	}
		    		}
		    	}
		    }
		    	    

		    // lecture des scenarios
		    int scenarioSize = dis.readInt();
		    // Scenarios are read with their references still as ids; these are resolved once every
		    // section is loaded.
		    if ( scenarioSize != 0 )
		    {
		    	for( int i =0; i<scenarioSize; i++ )
		    	{
		    		My4DynScenario scenario = new My4DynScenario(this);
					scenario.readBinary( dis, my4DFormatVersion );
					m_scenarios.add(scenario) ;
		    	}
		    }
			

		    // lecture des objets telecommandes
		    if( my4DFormatVersion.equals("v1.2") ||  my4DFormatVersion.equals("v1.3") || my4DFormatVersion.equals("v1.4") ) 
			{
		    	// Each element goes through addRemoteControlObject, so it joins the hidden root
		    	// scenario and fires a created event.
		    	int remoteObjectSize = dis.readInt();
		    	if ( remoteObjectSize != 0 )
			    {
			    	for( int i =0; i<remoteObjectSize; i++ )
			    	{
			    		My4DynScenarioElement remoteObject = new My4DynScenarioElement( m_remotedControlObjectRoot, this );
			    		remoteObject.readBinary( dis, my4DFormatVersion );
			    		addRemoteControlObject( remoteObject );
			    	}
			    }
			}
		    
		    
		    
		    //placer les items / volumes dans le bon groupe
		    for( RvMy4DVolume volume : m_volumes )
		    {
		    	// Volumes go into the volumes group and scene items into the animated-objects
		    	// group. Loaded groups already received that node as parent through the loader
		    	// configuration.
		    	RvDEItem item = volume.getItem();
				
				concernedDE.processAddItem( item, my4DGroupNode, new RvElementStatusFlag(false, false, false ), true, -1, null );
		    }
		    
		    for( IRvElement4D transformableItem : m_animatedObjects )
		    {
		    	if( transformableItem instanceof RvDEItem )
				{
					RvDEItem item = (RvDEItem)transformableItem;
					concernedDE.processAddItem( item, animatedObjetMy4DGroupNode, new RvElementStatusFlag(false, false, false ), true, -1, null );
				}
				else
				if( transformableItem instanceof RvDEItemGroup )
				{
					
				}
		    }
		    
		    // remettre la transparence par defaut des objets animes
		    for( IRvElement4D transformableItem : m_animatedObjects )
		    {
		    	if( transformableItem instanceof RvDEItem )
				{
		    		RvDEItem item = (RvDEItem)transformableItem;
					item.setTransparency( -1, true );
				}
				else
				if( transformableItem instanceof RvDEItemGroup )
				{
					RvDEItemGroup group = (RvDEItemGroup)transformableItem;
	    			group.forAllItemsRecursive((item1) -> {
	    				item1.setTransparency( -1, true );
	    			});
				}
		    }
		    
		    // A single STRUCTURE_MODIFIED on the default group node, after all placements,
		    // refreshes the tree.
		    concernedGroupStructure.fireEvent( RvDEItemEvent.Type.STRUCTURE_MODIFIED, defaultGroupNode, false, null );
			
		    // Follows the same rebuild sequence as importPlanning2, except that createBusinessList
		    // receives true and paths are set before inconsistencies.
		    buildTaskTree();
		    
		    m_businessList.clear();
			
			m_taskTree.createBusinessList( m_businessList, m_taskHashMap, true );
			
			m_taskList.clear();
			for( RvMy4DBusinessNode node : m_businessList  )
			{
				if ( node.getIsMy4Data() == true )
					m_taskList.add( node );
			}

			for ( Map.Entry<String, My4DTask> mapentry : m_taskHashMap.entrySet() )
			{
				String key = mapentry.getKey ();
				My4DTask task = mapentry.getValue();
				task.successorLinkage( m_taskHashMap );
			}
			
			setAllActivityPath();
			checkInconsistency( m_inconsistencyStructure );
		    
		    // Volumes read from the stream carry their activity ids in a temporary list, matched
		    // here against the rebuilt activities.
		    for( RvMy4DVolume volume : m_volumes )
			{	
		    	ArrayList<String> activityIds = volume.getActivityIdList_tmp(); 
		    	for( String id : activityIds )
		    	{	
		    		RvMy4DActivityNode activity = getTaskById( id );
			        if ( activity != null )
			        {	
			        	activity.addVolume_DUM( volume );
			        }
		    	}
			}
		    
		    for ( My4DynScenario scenario : m_scenarios )
		    {
		    	for( My4DynElement elt : scenario.getChildren() )
			    {
			    	My4DynScenarioElement scenarioElt = (My4DynScenarioElement)elt;
			    	// Element references saved as ids are resolved through the maps built while
			    	// reading: kinematics by id, objects by stored id.
			    	My4DynKinematic kinematic = kinematicHashMap.get( scenarioElt.getKinematicId() );
		    		
			    	if ( kinematic != null )
			    		scenarioElt.setKinematic( kinematic );

			    	long transformableItemType = -1;
					long transformableItemId = -1;
					
					transformableItemId = scenarioElt.getTransformableItemId();
					if ( transformableItemId != 0 )
					{	
						IRvElement4D transformableItem = null;
						
						// For v1.3 and v1.4 the object type chooses between the id map and the
						// panel lookup. Older files held only items and groups, so they use the id
						// map directly.
						if ( my4DFormatVersion.equals("v1.3") || my4DFormatVersion.equals("v1.4") )
						{
							transformableItemType = scenarioElt.getTransformableItemType();
											
							if ( transformableItemType == 0 || // item
						    	 transformableItemType == 1 ) // groupe
							{
								transformableItem = transformableItemHashMap.get( transformableItemId );
							}
							else
							if ( transformableItemType == 2 ) // panel  
							{
								String panelName = "";
								
								List<RvPanel> panels = m_appState.panels();
								if ( transformableItemId == m_appState.getView3D1Id() )
								{
									panelName = "VUE 3D PRINCIPALE";
								}
								
								if ( transformableItemId == m_appState.getView3D2Id() )
								{	
									panelName = "VUE 3D SECONDAIRE";
								}
								else
								if ( transformableItemId == m_appState.getRedPovId() )
								{	
									panelName = "ROUGE";
								}
								else
								if ( transformableItemId == m_appState.getGreenPovId() )
								{	
									panelName = "VERTE";
								}
								
								RvPanel animatedPanel = null;
								
								for( RvPanel panel : panels )
								{
									if ( panel.getName().equals( panelName ) )
									{
										animatedPanel = panel;
										
										break;
									}
								}
								
								if ( animatedPanel !=null )
									transformableItem = animatedPanel;
							}
						}
						else
						if ( my4DFormatVersion.equals("v1.0") || my4DFormatVersion.equals("v1.1") || my4DFormatVersion.equals("v1.2") )
						{
							transformableItem = transformableItemHashMap.get( transformableItemId );
						}
						
						if ( transformableItem != null )
						{
							scenarioElt.setTransformableItem( transformableItem );
							scenarioElt.setInitialReference();
						}
					}
					
					
					if ( my4DFormatVersion.equals("v1.1") || my4DFormatVersion.equals("v1.2") ||
						 my4DFormatVersion.equals("v1.3") || my4DFormatVersion.equals("v1.4") )
					{
						//v1.1 : ajout des hooks
						ArrayList<KinematicHookObjectTimed> hookTemporalList = scenarioElt.getHookTemporalList();
						for( KinematicHookObjectTimed hook : hookTemporalList )
						{
							hook.searchAndLinkToParentHook( scenario );
						}
					}
			    }
		    	
		    	// Anchor type 0 means a task: the scenario is attached to the task with that id
		    	// and registered on it. Unknown ids leave the scenario unanchored, so it takes no
		    	// part in move-conflict detection.
		    	if ( scenario.getTopChronoAnchorType() == 0 )
		    	{
		    		String taskId = scenario.getTopChronoAnchorId();
		    		My4DTask my4dTask = m_taskHashMap.get(taskId);
		    		if ( my4dTask != null )
		    		{	
		    			scenario.setTopChronoAnchor( my4dTask );
		    			my4dTask.addScenario( scenario );
		    		}
		    	}
		    }

		    // Remote-control elements are resolved the same way, but only against the id map,
		    // never against panels.
		    if ( my4DFormatVersion.equals("v1.1") || my4DFormatVersion.equals("v1.2") || my4DFormatVersion.equals("v1.3") || my4DFormatVersion.equals("v1.4") )
		    {	
			    for( My4DynScenarioElement remoteObj : m_remotedControlObjects )
			    {
			    	My4DynKinematic kinematic = kinematicHashMap.get(remoteObj.getKinematicId());
			    	if ( kinematic != null )
			    	{    	
			    		remoteObj.setKinematic( kinematic );
			    	}
			    	
			    	long transformableItemId =  remoteObj.getTransformableItemId();
			    	if ( transformableItemId != 0 )
			    	{	
			    		IRvElement4D transformableItem = transformableItemHashMap.get( transformableItemId );
			    		if ( transformableItem != null )
			    			remoteObj.setTransformableItem( transformableItem );
			    	}
			    }
		    }
		    
		    // Detection runs only after all links exist, because both sweeps read volumes, anchors
		    // and moved objects.
		    detectCoActivities();
		    detectMoveTransformableItemConflict();
		    
			if ( getListeners() != null && getListeners().length > 0 )
			{
				RvMy4DPlanningEvent event = new RvMy4DPlanningEvent();
				event.setEventData( "PLANNING", this );
				event.setEventData( "VOLUMES", m_volumes );
				event.setEventData( "TASKS", m_taskList );
				event.setEventData( "KINEMATICS", m_kinematics );
				event.setEventData( "ANIMATED_OBJECTS", m_animatedObjects );
				event.setEventData( "SCENARIOS", m_scenarios );
				event.setEventData( "REMOTE_CONTROL_OBJECTS", m_remotedControlObjects );
				for( RvMy4DPlanningListener listener : getListeners() )
					listener.my4DDataImported( event );
				
			}

		}   
		catch (Exception e)
		{
			bOk = false;
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
		
		// Only after a complete load are the previously tagged volumes, animated items and
		// animated child groups removed, all with forced deletion.
		if ( bOk == true )
		{
			// enlever les m_volumes déjà placés dans l'arbre
				RvConfigurationManager param = new RvConfigurationManager();
				param.setConfigurationItem("ITEMS", my4DItemsCurrentlyInTheDE);
				param.setConfigurationItem("FORCE DELETION", Boolean.valueOf(true));
				m_appState.deleteItems(param);
			
			// enlever les AnimatedObjectMy4D déjà placés dans l'arbre
				RvConfigurationManager param1 = new RvConfigurationManager();
				param1.setConfigurationItem("ITEMS", animatedObjectMy4DItemsInDE);
				param1.setConfigurationItem("FORCE DELETION", Boolean.valueOf(true));
				m_appState.deleteItems(param1);
			
			// enlever les AnimatedMy4DGroup déjà placés dans l'arbre
			for( RvGroupStructureNode group : animatedObjectMy4DItemGroupsInDE )
			{
				RvConfigurationManager mgrDelete = new RvConfigurationManager();
				mgrDelete.setConfigurationItem("FORCE DELETION", Boolean.valueOf(true));
				mgrDelete.setConfigurationItem("DELETE ME IF POSSIBLE", Boolean.valueOf(true));
				mgrDelete.setConfigurationItem("GROUP NODE", group);
				m_appState.deleteGroup(mgrDelete);
			}
			
			MySurveyNotificationsManager mySurveyNotificationsManager = MySurveyNotificationsManager.get();
		    IRvNotification maNotif = mySurveyNotificationsManager.createAndAddNotification( "Import My4D done" ) ;
		    mySurveyNotificationsManager.makeNotificationHover(maNotif);
		    
		    
		    return true;
		}
		
		return true;
	}
    
	/**
	 * Resolves the volumes group by name in the active project, creating it under the
	 * planning-imports system group when missing, and caches it in m_my4dGroup. It returns null
	 * only when there is no app state.
	 */
	public RvDEItemGroup getMy4DGroup()
	{
		if ( m_appState == null )
			return null;
		
		RvProject activeProject = RvSelectionManager.getActiveProject();
		RvDE concernedDE = activeProject.getDE();
		RvGroupStructure activeGroupStructure = activeProject.getGroupStructure();
		RvSiteStructure activeSiteStructure = activeProject.getSiteStructure();
		
		RvDEItemGroup defaultGroup = concernedDE.getSystemGroup_createIfNeeded( RvSystemDef.SystemGroup.PlanningImports );
		
		RvGroupStructureNode my4DGroupNode = activeGroupStructure.getFirstGroupNodeByName(my4DGroupName, false);
		if ( my4DGroupNode == null )
		{
			RvDEItemGroup father = defaultGroup;
			my4DGroupNode = activeGroupStructure.createGroupStructureNode(my4DGroupName, 0, father != null ? father.id() : 0, null);
			m_my4dGroup = my4DGroupNode.getItemGroup();

		}
		else
		{
			m_my4dGroup = my4DGroupNode.getItemGroup();
		}
		
		return m_my4dGroup;
	}
	
    /**
     * Does the same as getMy4DGroup for the animated-objects group, caching the result in
     * m_animatedObjetMy4dGroup.
     */
    public RvDEItemGroup getAnimatedObjetMy4DGroup()
	{
		if ( m_appState == null )
			return null;
		
		RvProject activeProject = RvSelectionManager.getActiveProject();
		RvDE concernedDE = activeProject.getDE();
		RvGroupStructure activeGroupStructure = activeProject.getGroupStructure();
		RvSiteStructure activeSiteStructure = activeProject.getSiteStructure();
		
		RvDEItemGroup defaultGroup = concernedDE.getSystemGroup_createIfNeeded( RvSystemDef.SystemGroup.PlanningImports );
		
		RvGroupStructureNode my4DGroupNode = activeGroupStructure.getFirstGroupNodeByName(animatedObjetMy4DGroupName, false);
		if ( my4DGroupNode == null )
		{
			RvDEItemGroup father = defaultGroup;
			my4DGroupNode = activeGroupStructure.createGroupStructureNode(animatedObjetMy4DGroupName, 0, father != null ? father.id() : 0, null);
			m_animatedObjetMy4dGroup = my4DGroupNode.getItemGroup();

		}
		else
		{
			m_animatedObjetMy4dGroup = my4DGroupNode.getItemGroup();
		}
		
		return m_animatedObjetMy4dGroup;
	}	
	
	
	/**
	 * Geometry, structure and data changes go to acknowledgeItemModified, and deletions go to
	 * acknowledgeItemDeleted. Other event types are ignored.
	 */
	@Override
	public void onEventItem( RvDEItemEvent e )
	{
		switch( e.type() )
		{
		case STRUCTURE_MODIFIED:
		case VERTEX_INSERTED:
		case VERTEX_REMOVED:
		case CREATE_MODE_TERMINATED:
		case MATRIX_MODIFIED:
		case SPECIFIC_DATA_MODIFIED:
			acknowledgeItemModified(e.item());
			break;
		case ITEM_DELETED:
			acknowledgeItemDeleted(e.item());
			break;
		
		default:
			break;
		}						
	}
	
	/**
	 * Manual entry point: it builds a planning without app state and imports a planning file from
	 * a fixed local path.
	 */
	public static void main(String[] args)
	{
		RvMy4DPlanning my4D = new RvMy4DPlanning( null );
		my4D.importPlanning2("F:\\my4D\\Planning.txt");
	}

	/**
	 * Single and batch group removals each go through acknowledgeItemGroupDeleted. Any exception
	 * is logged here, so it does not reach the code firing the event.
	 */
	@Override
	public void onEventGroup(RvGroupStructureEvent e)
	{
		try 
		{
			switch (e.type())
			{
				case GROUP_REMOVED:
						acknowledgeItemGroupDeleted(e.getGroupStructureNode().getItemGroup());
						break;
						
						case GROUPS_REMOVED:
							List<RvDEItemGroup> groupsToDelete = e.getConcernedGroups();
						 	for(RvDEItemGroup group : groupsToDelete)
						 	{
								acknowledgeItemGroupDeleted(group);
							}	
						break;
			}
		}
		catch ( Exception e1 )
		{
			Rvlog.logger.error("error in onEventGroup");
			Rvlog.logger.error( Rvlog.toString(e1) );
		}
	}
}
