/*
 * Keeps the application state for one session: it asks, before an operation runs, whether it may
 * go ahead, and it reacts once the operation is done. performBeforeAction receives an
 * OperationType and its data, shows warnings or yes/no dialogs, and returns a Boolean that the
 * caller treats as a veto. performAfterAction updates docks, share records and transform buttons.
 * Startup runs findOrAskForProject, then launch (which builds the core and a loading task), then
 * appReady, which drains the queued ready consumers; AcceptParams turns launch arguments into a
 * station jump or a look-at. m_MySurveyCore is reached by most methods, and quick mode swaps the
 * performance settings and locks them until it is left.
 */
package main;

import IO.DialogResultOfProcess;
import IO.video.Dialog_VideoRecording;

import algo.detection.RvDetectionProgressInfo;

import welrovik.ScreenshotManager;

import app.RvApplication;
import app.RvInterface;
import app.annotation.RvAnnotationBrowser;
import app.appstate.ConsumerCaptioned;
import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.de.RvTransientData;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.model.RvModelBrowser;
import app.project.MySurveyProject;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvProgressMulti;
import app.site.RvSiteBrowser;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;

import campaign.RvAcquisitionCampaign;

import components.notification.MySurveyNotificationsManager;
import components.panelStatus.MainStatusPanel;
import components.panelStatus.PanelCoordinates;
import components.pivotPointEdition.Dialog_PivotPointManager;

import beltatra.ContextualMenuManager;

import database.RvDatabaseHelper;

import cysabex.DF_3DView;
import cysabex.DF_Background;
import cysabex.DF_PovView;
import cysabex.DF_SiteLevelView;
import cysabex.IRvDF;

import io.project.IRvProject;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import license.MySurvey_versionInfo;

import main.launch.FirstLaunch_Dialog;
import main.launch.MySurveySplashScreen;
import main.launch.MySurveyTaskLoadApplication;
import main.launch.MySurvey_Application;
import main.launch.MySurvey_ProjectLaunchFile;

import notifications.IRvNotification;
import notifications.NullNotification;
import notifications.RvNotificationsManager;

import object.misc.RvCameraItem;
import object.misc.RvSnapshotItem;
import object.misc.RvTrihedronItem;
import object.obj3d.lines.RvLineItem;
import object.obj3d.points.RvAnnotation3DItem;
import object.obj3d.points.RvPhotoItem;
import object.obj3d.points.RvPointItem;
import object.obj3d.points.RvTextAreaItem;
import object.obj3d.points.RvVectorItem;
import object.obj3d.volumes.RvCircleItem;
import object.obj3d.volumes.RvCircularTorusItem;
import object.obj3d.volumes.RvDishItem;
import object.obj3d.volumes.RvEllipseItem;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericConeItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericExtrudedPolygonItem;
import object.obj3d.volumes.RvGenericTubeItem;
import object.obj3d.volumes.RvMeshItem;
import object.obj3d.volumes.RvPortionSphereItem;
import object.obj3d.volumes.RvPyramidItem;
import object.obj3d.volumes.RvRectangularTorusItem;
import object.obj3d.volumes.RvSphereItem;

import orys.object.RvHoleItem;
import orys.object.RvPlatineAncrageItem;
import orys.object.RvSleeveItem;

import planning.RvMy4DModule;

import pov.RvLocator;
import pov.RvPov;

import preferences.PerformanceRepresentation;
import preferences.Quality;
import preferences.QualityDB;
import preferences.Translation;

import properties.MySurveyPropertyComponent;
import properties.PM_HelperMS;
import properties.PM_RvDEItemGroup;

import renderers.MySurvey_TreeTableAnnotationRenderer;
import renderers.MySurvey_TreeTableModelRenderer;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;

import settings.RvGraphicalSettings;

import subscriptions.CollaborativeSystemManager;
import subscriptions.Dialog_NewShare;
import subscriptions.ShareManager;
import subscriptions.ShareState;
import subscriptions.SubscriptionObject;
import subscriptions.SubscriptionsManager;
import subscriptions.ValidationWorkflowManager;

import system.IRvUser;
import system.MySurveyConfiguration;
import system.MySurveyUser;
import system.UserHostconfig;

import tag.object.RvRFItem;
import tag.object.RvSegmentationItem;

import tasks.IRvTaskProgressListener;
import tasks.RvTask;

import tuples.Points;
import tuples.Vectors;

import util.HTMLformat;
import util.HyperPath;
import util.RvNonTranslation;
import util.RvSystemDef;
import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.properties.RvPropertyComponent;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableModelListener;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvFunctionManager;
import util.resource.Rv_Resourceloader;

import view.gen.RvPanel;
import view.gen.RvPanelEvent;
import view.keyplan.RvPanelKeyPlan;
import view.ortho.RvPanelOrtho;
import view.pov.IRvMenuProvider;
import view.pov.RvPanelPointOfView;
import view.threed.RvPanel3D;

public class MySurveyAppState extends RvAppState {
	/**
	 * Created lazily by getCollaborativeSystemManager under the class lock. It is a separate
	 * object from m_collaborativeSystemManager, which init builds.
	 */
	private static CollaborativeSystemManager collabManagerInstance = null;
	/**
	 * Built on the first getVideoRecordingDialog call and reused after that.
	 * destroyVideoRecordingDialog only drops the reference, so the next call builds a fresh
	 * dialog.
	 */
	private static Dialog_VideoRecording dialogVideoRecordingManager = null;

	private static final boolean DISPLAY_OCTREES_BY_DEFAULT = true;

	/**
	 * The image type that setSiteNodeDisplayType last enabled on the site structure. A repeated
	 * call with the same value returns early.
	 */
	private String       		m_siteNodeDisplayType = "DISPLAY_ALL";
	private MySurveyPropertyComponent           m_propertyComponent   = null;
	protected ContextualMenuManager m_contextualMenuManager = null;

	private MySurveyKeyEventManager m_keyEventManager = null;

	private MySurvey_Core       m_MySurveyCore;
	/**
	 * Three-state flag. It is null only while toggleQuickmode is switching modes, which makes a
	 * second toggle during the switch return early. isQuickModeEnabled reports null as off.
	 */
	private Boolean 			m_quickMode               = false;

	/**
	 * Wrapped by Collections.synchronizedList so that addDF can run from any thread. Iterating the
	 * list would still need a lock on the list itself.
	 */
	private List<IRvDF>       m_dfs
	= Collections.synchronizedList(new ArrayList<>());

	/**
	 * Set to true by appReady before the queued ready consumers run, so code inside those
	 * consumers already sees isReady() as true.
	 */
	protected boolean m_isReady;

	protected RvMy4DModule m_My4DModule = null; // module MY4D;

	/**
	 * Time in milliseconds of the last accepted quick-mode toggle. The start value of -2500 lies
	 * more than 2000 ms before any real clock time, so the first toggle is never debounced.
	 */
	private long              m_lastToggledQuick        = -2500L;
	/**
	 * The RvGraphicalSettings.SHOW_ITEMS value saved when quick mode is entered; leaving quick
	 * mode writes it back.
	 */
	private boolean           m_previousShowItemValue;
	/**
	 * Settings captured on entering quick mode and applied again on leaving. It is null outside
	 * quick mode; if it is null when leaving, setQuickMode falls back to
	 * PerformanceRepresentation.returnToUserValues.
	 */
	private PerformanceRepresentation m_performanceRepresentation;
	private CollaborativeSystemManager 	m_collaborativeSystemManager;

	/**
	 * Flipped by bToggleRecording and read by isRecording; nothing else in this class writes it.
	 */
	private boolean m_isRecording = false;

	/**
	 * A hidden owner dialog created in initGUIEnvironment and used by askForConfirm. It is null
	 * until initGUIEnvironment has run.
	 */
	private JDialog m_parentFrame;

	/**
	 * Set once by initJavaFX so that the JavaFX runtime is started only one time.
	 */
	public static boolean s_bInitJavaFX = false;


	@Deprecated
	@Override
	public void manageApplicationKeyEvents() {
		// Does nothing until init has created the key-event manager. performBeforeAction pairs
		// this call with ignoreApplicationKeyEvents around its modal dialogs.
		if (m_keyEventManager != null)
			RvSystemDef.setProcessKeyForApplication(true);
	}
	@Deprecated
	@Override
	public void ignoreApplicationKeyEvents() {
		// Suspends application key processing while a dialog is open. Like its counterpart, it has
		// no effect before init.
		if (m_keyEventManager != null)
			RvSystemDef.setProcessKeyForApplication(false);
	}
	public void addDF(IRvDF df) {
	m_dfs.add(df);
	}
	@Override
	public boolean isReady() {
		return m_isReady;
	}
	public void setCore(MySurvey_Core core) {
		m_MySurveyCore = core;
	}
	public MySurvey_Core getCore() {
		return m_MySurveyCore;
	}
	public void setMy4DModule(RvMy4DModule my4DModule) {
		this.m_My4DModule =my4DModule;
	}
	public RvMy4DModule getMy4DModule() {
		return this.m_My4DModule;
	}
	@Override
	public boolean canDisplay3DPanel() {
		// Both the base state and the performance preferences must allow the 3D panel; either one
		// refusing is enough to say no.
		if(!super.canDisplay3DPanel()) return false;
		if(!PerformanceRepresentation.canDisplay3DPanel()) return false;
		return true;
	}
	@Override
	public boolean canDisplaySecondPovView() {
		// Same double check as canDisplay3DPanel, here for a second point-of-view window.
		if(!super.canDisplaySecondPovView()) return false;
		if(!PerformanceRepresentation.canDisplaySecondPovView()) return false;
		return true;
	}
	// la qualité maximale autorisée pour les octrees est conditionnée par les préférences
	// utilisateur.
	@Override
	public Quality allowableOctreeQuality() {
		return PerformanceRepresentation.getCurrentClone().getOctreeQuality();
	}
	public void setSiteNodeDisplayType(String val) {
		// Returning on an equal value avoids propagating the type again through the whole site
		// tree and recomputing every site map.
		if (m_siteNodeDisplayType.equals(val))
			return;

		m_siteNodeDisplayType = val;
		{// On agit sur toute l'arbo structure sous la ligne du site afin de porter le changé sur la sélection qui a été fait par l'utilsateur
			RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();

			RvSiteStructureNode  locSiteName = siteStructure.operationalRoot();
			// The list holds only the new type. With propagation on, every node under the
			// operational root gets the same list.
			ArrayList<String> enabledImageTypes = new ArrayList<>();
			enabledImageTypes.add(val);
			boolean bPropagateToCHildren=true;
			locSiteName.enableImageTypes(enabledImageTypes, bPropagateToCHildren);

		}
		// After the tree changes, the site-level panel of each point-of-view window rebuilds its
		// maps. A view whose panel, key plan or site-level panel resolves to null is skipped by
		// the check below.
		DF_PovView[] povviewsDF = m_MySurveyCore.df_PovViews();
		if(povviewsDF!=null){
			for(DF_PovView povview : povviewsDF) {
				RvPanel panel = povview.panel();
				RvPanelKeyPlan keyplan = RvUtil.defaultIfNull(panel, RvPanel::keyplan, null);
				RvPanelOrtho slpanel = RvUtil.defaultIfNull(keyplan, RvPanelKeyPlan::siteLevelPanel, null);
				if (slpanel!=null)
					slpanel.recalculateSiteMaps(true);
			}
		}
	}
	public String siteNodeDisplayType() {
		return m_siteNodeDisplayType;
	}
	public RvPropertyComponent propertyComponent() {
		return m_propertyComponent;
	}
	public MySurveyKeyEventManager keyEventManager() {
		return m_keyEventManager;
	}
	@Override
	public ContextualMenuManager contextualMenuManager() {
		return m_contextualMenuManager;
	}
	public void setContextualMenuManager(ContextualMenuManager manager) {
		m_contextualMenuManager = manager;
	}
	@Reflect
	public MySurveyAppState() {
	}
	public void init(MySurvey_Core msCore,String configFileName, String resourceDirectory,RvTask task) {
		// The base init runs first so that configuration and resources are loaded before the
		// property component and the managers that depend on them are built. Registration with
		// MySurvey_Application happens last, once everything is in place.
		init(configFileName, resourceDirectory,task);
		PM_HelperMS.plugFunction();
		m_MySurveyCore = msCore;
		m_propertyComponent = new MySurveyPropertyComponent(this);
		// The selection manager receives the property component, so selection changes are shown in
		// it.
		RvSelectionManager.getCurrent().setPropertyComponent(m_propertyComponent);
		m_keyEventManager = new MySurveyKeyEventManager(this);

		// create one of CollaborativeSystemManager
		m_collaborativeSystemManager = new CollaborativeSystemManager(this);

		// add to list of appstate created..
		MySurvey_Application.appStateCreated(getCurrent());
	}

	/**
	 * Returns the current AppState if it is a MySurveyAppState, null otherwise
	 */
	public static MySurveyAppState getCurrent() {
		// The current state may be another RvAppState subclass; in that case this method returns
		// null rather than failing on a cast.
		RvAppState current = RvAppState.getCurrent();
		if (current instanceof MySurveyAppState)
			return (MySurveyAppState) current;
		else
			return null;
	}
	public static Optional<MySurveyAppState> maybeCurrentMS(){
		// Gives an empty Optional when the current state is missing or is not of this type, which
		// is what the two ifCurrentMS helpers build on.
		return Optional.ofNullable(getCurrent());
	}
	/**Applies a consumer to the current AppState if it is of type MySurveyAppState using the provided {@code action}  */
	public static void ifCurrentMS(Consumer<MySurveyAppState> action) {
		maybeCurrentMS().ifPresent(action);
	}
	/**Applies a function to the current AppState if it is of type MySurveyAppState using the provided {@code action}, otherwise returns {@code defaultVal}  */
	public static <T> T ifCurrentMS(Function<MySurveyAppState, T> action, T defaultVal) {
		return maybeCurrentMS().map(action).orElse(defaultVal);
	}
	/**
	 * Returns the main 3D panel of the core, or the default one if there is no core
	 * */
	@Override
	public RvPanel3D getMainPanel3D(){
		if(m_MySurveyCore==null) return super.getMainPanel3D();
		else {
			return m_MySurveyCore.getMainPanel3D();
		}
	}

	/**
	 * an operation is about to be performed. If returning false, then it will be vetoed
	 */
	@Override
	public Object performBeforeAction(OperationType opType, Object concernedData) {
		// The title is still empty if the planning-module question at 490 is reached without the
		// earlier confirmation having set it. result starts as CLOSED_OPTION, so a branch that
		// reads it without a dialog sees the same value as a closed dialog.
		String dialogTitle = "";
		int result = JOptionPane.CLOSED_OPTION;
		RvProjectManager projectManager = RvProjectManager.getCurrent();

		switch (opType) {
		// Vertex, edge and face deletion share one rule: it is allowed exactly when the item
		// accepts operation code 2 through allowsOperation. No dialog is shown.
		case BEFORE_DELETE_VERTEX:
		case BEFORE_DELETE_EDGE:
		case BEFORE_DELETE_FACE:
			RvDEItem item = (RvDEItem)concernedData;
			boolean bEnableDel = false;
			if (item.allowsOperation((byte) 2))
				bEnableDel = true;

			if (!bEnableDel)
				return false;

			return true;

		case BEFORE_DELETE_ITEMS:

			// The data must be an ArrayList of RvDEItem. A null or empty list vetoes the deletion
			// at once.
			ArrayList<RvDEItem> selectedItems = (ArrayList<RvDEItem>) concernedData;

			if (RvUtil.isNullOrEmpty(selectedItems))
				return false;

			// checkdeletability
			int nbNonDeletables = 0;
			RvDEItem firstItem = null;

			List<RvTranslation> specialMessages = new ArrayList<>();
			// A single pass counts the items refusing operation code 4, keeps the first item for
			// naming it in dialogs, and collects every item-specific delete message.
			for (RvDEItem it : selectedItems) {
				if (!it.allowsOperation((byte) 4)) {
					nbNonDeletables++;
				}

				if (firstItem == null)
					firstItem = it;

				RvTranslation t = it.getSpecificDeleteMessage();
				if (t != null) {
					specialMessages.add(t);
				}
			}

			// If every item is refused, the message is chosen by count: key deleteForbidden1 for
			// exactly one item, deleteForbidden2 otherwise, and the deletion is vetoed. With 3
			// items of which 1 is refused, the count "1" is shown before deleteForbidden3 and the
			// method goes on to confirmation.
			if (nbNonDeletables > 0) {
				if (nbNonDeletables == selectedItems.size()) {
					JOptionPane.showMessageDialog(getApplicationFrame(),
							Translation.getString(nbNonDeletables == 1 ? "MySurveyAppState.ttc.deleteForbidden1":"MySurveyAppState.ttc.deleteForbidden2"));
					return false;
				} else {
					JOptionPane.showMessageDialog(getApplicationFrame(),
						nbNonDeletables + Translation.getString("MySurveyAppState.ttc.deleteForbidden3"));
				}
			}

			// Confirmation is needed when an item supplied its own delete message, or when the
			// setting "CONFIRM BEFORE DELETE ITEM" holds 1.0. That setting is cast to Double, so
			// it must be stored as a Double.
			boolean mustConfirm = !RvUtil.isNullOrEmpty(specialMessages);
			if(m_configManager.containsConfigurationItem("CONFIRM BEFORE DELETE ITEM"))
				mustConfirm |=  ((Double)m_configManager.getConfigurationItem("CONFIRM BEFORE DELETE ITEM")).doubleValue()==1;
			boolean bAllowThisOperation= !mustConfirm;
			// Key events stay off from here until 499. No return lies in between, so they are
			// always turned back on.
			ignoreApplicationKeyEvents() ;
			if (mustConfirm) {
				String msg;
				// Without item-specific messages, the text names only the first item, even for a
				// multi-item selection. Otherwise the messages are joined one per line and cut to
				// 500 characters; a 520-character join becomes its first 500 characters followed
				// by "...".
				if (RvUtil.isNullOrEmpty(specialMessages)) {
					msg = HTMLformat.format(Translation.getString("MySurveyAppState.ttc.deleteQuestion2"),firstItem.name());
				}
				else {
					msg = specialMessages.stream()
						.map(RvTranslation::toString)
						.collect(Collectors.joining("\n"));

					if (msg.length() > 500)
						msg = msg.substring(0, 500) + "...";
				}

				// One item gives a title naming that item. Several items give a title built from
				// the count, for example 4 for a selection of four items.
				if (selectedItems.size() == 1) {
					dialogTitle =  String.format(Translation.getString("MySurveyAppState.ttc.deleteQuestion1"),
						firstItem.name());
				} else {
					dialogTitle = new RvTranslation("MySurveyAppState.ttc.deleteQuestionMultiTitle", selectedItems.size()).toString();
				}
				result = JOptionPane.showConfirmDialog(getApplicationFrame(),msg, dialogTitle, JOptionPane.YES_NO_OPTION);
				if (result == JOptionPane.YES_OPTION) {
					bAllowThisOperation = true;
				} else {
					bAllowThisOperation = false;
				}

			}

			//Before manageApplicationKeyEvents
			if(Feature.PLANNING.isAvailable()) {
				if(m_My4DModule!=null) {
					RvDEItem itemUsedInMy4D = null;
					//On vérifie si un item est utilisé dans MY4D si oui il faut demander confirmation
					for (RvDEItem it : selectedItems) {
						if (m_My4DModule.getMy4DPlanning().isAnimatedObjectListContains(it)) {
							itemUsedInMy4D=it;
							break;
						}
					}
					if(itemUsedInMy4D!=null) {
						String msg = "Item: \""+itemUsedInMy4D.getName()+"\" "+
								"est utilisé dans My4D voulez-vous vraiment le supprimer?";
						result = JOptionPane.showConfirmDialog(getOnTop(),msg, dialogTitle, JOptionPane.YES_NO_OPTION);
						if (result == JOptionPane.YES_OPTION) {
							bAllowThisOperation = true;
						} else {
							bAllowThisOperation = false;
						}
					}
				}
			}
			manageApplicationKeyEvents() ;

			return bAllowThisOperation;

		case BEFORE_DELETE_ITEM_GROUP:
			// The data is a configuration manager holding the group node under "GROUP NODE" and a
			// Boolean under "FORCE DELETION". That Boolean is unboxed, so it must be present.
			RvConfigurationManager mgr = (RvConfigurationManager)concernedData;
			RvGroupStructureNode gsnode = (RvGroupStructureNode) mgr.getConfigurationItem("GROUP NODE");

			boolean bForceDeletion = (Boolean) mgr.getConfigurationItem("FORCE DELETION");

			RvDEItemGroup grp = gsnode.getItemGroup();
			//check ENABLE DELETE

			boolean bEnableDelete = bForceDeletion || grp.enableDelete();

			if (!bEnableDelete) {
				ignoreApplicationKeyEvents() ;

				dialogTitle = String.format(Translation.getString("MySurveyAppState.ttc.deleteQuestion4"), grp.name());
				String msg = Translation.getString("MySurveyAppState.ttc.deleteGroupForbidden");
				// A locked group gets its own refusal text; any other undeletable group gets the
				// generic one.
				if (grp.isLocked()) {
					msg = Translation.getString("MySurveyAppState.ttc.deleteLockedGroupForbidden");
				}
				msg = HTMLformat.format(msg,grp.name());
				JOptionPane.showMessageDialog(getOnTop(), msg,dialogTitle, JOptionPane.WARNING_MESSAGE);

				manageApplicationKeyEvents() ;
				return false;
			}
			String msg = HTMLformat.format(Translation.getString("MySurveyAppState.ttc.deleteQuestion3"),grp.name());

			if (!bForceDeletion) {
				dialogTitle = String.format(Translation.getString("MySurveyAppState.ttc.deleteQuestion4"), grp.name());
				ignoreApplicationKeyEvents();
				result = JOptionPane.showConfirmDialog(getOnTop(), msg,
						dialogTitle,
						JOptionPane.YES_NO_OPTION);
			} else
				result = JOptionPane.YES_OPTION;

			manageApplicationKeyEvents() ;
			if (result == JOptionPane.YES_OPTION) {

				//Before manageApplicationKeyEvents
				bAllowThisOperation = true;
				if(Feature.PLANNING.isAvailable()) {
					// The group counts as used by the planning module when it carries
					// "KEY_ANIMATED_OBJECT" metadata. Forced deletions are not asked about it.
					boolean bUsedInMy4D = grp.getMetadata("KEY_ANIMATED_OBJECT") != null;
					if (bUsedInMy4D && !bForceDeletion) {
						msg = "Item: \""+grp.getName()+"\" "+
								"est utilisé dans My4D voulez-vous vraiment le supprimer?";
						result = JOptionPane.showConfirmDialog(getOnTop(),msg, dialogTitle, JOptionPane.YES_NO_OPTION);
						if (result == JOptionPane.YES_OPTION) {
							bAllowThisOperation = true;
						} else {
							bAllowThisOperation = false;
						}
					}
				}

				if(bAllowThisOperation) {

					// The request is marked as forced in the same manager, so if this manager
					// passes through this case again, every check and question is skipped.
					mgr.setConfigurationItem("FORCE DELETION", true);
					// Groups outside the subscriptions branch get null here and go straight to
					// returning true. Subscribed groups without a "SUBSCRIPTIONPATH" entry, or
					// with no matching record, are deleted without changing any record.
					RvDEItemGroup subscriptionRootGroup = grp.getParentSystemGroup(RvSystemDef.SystemGroup.Subscriptions);
					if(subscriptionRootGroup != null) {

						//1- Récupérer le chemin du sous projet
						String path = (String) grp.getMetadata("SUBSCRIPTIONPATH");
						if (path != null) {

							//2- Trouver le record associé à ce chemin
							SubscriptionsManager subMan = SubscriptionsManager.getCurrent();
							SubscriptionObject sRec = subMan.getRecordFromAbsolutePath(Paths.get(path));

							//3- Décoché le projet de la liste d'inclusion pour
							//le rendre complètement invisible quel que soit le mode (ou visibilité)
							//et enfin suppression effective
							if(sRec!=null){
								sRec.setSelected(false);
								sRec.setIgnored(true);
								sRec.setState(ShareState.IGNORED);
								subMan.updateRecordStates(true);
								//permet de sauvegarder l'information que nous avons exclu ce projet sous-projet
								SubscriptionsManager.getCurrent().savePreferences();
							}
						}
					}

					return true;
				}
				else{
					return false;
				}
			}

			return false;

		case BEFORE_DELETE_LOCATOR: {
			// Checks run in this order: a null node, then isDeletable, then the presence of a
			// locator, then whether the locator is open in a view, and last the user's
			// confirmation. Each failure vetoes the deletion.
			RvSiteStructurePov povNode = (RvSiteStructurePov)concernedData;
			if (povNode == null)
				return false;

			// on verifie que la locator est deletable (virtuelle ou importée ou en mode generateur
			String title = "Delete station?";
			if(!povNode.isDeletable()) {
				String notif = String.format("Cannot delete Locator '%s' because it is NOT virtual or imported or in \"Generator Mode\".", povNode.getName());
				JOptionPane.showMessageDialog(RvAppState.getCurrent().getMainPanelPOV(), notif, title, JOptionPane.WARNING_MESSAGE);
				return false;
			}
			RvLocator loc = povNode.locator();
			if(loc==null) return false;

			// A non-null panel means some view currently shows this locator; the refusal is
			// anchored on that panel.
			RvPanel panelOpen = RvSiteStructure.getOpenView(loc);
			// on verifie que la locator n'est pas ouverte quelque part
			if(panelOpen!=null) {
				String notif = RvTranslation.getString("MySurveyAppState.ttc.deleteStationForbidden", loc.getName());
				JOptionPane.showMessageDialog(panelOpen,
						notif, title, JOptionPane.WARNING_MESSAGE);
				return false;
			}

			String notif = RvTranslation.getString("MySurveyAppState.ttc.deleteStationAsk", loc.getName());
			result = JOptionPane.showConfirmDialog(RvAppState.getCurrent().getApplicationFrame(),
					notif, title, JOptionPane.YES_NO_OPTION);

			if(result == JOptionPane.YES_OPTION) {
				return true;
			}
			return false;
		}

		// A level (with its levels and stations) is deleted once the user agrees.
		case BEFORE_DELETE_NODE: {
			// The same user name fills both the question text and the title. Key events are
			// suspended only while the dialog is open.
			String name = ((RvSiteStructureNode) concernedData).userName();
			ignoreApplicationKeyEvents();
			result = JOptionPane.showConfirmDialog(getApplicationFrame(), HTMLformat.format(Translation.getString("MySurveyAppState.ttc.deleteQuestion2"), name),
					String.format(Translation.getString("MySurveyAppState.ttc.deleteQuestion1"), name), JOptionPane.YES_NO_OPTION);
			manageApplicationKeyEvents();
			return result == JOptionPane.YES_OPTION;
		}

		case BEFORE_EXIT:
			// Closing the application is vetoed only when checkForSaves returns false, that is
			// when the user cancels or a save fails.
			return checkForSaves(true);

		case BEFORE_SET_POV_PANEL:
			// Expected keys are "COMPONENT", "LOCATOR", "LET USER CHOOSE" and "BYPASS SAVE CHECK";
			// the two flags default to false when absent.
			mgr =  (RvConfigurationManager)concernedData;

			RvPanelPointOfView povView =  (RvPanelPointOfView)mgr.getConfigurationItem("COMPONENT");

			RvLocator aLocator = (RvLocator) mgr.getConfigurationItem("LOCATOR");
			boolean allowChoose = mgr.getBoolean("LET USER CHOOSE", false);
			boolean bypassSaveCheck = mgr.getBoolean("BYPASS SAVE CHECK", false);

			IRvProject relatedProject = RvProjectManager.getRelatedProject(aLocator);
			// The locator's project must exist, allow access and be valid, or the panel is not
			// set.
			if(relatedProject==null || relatedProject.isRestrictedAccess() || !relatedProject.isValid() )
				return false;
			// For a project that is not loaded, the user is offered to load it. Answering yes
			// reloads the project and returns true without choosing a panel. The display name
			// falls back to the project name when it is empty.
			if(!relatedProject.isLoaded()){
				String displayname = relatedProject.getDisplayname();
				if (RvUtil.isNullOrEmpty(displayname))
					displayname =relatedProject.getName();

				String message =  RvTranslation.getString("MySurveyAppState.ttc.notYetOpened",displayname);

				int confirmDialog = JOptionPane.showConfirmDialog(getOnTop(), message,"Charger",
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if(confirmDialog==JOptionPane.YES_OPTION) {
					projectManager.reloadProject(relatedProject,null, 0, true);
					return true;
				}else{
					return false;
				}
			}
			// When SAVE_ON_NAVIGATION is on, the save prompt is shown unless the caller asked to
			// bypass it. Its result is not used, so navigation goes on even after a cancel.
			boolean test = m_MySurveyCore.get_MySurvey_Configuration().manager().getBoolean(RvConfiguration.Key.SAVE_ON_NAVIGATION, false);
			if (test  && !bypassSaveCheck )
				checkForSaves(false);

			// With no target panel and no choice allowed, the most recently active point-of-view
			// panel is used and written back under "COMPONENT".
			if ((povView == null) && (allowChoose == false)) {
				povView = RvPanelPointOfView.getLatestActive();
				mgr.setConfigurationItem("COMPONENT", povView);
			}

			DF_PovView[] povviewsDF = m_MySurveyCore.df_PovViews();
			if(povviewsDF==null) return false;

			// A known panel only needs its dock view shown. Otherwise the first view whose panel
			// has no locator is taken, unless choosing is allowed; if none fits, the user picks
			// one in a dialog.
			if (povView != null) {

				for(DF_PovView povview : povviewsDF) {
					if(povview.panel()==povView)
						povview.doShow(false);
				}

			}
			else {
					for (DF_PovView povview : povviewsDF) {
					// On affecte le pov view au premier panel sans station, sinon on laisse l'utilisateur choisir
						povView = povview.panel();
						povView.canvas().getPointOfView();
						RvLocator loc = povView.locator();

						if ((allowChoose == false) && (loc == null)) {
							povview.doShow(false);
						mgr.setConfigurationItem("COMPONENT", povView);
						return true;
					}
				}

					// The picker is 150 pixels wide per view and 180 high, centred on the mouse
					// with an 8-pixel shift to the left. With 3 views it is 450 by 180, so its
					// top-left corner sits at the mouse position minus 233 in x and minus 90 in y.
					MySurveyViewSelectionCustomDialog customDialog = new MySurveyViewSelectionCustomDialog(m_MySurveyCore.getFrame(),this);
					customDialog.setLocationRelativeTo(null);
					customDialog.setSize(150*povviewsDF.length,180);
					Point pos = MouseInfo.getPointerInfo().getLocation();
					pos.x = pos.x - (8+customDialog.getSize().width/2);
					pos.y = pos.y - ((customDialog.getSize().height)/2);
					customDialog.setLocation(pos);

					customDialog.setVisible(true);
					int viewIndex = customDialog.selectedViewIndex();
					// An index of -1 from the picker vetoes the operation; any other index is
					// written to "COMPONENT" and its view is shown.
					if(viewIndex==-1) return false;

					mgr.setConfigurationItem("COMPONENT", povviewsDF[viewIndex].panel());
					povviewsDF[viewIndex].doShow(false);
			}
			return true;

		case BEFORE_CREATE_POV_WINDOW: {
			// A locator counts as already open when any panel's point of view uses a locator with
			// the same name. The comparison is by name, not by object identity.
			aLocator = (RvLocator)concernedData;
			boolean bAlreadyOpen = false;
			Iterator<RvPanel> itr = panels().iterator();
			while(itr.hasNext()){
				RvPanel  panel = itr.next();
				RvPov pov = panel.canvas().getPointOfView();
				if (pov == null)
					continue;

				if ((pov.usedLocator() != null)
					&& (aLocator.name().equals(pov.usedLocator().name()))) {
					bAlreadyOpen = true;
					break;
				}
			}


			if (bAlreadyOpen) {
				String messageDialog = Translation.getString("MySurveyAppState.ttc.AlreadyOpened1")
						+ aLocator.name() +" "+ Translation.getString("MySurveyAppState.ttc.AlreadyOpened2");
				JOptionPane.showMessageDialog(getApplicationFrame(),
						messageDialog);
				return false;
			}
		 }

			return true;

		// Removing a window is never vetoed here.
		case BEFORE_REMOVE_WINDOW:
			return true;

		case CHANGE_LOCATOR_IN_CURRENT_WINDOW:
			// Changing the locator in the current window only triggers the optional save prompt;
			// the change itself is always allowed.
			test = m_MySurveyCore.get_MySurvey_Configuration().manager().getBoolean(RvConfiguration.Key.SAVE_ON_NAVIGATION, false);
			if (test  ) {
				checkForSaves(false);
			}
			return true;

		case BEFORE_CLOSE_POV_WINDOW:

			// The dock view whose panel matches "COMPONENT" closes its locator before the window
			// goes away. The close itself is never vetoed.
			mgr =  (RvConfigurationManager)concernedData;

			povView =  (RvPanelPointOfView)mgr.getConfigurationItem("COMPONENT");
			povviewsDF = m_MySurveyCore.df_PovViews();
			if(povviewsDF!=null) {
				for (DF_PovView povview : povviewsDF) {
					if (povview.panel() == povView)
						povview.closeLocator();
				}
			}

			return true;

		case BEFORE_UNLOAD_PROJECT:
			// Only visible point-of-view panels whose locator belongs to the project being
			// unloaded are counted, compared by identity. If there is at least one, the user must
			// confirm before the unload goes on.
			IRvProject projectToUnload = (IRvProject) concernedData;
			List<RvPanel> povPanels = getPanelsForType(FrameType.POV);
			List<RvPanel> panelsToClose = new ArrayList<>();
			for (RvPanel panel : povPanels) {
				if (!panel.isShown())
					continue;
				RvPanelPointOfView povPanel = (RvPanelPointOfView) panel;

				RvPov pov = povPanel.canvas().getPointOfView();
				RvLocator locator = pov!=null?pov.usedLocator():null;
				if (locator!=null && locator.getRelatedProject() == projectToUnload)
					panelsToClose.add(povPanel);
			}
			if (!RvUtil.isNullOrEmpty(panelsToClose)) {
				dialogTitle = "Déchargement de projet";
				msg = "Au moins une vue panoramique est actuellement ouverte sur une station de ce projet.\n"+
				"Les vues concernées vont se fermer automatiquement à la cloture du projet.\n"+
						"Voulez-vous vraiment continuer ?";
				result = JOptionPane.showConfirmDialog(getApplicationFrame(),msg, dialogTitle, JOptionPane.YES_NO_OPTION);

				return result == JOptionPane.YES_OPTION;

			}
			return true;
		default:
			return true;
		}

	}

	@SuppressWarnings("unused")
	private boolean saveSiteStructures() {
		// Without a project manager there is nothing to save, so the method reports success.
		RvProjectManager man = RvProjectManager.getCurrent();
		if (man == null)
			return true;
		List<IRvProject> vProjectsDirty = getDirtyProjects();
		IRvNotification notif = NullNotification.NULL;
		// Dirty projects are saved one after another. Null entries are skipped, and the first
		// failed save stops the loop and returns false.
		for (IRvProject proj : vProjectsDirty) {
			if (proj == null ||
					man.saveSiteStructureFile(proj, true, notif))
				continue;
			return false;
		}
		return true;
	}

	/**
	 * @return true if application should continue closing, this will allow the
	 *         program to stop or not
	 */
	public boolean checkForSaves(boolean bLastChance) {
		// A prompt appears only when something needs saving and the SaveInDatabase feature is
		// available; otherwise closing or navigating goes on.
		boolean vNeedTodo=needsSave() && Feature.SaveInDatabase.isAvailable();
		if (vNeedTodo){
			// Some modifications made in BDD, warn user
			Object[] vOptions = new Object[] {
					RvTranslation.getString("ContextualMenuManager.ttc.dirtySiteStructure.yes"),
					RvTranslation.getString("ContextualMenuManager.ttc.dirtySiteStructure.no"),
					RvTranslation.getString("ContextualMenuManager.ttc.dirtySiteStructure.cancel")};
			// showOptionDialog returns the index of the chosen button, so the three custom labels
			// map to YES_OPTION (0), NO_OPTION (1) and CANCEL_OPTION (2). Closing the window gives
			// CLOSED_OPTION.
			int answer = JOptionPane.showOptionDialog(getApplicationFrame(),
					RvTranslation.getString("ContextualMenuManager.ttc.dirtySiteStructure"),
					RvTranslation.getString("ContextualMenuManager.ttc.dirtySiteStructure.title"),
					JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null,
					vOptions,
					//default button title
					vOptions[0]);
			switch (answer) {
			case JOptionPane.NO_OPTION:
				// Continue without saving
				return true;
			case JOptionPane.CANCEL_OPTION:
			case JOptionPane.CLOSED_OPTION:
				// Cancel pressed or dialog box closed
				return false;
			case JOptionPane.YES_OPTION:
				// Perform the actual saving
				return saveWhatsNeeded();
			}
		}
		return true;
	}

	protected boolean saveWhatsNeeded() {
		// The returned value depends only on saveSiteStructures; every connection is committed
		// first, whatever that step reports.
		Set<Connection> conns = getConnectionstosave();
		// The set's lock is held while iterating and clearing it, so code that locks the same set
		// cannot add a connection in the middle of the loop.
		synchronized (conns) {
			{// commit toutes le connection qui ont besoin d'etre sauvée
				for (Connection conn : conns) {
					RvDatabaseHelper.commitTransaction(conn, true);
				}
				conns.clear();
			}}
		return saveSiteStructures();
	}


	@Override
	public void configureKeyEvents() {
		// Each of the three frame types gets its own new, empty manager; no key bindings are added
		// here.
		RvConfigurationManager manager = null;

		manager = new RvConfigurationManager();
		keyEventManagerHashMap().put(FrameType.POV, manager);

		manager = new RvConfigurationManager();
		keyEventManagerHashMap().put(FrameType.VIEW3D, manager);

		manager = new RvConfigurationManager();
		keyEventManagerHashMap().put(FrameType.TOP_VIEW, manager);
	}

	@Override
	public boolean whenCampaignReady(RvAcquisitionCampaign campaign) {
		// Point-cloud display is applied to every panel once the campaign is ready. The method
		// always reports true.
		applyAllMainCampaignPointCloudsDisplayActionOnPanels(true);
		return true;
	}

	@Override
	public void performAfterAction(OperationType opType, Object concernedData) {
		// The edit context is read once here and used only by the selection-change case.
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		switch (opType) {
		case AFTER_CLOSE_POV_WINDOW:
		case SHOW_POV_WINDOW:
			getCore().updateButtons(null);
			break;
		case GROUP_SHARED:
		{
				// The data is a manager with "GROUP" and "FILE". A group the share manager already
				// holds is left untouched.
				RvConfigurationManager mgr = (RvConfigurationManager) concernedData;
				RvDEItemGroup group = (RvDEItemGroup) mgr.getConfigurationItem("GROUP");
				File shareFile = (File) mgr.getConfigurationItem("FILE");
				if (!getCore().get_ShareBrowserDialog().getShareManager().contained(group)) {

					// Check if an existing share has the same path
					SubscriptionObject oldRecord = SubscriptionsManager.getCurrent().getRecordFromAbsolutePath(shareFile.toPath().toAbsolutePath());
					if (oldRecord != null) {
						SubscriptionsManager.getCurrent().removeRecord(oldRecord);
					}

					getCore().get_ShareBrowserDialog().getShareManager().addObject(group);
				}
		}
			break;
		case AFTER_DELETE_ITEMS:
			// After items are deleted, rotation and translation are switched off, since the
			// selection they acted on may be gone.
			m_MySurveyCore.setRotationEnabled(false);
			m_MySurveyCore.setTranslationEnabled(false);
			break;
		case AFTER_DELETE_ITEM_GROUP:
			RvConfigurationManager mgr = (RvConfigurationManager) concernedData;
			// A null manager returns before the transform buttons are reset.
			if(mgr==null) return;

			// Every deleted group that the share manager still holds is removed from it.
			List<RvDEItemGroup> gps = mgr.getAsList("GROUPS_DELETED",RvDEItemGroup.class);
			RvDEItemGroup gp = mgr.get("GROUP", RvDEItemGroup.class);
			for(int i = 0;i<gps.size();i++) {
				ShareManager shareMan = getCore().get_ShareBrowserDialog().getShareManager();
				if (shareMan.contained(gps.get(i))) {
					shareMan.removeGroup(gps.get(i));
				}
			}

			m_MySurveyCore.setRotationEnabled(false);
			m_MySurveyCore.setTranslationEnabled(false);
			break;
		// the stations of a deleted level leave the views
		case AFTER_DELETE_NODE:
			panels().forEach(RvPanel::updateStationDisplay);
			break;
		case AFTER_DELETE_LOCATOR:
			RvLocator loc = (RvLocator) concernedData;
			// The deleted locator is removed from the history of each point-of-view panel before
			// the station markers are redrawn.
			getPanelsForType(RvAppState.FrameType.POV).forEach(each -> ((RvPanelPointOfView)each).cleanHistory(loc));
			panels().forEach(RvPanel::updateStationDisplay);
			break;
		case AFTER_SET_POV_PANEL:
			// The data must be a panel that is also an IRvMenuProvider, because the locator-change
			// case called below casts the same object to RvPanel.
			IRvMenuProvider povView = (IRvMenuProvider) concernedData;

			DF_PovView[] povviews = m_MySurveyCore.df_PovViews();
			if(povviews!=null) {

				for(DF_PovView povview : povviews) {
					if(povview.panel()==povView) {
						povview.setTitleAccordingToCurrentLocator();
						povview.initButtonColorBW();
						povview.initButtonRendu();
						povview.initButtonPleinTransparent();
					}
				}
				// The follow-up for a locator change runs whenever the dock views exist, even if
				// none of them matched the panel.
				performAfterAction(OperationType.AFTER_CHANGE_LOCATOR_IN_CURRENT_WINDOW,concernedData);
			}
			break;
		case AFTER_CHANGE_LOCATOR_IN_CURRENT_WINDOW:
			RvPanel panel = (RvPanel) concernedData;

			povviews = m_MySurveyCore.df_PovViews();
				if(povviews!=null){
					for(DF_PovView povview : povviews) {
						if(povview.panel()==panel) {
							povview.setTitleAccordingToCurrentLocator();
							// The view is brought to the front in its dock. If its panel is
							// hidden, the view is then dropped from the dock, as when the window
							// is closed.
							if (povview.getDockParent() != null) {
								povview.getDockParent().setFrontDockable(povview);
								if (!panel.isShown()) {// panel caché : on retire la vue du dock
									// doit se comporter à l'identique d'un close pov window..
									povview.getDockParent().drop(povview);
								}
							}else{
								Rvlog.logger.debug("FAUT-IL FAIRE QQ CHOSE QD povview.getDockParent()=null ici ? (avant on faisait un ResetWindowsLayout");
							}
						}
					}
				}
			break;
		case AFTER_REMOVE_WINDOW:
			panel = (RvPanel) concernedData;
			panel.processClosureOperations();
			break;
		case SHOW_IN_OPEN_VIEWS:

			Object o = concernedData;
			// Only RvDEElement data is drawn in the open views; anything else is ignored.
			if(o instanceof RvDEElement) {
				RvDEElement el =(RvDEElement)o;
				m_MySurveyCore.setDrawnOnOpenViews(el, true, true);
			}
			break;
		case FORCE_SHOW_3DVIEW:

			DF_3DView[] vDF3D = m_MySurveyCore.getViews3D();
			if(vDF3D!=null) {
				DF_Background view3D = null;
				panel = (RvPanel) concernedData;
				// With no panel given, the first 3D dock already shown is brought to the front.
				// Only if none is shown is the first 3D view kept to be shown below.
				if(panel == null) {
					//Si la fenêtre de 3D est tabulée où sont disponibles on l'affiche sinon....
					boolean bAViewIsShown=false;
					for(DF_Background view : vDF3D){
						if(m_MySurveyCore.isDockableShown(view)){
							view.bringToFront();
							bAViewIsShown=true;
							break;
						}
					}
					if(!bAViewIsShown){
						view3D = vDF3D[0];
					}
				}else {
					// With a panel given, only the 3D view holding that panel is used; if no view
					// holds it, nothing is shown.
					for(DF_3DView view : vDF3D) {
						if(view.panel()==panel){
							view3D = view;
							break;
						}
					}
				}
				//Sinon on fait simplement un show de la première fenêtre
				if(view3D!=null){
					if(m_MySurveyCore.isDockableShown(view3D)){
						view3D.bringToFront();
					}else{
						view3D.doShow();
					}
					Rvlog.logger.debug("after doShow");
				}
			}
			break;
		case AFTER_CHANGE_URL_IN_SITE_LEVEL_VIEW_PANEL:
			DF_SiteLevelView dockSiteNode = m_MySurveyCore.getDockSiteNode();
			if (dockSiteNode!=null) {
				dockSiteNode.updateCurrentPanel();
				dockSiteNode.setTitleAccordingToCurrentUrl();
			}
			break;
	case SHOW_DOCK_ORTHO:
		dockSiteNode = m_MySurveyCore.getDockSiteNode();
		if (dockSiteNode!=null)
			dockSiteNode.doShow();
		break;

	case APP_READY:
		// Readiness is reached only by calling appReady with a task; arriving through this event
		// only logs an error.
		Rvlog.logger.error("appReady() should not be called by event");
		break;
	case PROPAGATE_ITEM_SELECTION_CHANGE:
		MySurvey_Core core  = getCore();
		// Rotation and translation are switched off first, then re-enabled from the selected item
		// and the current edit context.
		core.setRotationEnabled(false);
		core.setTranslationEnabled(false);
		RvDEItem selectedItemByAppState = RvSelectionManager.getSelectedItem();
		core.UpdateTransformEnabled(selectedItemByAppState,editContextManager);
			break;
	case ON_DETECTION_PROGRESS:

		if( concernedData instanceof RvDetectionProgressInfo) {
			RvDetectionProgressInfo pi = (RvDetectionProgressInfo) concernedData;
			// DONE_SUCCESS shows green, ONGOING orange, PENDING yellow, and any other state red.
			Color col = (pi.getState() == RvDetectionProgressInfo.DetectionState.DONE_SUCCESS ? Color.green
					: pi.getState() == RvDetectionProgressInfo.DetectionState.ONGOING ? Color.orange
							: pi.getState() == RvDetectionProgressInfo.DetectionState.PENDING ? Color.yellow : Color.red);

			// ONGOING and PENDING messages are passed 0 seconds; every other state is passed 5.
			// For example, a DONE_SUCCESS report shows green with 5.
			int iSeconds = pi.getState() == RvDetectionProgressInfo.DetectionState.ONGOING || pi.getState() == RvDetectionProgressInfo.DetectionState.PENDING ? 0 : 5;
			InformationStateLabel().setWarningText(pi.getMessage(), iSeconds, "", Color.black, col, null);
		}
			break;
	case RELEASE_EDIT_CONSTRAINTS:
			MainStatusPanel statusPanel = getCore().get_statusPanel();
			// The coordinate buttons refresh only when both the status panel and its coordinate
			// panel exist.
			if(statusPanel!=null && statusPanel.get_CoordinatePanel()!=null)
				statusPanel.get_CoordinatePanel().updateButtonsState();
		break;
		case UPDATE_3DVIEW:
			vDF3D = m_MySurveyCore.getViews3D();
			if(vDF3D!=null) {
				for (DF_Background view : vDF3D) {
					if(view!=null) {
						view.updateTitleText();
					}
				}
			}
			break;
		case MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_LOADED://uniquement notifié lorsque le campaign est le main dans l'appState
			// The data must be a manager holding the campaign under "campaign". The deviation
			// module is told only when that module exists and the campaign has an octree.
			if(concernedData instanceof RvConfigurationManager){
				RvConfigurationManager mgrTmp = (RvConfigurationManager) concernedData;
				RvAcquisitionCampaign concernedCampaign = (RvAcquisitionCampaign)mgrTmp.getConfigurationItem("campaign");

				if(	concernedCampaign!=null
						&& getCore().ModuleDeviation_frame!=null
						&& concernedCampaign.getOctree()!=null	)
					getCore().ModuleDeviation_frame.acknowledgePointCloudOctreeLoaded(concernedCampaign.getOctree());
			}
			break;
		case COORDINATE_SYSTEM_LIST_UPDATED:
			PanelCoordinates panelCoord = getPanelCoordinates();
			if (panelCoord != null)
				panelCoord.synchronizeCoordSystemList();
			break;
		case LOAD_GRAPHICAL_SETTINGS:
				// The target mode starts from START_IN_QUICK_MODE and is also switched on by
				// START_IN_QUICK_MODE_IF_NETWORK when any project path is a mapped network drive.
				boolean anyNetwork = RvProjectManager.getCurrent().getProjects().stream().anyMatch( p -> HyperPath.isNetworkViaNetUse(p.getPath()));
				boolean forceQuickMode = RvGraphicalSettings.START_IN_QUICK_MODE;
				if(anyNetwork)
					forceQuickMode |= RvGraphicalSettings.START_IN_QUICK_MODE_IF_NETWORK;
				// A null quick-mode flag counts as off. For example, with START_IN_QUICK_MODE
				// false, the network setting true, one network project and quick mode off, the
				// mode is switched on and its banner is deferred until the application is ready.
				boolean currently = (m_quickMode!=null && m_quickMode);
				if(RvGraphicalSettings.ALLOW_QUICK_MODE && forceQuickMode!= currently){
					setQuickMode(forceQuickMode);
					whenReady(as -> updateWarningWitQuickmode(), new RvNonTranslation("Quick Mode"));
				}
			break;
		case ON_UPDATE_GRAPHICAl_SETTINGS:
				getCore().createDialogDisplayParameters().updateDebugPanel();
			break;
		default:
			break;
		}

	}

	/**
	 * Marks the application as ready and runs the consumers queued until then
	 */
	public void appReady(@NotNull RvTask task) {
		// The progress leaf is used only if it is an RvProgressMulti, and it gets one sub-step per
		// queued consumer. Other leaf types run the queue with no progress shown.
		RvProgressMulti progReady = RvUtil.safeCastOrNull(task.getProgLeaf(), RvProgressMulti.class);
		if(progReady!=null) progReady.refreshSubProgs(s_queueReady.size());
		m_isReady = true;
		// The loop sits inside the try, so the first consumer that throws stops the rest of the
		// queue. The error is printed, and the features, buttons and status are still brought up
		// to date.
		try {
			for(ConsumerCaptioned<RvAppState> c : s_queueReady) {
				if (progReady != null) progReady.setCaption(c.getCaption());
				c.accept(this);
				if(progReady!=null) progReady.step(null);
			}
		}catch(Exception e) {
			System.err.println(Rvlog.toString(e));
		}
		RvFunctionManager.recheck_features();
		getCore().updateButtons("");
		m_status = Status.READY;

		// positionner la fenêtre MySurvey prioritaire sur une tablette tactile
		if(Feature.TOUCH_SCREEN.isAvailable()) MySurveyTopFrame.bringFrameToTop(getApplicationFrame());
	}
	/**update Share button metadata properties*/
	protected void updateSharedButtonFeatures(RvDEItemGroup group,String sShareStatus){
		// The share button is refreshed first; then the status is stored together with the group's
		// last-modified date.
		updateShareButton(group);
		group.setSharedStatus(sShareStatus, group.dateLastModified(),true);
	}
	/** return a ButtonFeatures for a DEItemGroup using sShareStatus */
	@Override
	public ButtonFeatures getSharedButtonFeatures(RvDEItemGroup group, String sShareStatus){
		// The status must not be null. Only the part before the first colon selects the case, and
		// that shortened value is also what goes into the error tooltip.
		MySurveyConfiguration mMySurveyConfig = getCore().get_MySurvey_Configuration();
		String sShareAsUser = mMySurveyConfig.get_SHAREASUSER();
		String sUserName = mMySurveyConfig.get_USER_NAME();
		ButtonFeatures features = PM_RvDEItemGroup.getDefaultShareButtonFeatures(group);
		// For example, "ERROR:disk full" becomes "ERROR", which gives the red icon and a tooltip
		// built from "ERROR". Unknown prefixes are treated the same way as "ERROR".
		if (sShareStatus.contains(":"))
			sShareStatus = sShareStatus.substring(0, sShareStatus.indexOf(':'));
			switch (sShareStatus)
		{
		case "":  // not shared
			features.m_trCaption = new RvTranslation("PM_RvDEItemGroup.ttc.shareGroup");
			features.icon("share_gray");
			features.m_trTooltip = new RvTranslation("PM_RvDEItemGroup.ttc.shareGroup");
			break;
		case "ERROR":
		default:
			features.icon("share_red");
			features.m_trTooltip = new RvTranslation("PM_RvDEItemGroup.ttc.28", sShareStatus);
			break;
		case "OK":
		case "FILEOK":
			features.m_trCaption = new RvTranslation("PM_RvDEItemGroup.ttc.45");
			features.icon("share_green");
			// When sharing as the configured user, the tooltip uses key 26; otherwise it uses key
			// 27, which names the user the share is made as.
			features.m_trTooltip = (sShareAsUser.equals(sUserName)) ? new RvTranslation("PM_RvDEItemGroup.ttc.26")
			: new RvTranslation("PM_RvDEItemGroup.ttc.27", sShareAsUser);
			break;
		case "NEEDUPDATE":
			features.m_trCaption = new RvTranslation("PM_RvDEItemGroup.ttc.41");
			features.icon("share_orange");
			features.m_trTooltip = new RvTranslation("PM_RvDEItemGroup.ttc.42");
			break;
		// Cancelled and removed shares keep the default features from PM_RvDEItemGroup unchanged.
		case "CANCELED":
		case "REMOVED":
			break;
		}
		return features;
	}
	public void shareGroup(RvDEItemGroup group){
		MySurveyConfiguration mMySurveyConfig = getCore().get_MySurvey_Configuration();
		// The SHARE property must hold ButtonFeatures. When its caption matches the configSharing
		// text, the configuration dialog opens instead of the share dialog.
		if(((ButtonFeatures) group.getValue(RvDEItemGroup.GroupProperty.SHARE)).m_trCaption.equals(Translation.getString("PM_RvDEItemGroup.ttc.configSharing"))){
			getCore().createMySurveyConfigDialog().showNow();
		}
		else{
			Dialog_NewShare sharedialog = new Dialog_NewShare(RvAppState.getCurrent().getApplicationFrame(),mMySurveyConfig,this,group);
			// The string returned by the share dialog becomes the group's new share status and
			// button look.
			String shareResultString = sharedialog.showDialog();
			updateSharedButtonFeatures(group,shareResultString);
		}
	}

	@Override
	public void setShareStatus(RvDEItemGroup group,String sStatus) {

		// Groups whose stored status is the empty string, the not-shared case in
		// getSharedButtonFeatures, keep their features. The SHARE change is still dispatched for
		// every group.
		if(!"".equals(group.getSharedStatus())){
			updateSharedButtonFeatures(group,sStatus);
		}
		group.dispatchPropertyChange(RvDEItemGroup.GroupProperty.SHARE,null);
	}

	@Override
	public boolean updateShareButton(RvDEItemGroup group){
		// The static accessor creates the shared collaborative manager on first use. Without a
		// validation workflow manager, the method reports that no update was made.
		CollaborativeSystemManager collaborativeSystemManager = getCollaborativeSystemManager();
		ValidationWorkflowManager validationWorflowManager =
			collaborativeSystemManager!=null ? collaborativeSystemManager.getValidationWorflowManager() : null;

		if (validationWorflowManager != null)
			return  validationWorflowManager.updateShareButton(group);
		else
			return false;
	}


	/**
	 * Returns the panel coordinates.
	 *
	 * @return the panel coordinates
	 */
	private PanelCoordinates getPanelCoordinates() {
		PanelCoordinates panelCoord = null;
		// The result is null when there is no core, no status panel or no coordinate panel;
		// callers check for that.
		final MainStatusPanel mainStatusPanel = (getCore() != null) ?  getCore().get_statusPanel() : null;
		if (mainStatusPanel != null)
			panelCoord = mainStatusPanel.get_CoordinatePanel();
		return panelCoord;
	}

	/**
	 * Manages what is needed to be done after editing mode terminate for this application appState
	 */
	@Override
	public void  terminateCreateMode(Object concernedData){
		super.terminateCreateMode(concernedData);
		// The base class ends creation first; then the toolbar goes back to the view-mode button.
		m_MySurveyCore.selectViewModeButton();
		// the item just made may be moved (its selection did not change, so nothing else says so)
		m_MySurveyCore.UpdateTransformEnabled(RvSelectionManager.getSelectedItem(), RvEditContextManager.getCurrent());
	}
	/**
	 * Manages what is needed to be done after editing mode terminate for this application appState when a panic key is pressed
	 */
	@Override
	public void  processPanicKey(Object fromPanel){
		// Creation is aborted first, which also resets the view-mode button, and only then does
		// the base class handle the panic key.
		abortCreateMode(fromPanel);
		super.processPanicKey(fromPanel);
	}
	/**
	 * Manages what is needed to be done when the create mode is aborted for this application appState
	 */
	@Override
	public void  abortCreateMode(Object concernedData){
		super.abortCreateMode(concernedData);
		m_MySurveyCore.selectViewModeButton();
	}

	/**each item class is associated with a boolean array with three components giving
	 * its edit rights per view type.
	 */
	@Override
	public void initializeEditRightsForItems() {
		// Keys are simple class names, and the same array object is shared by every class given
		// it, so changing one entry through the manager changes them for all of those classes.
		// Classes not listed get no entry here.
		boolean[] editRightsAll = new boolean[] {true,true,true};
		boolean[] editRightsPOV_3D = new boolean[] {false,true,true};
		boolean[] editRightsPOV = new boolean[] {false,true,false};
		boolean[] editRightsTOP = new boolean[] {true,false,false};
		boolean[] editRightsPOV_TOP = new boolean[] {true,true,false};
		m_editRightsManager = new RvConfigurationManager();
		m_editRightsManager.setConfigurationItem(RvSphereItem.class.getSimpleName(),editRightsAll);
		m_editRightsManager.setConfigurationItem(RvAnnotation3DItem.class.getSimpleName(),editRightsAll);
		m_editRightsManager.setConfigurationItem(RvPointItem.class.getSimpleName(),editRightsAll);
		m_editRightsManager.setConfigurationItem(RvTextAreaItem.class.getSimpleName(),editRightsPOV);
		m_editRightsManager.setConfigurationItem(RvPhotoItem.class.getSimpleName(),editRightsAll);
		m_editRightsManager.setConfigurationItem(RvCircularTorusItem.class.getSimpleName(),editRightsAll);
		m_editRightsManager.setConfigurationItem(RvRectangularTorusItem.class.getSimpleName(),editRightsAll);
		m_editRightsManager.setConfigurationItem(RvGenericConeItem.class.getSimpleName(),editRightsAll);
		m_editRightsManager.setConfigurationItem(RvDishItem.class.getSimpleName(),editRightsAll);
		m_editRightsManager.setConfigurationItem(RvPortionSphereItem.class.getSimpleName(),editRightsAll);
		m_editRightsManager.setConfigurationItem(RvMeshItem.class.getSimpleName(),editRightsAll);
		m_editRightsManager.setConfigurationItem(RvGenericExtrudedPolygonItem.class.getSimpleName(),editRightsAll);
		m_editRightsManager.setConfigurationItem(RvPyramidItem.class.getSimpleName(),editRightsAll);
		m_editRightsManager.setConfigurationItem(RvPlatineAncrageItem.class.getSimpleName(),editRightsPOV_3D);
		m_editRightsManager.setConfigurationItem(RvHoleItem.class.getSimpleName(),editRightsPOV_3D);
		m_editRightsManager.setConfigurationItem(RvSleeveItem.class.getSimpleName(),editRightsPOV_3D);
		m_editRightsManager.setConfigurationItem(RvLineItem.class.getSimpleName(),editRightsAll);
		m_editRightsManager.setConfigurationItem(RvCameraItem.class.getSimpleName(),editRightsAll);
		m_editRightsManager.setConfigurationItem(RvGenericTubeItem.class.getSimpleName(),editRightsAll);
		m_editRightsManager.setConfigurationItem(RvGenericCylinderItem.class.getSimpleName(),editRightsAll);
		m_editRightsManager.setConfigurationItem(RvRFItem.class.getSimpleName(),editRightsAll);
		m_editRightsManager.setConfigurationItem(RvSegmentationItem.class.getSimpleName(),editRightsAll);
		m_editRightsManager.setConfigurationItem(RvGenericBoxItem.class.getSimpleName(),editRightsAll);
		m_editRightsManager.setConfigurationItem(RvTrihedronItem.class.getSimpleName(),editRightsAll);
		m_editRightsManager.setConfigurationItem(RvCircleItem.class.getSimpleName(),editRightsAll);
		m_editRightsManager.setConfigurationItem(RvEllipseItem.class.getSimpleName(),editRightsAll);
		m_editRightsManager.setConfigurationItem(RvVectorItem.class.getSimpleName(),editRightsAll);
		m_editRightsManager.setConfigurationItem(RvSnapshotItem.class.getSimpleName(),editRightsAll);
	}

	@Override
	public void deleteWhateverIsSelected() {
		Component comp = activeComponent();
		// Only a selection in the site browser is handled here; deletions from any other component
		// go to the base class.
		if(!(comp instanceof RvSiteBrowser)) {
			super.deleteWhateverIsSelected();
			return;
		}
		RvSiteBrowser panel =  (RvSiteBrowser) comp;
		RvTreeTableNode node = panel.getSelectedNode();
		Object obj = node.getUserObject();
		if (!(obj instanceof RvTreeTableUserObject))
			return;
		IRvTreeTableComponent n = ((RvTreeTableUserObject)obj).getTreeTableComponent();
		// The locator type is tested first and gets the locator deletion; other site nodes get the
		// node deletion; any other tree content is ignored.
		if (n instanceof RvSiteStructurePov)
			callLocatorDeletion((RvSiteStructurePov)n);
		else if(n instanceof RvSiteStructureNode)
			callNodeDeletion((RvSiteStructureNode)n);
	}

	@Override
	public boolean loadModelStructure(@Nullable Path modelStructureRootPath) {
		// The folder is loaded in all cases. The browser table is built only when the model
		// browser setting is on, and the load result is returned either way.
		boolean bLoaded = m_modelStructure.load_fromFolder(modelStructureRootPath);
		// Construction de la table du volet modèles
		if(RvGraphicalSettings.SETTING_WITH_MODEL_BROWSER){
			String[] headings = new String[] {"Nom"};
			String[] fieldNames = new String[] {"name"};

			RvTreeTableUserObjectStructure myDataTree = m_modelStructure.toTreeTableUserObjectStructure();
			RvTreeTableModel model = new RvTreeTableModel(myDataTree, Arrays.asList(headings), Arrays.asList(fieldNames));
			model.addTreeModelListener(new RvTreeTableModelListener());
			RvConfigurationManager iconManagerMtx = new RvConfigurationManager();
			RvConfigurationManager mgr = new RvConfigurationManager();
			iconManagerMtx.setConfigurationItem("id", mgr);
			List<String> iconOrders = new ArrayList<>();
			iconOrders.add("id");
			int iconsize = 32;
			// The renderer gets one icon slot, "id", backed by an empty configuration manager, and
			// truncates or draws names in a 500-pixel width with 32-pixel icons.
			MySurvey_TreeTableModelRenderer treeTableCellRenderer = new MySurvey_TreeTableModelRenderer(iconManagerMtx, iconOrders, "name", 500, iconsize);
			//si le modèle n'a pas déjà été crée en créé la table
			if(m_modelBrowser==null) {
				int tableRowHeight = iconsize +5;
				m_modelBrowser = new RvModelBrowser(this, model, treeTableCellRenderer,tableRowHeight);
				m_modelBrowser.setSortable(true);
				m_modelBrowser.getColumnModel().getColumn(0).setPreferredWidth(200);
				m_modelBrowser.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
				// The 37-pixel row height given to the constructor (32 plus 5) is overridden here
				// by 20.
				m_modelBrowser.setRowHeight(20); // Hauteur arbitraire par défaut des lignes de la table
				m_modelStructure.addListener(m_modelBrowser);
				m_modelBrowser.initWithStandardIcons(m_configManager);
			}else{
				m_modelBrowser.setTreeTableModel(model);
				m_modelBrowser.setTreeCellRenderer(treeTableCellRenderer);
				m_modelBrowser.getColumnModel().getColumn(0).setPreferredWidth(200);
			}
		}
		return bLoaded;
	}

	@Override
	public void loadAnnotationStructure(Path annotationStructureRootPath) {
		m_annotationStructure.load_fromFolder(annotationStructureRootPath);

		// Construction de la table du volet des annotations
		if( RvGraphicalSettings.SETTING_WITH_ANNOTATION_BROWSER ){
			String[] headings = new String[] {"Nom"};
			String[] fieldNames = new String[] {"name"};

			RvTreeTableUserObjectStructure myDataTree = m_annotationStructure.toTreeTableUserObjectStructure();
			RvTreeTableModel model = new RvTreeTableModel(myDataTree, Arrays.asList(headings), Arrays.asList(fieldNames));
			model.addTreeModelListener(new RvTreeTableModelListener());
			int iconsize = 32;
			List<String> iconOrders = new ArrayList<>();
			iconOrders.add("id");
			// Unlike the model browser, the annotation renderer has no icon manager, and its rows
			// keep the 37-pixel height.
			MySurvey_TreeTableAnnotationRenderer treeTableCellRenderer = new MySurvey_TreeTableAnnotationRenderer(iconOrders, "name", 500, iconsize);
			//si le modèle n'a pas déjà été crée en créé la table
			if(m_annotationBrowser==null) {
				int tableRowHeight = iconsize +5; //hauteur entre les annotations, adapter à la taille des itenIcons et certain composants sont sensibles à cette hauteur
				m_annotationBrowser = new RvAnnotationBrowser(this, model, treeTableCellRenderer,tableRowHeight);
				// The annotation browser also listens to selection changes, which the model
				// browser does not.
				RvSelectionManager.getCurrent().addSelectionListener(m_annotationBrowser);
				m_annotationBrowser.setSortable(true);
				m_annotationBrowser.getColumnModel().getColumn(0).setPreferredWidth(200);
				m_annotationBrowser.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
				m_annotationBrowser.setRowHeight(iconsize+5); // Hauteur par défaut des lignes de la table
				m_annotationStructure.addListener(m_annotationBrowser);
				m_annotationBrowser.initWithStandardIcons(m_configManager);
			}else{
				m_annotationBrowser.setTreeTableModel(model);
				m_annotationBrowser.setTreeCellRenderer(treeTableCellRenderer);
				m_annotationBrowser.getColumnModel().getColumn(0).setPreferredWidth(200);
			}
		}
	}

	public void toggleQuickmode(){
		// Toggles closer than 2000 ms are ignored. Accepting one at t=10000 rejects another at
		// t=11500, because 10000 is still at least 9500, and accepts one at t=12001.
		if(!RvGraphicalSettings.ALLOW_QUICK_MODE )	return;
		long currentTimeMillis = System.currentTimeMillis();
		if(m_quickMode==null || m_lastToggledQuick >= currentTimeMillis - 2000) return;
		m_lastToggledQuick = currentTimeMillis;

		boolean prev = m_quickMode;
		try {
			// The flag is null during the switch so that a re-entrant toggle returns at 1396.
			m_quickMode = null;
			boolean newValue = !prev;
			setQuickMode(newValue);
			setQuickButtonStateChanged(true);
		}catch(Throwable t) {
			m_quickMode = !prev;
			getCore().updateButtons("");
			throw t;
		}
		m_quickMode = !prev;
		getCore().updateButtons("");
	}
	private void setQuickMode(boolean newValue){
		final String message;
		// Leaving quick mode undoes the entry steps: the lock is lifted, the saved or user
		// settings are applied, SHOW_ITEMS is restored, and visible point-of-view panels take up
		// the change.
		if (!newValue) {//retourner à un mode évolué
			PerformanceRepresentation.unlock();
			if(m_performanceRepresentation!=null)
				m_performanceRepresentation.apply(false);
			else
				PerformanceRepresentation.returnToUserValues();
			m_performanceRepresentation =null;
			RvGraphicalSettings.SHOW_ITEMS = m_previousShowItemValue;
			for(RvPanel panel : panels()) {
				if(panel instanceof RvPanelPointOfView) {
					if(panel.isVisible()) {
						panel.acknowledgeSettingsChange(true);
					}
				}
			}
			message = Translation.getString("MySurveyAppState.ttc.returnFromBallade");
		}
		else{//aller dans un mode Ballade
			// The settings in force are saved first, so that leaving the mode can restore exactly
			// them.
			m_performanceRepresentation = PerformanceRepresentation.getCurrentClone();
			m_previousShowItemValue = RvGraphicalSettings.SHOW_ITEMS;
			RvGraphicalSettings.SHOW_ITEMS=false;
			PerformanceRepresentation perf = new PerformanceRepresentation(PerformanceRepresentation.getCurrentClone());
			// The lowered settings turn the database quality to NONE and the quality to VERY_LOW
			// but keep both mipmap limits. They are locked once applied.
			perf.set(QualityDB.NONE,Quality.VERY_LOW,true,perf.m_mipmapLimit, perf.m_mipmapLimitUHD);
			perf.apply(false);
			PerformanceRepresentation.lock();
			message = Translation.getString("MySurveyAppState.ttc.goingToBallade");
		}
		m_quickMode = newValue;
		// Before the application is ready, no banner or dialog is shown; the graphical-settings
		// event queues the banner with whenReady instead.
		if(isReady()){
			updateWarningWitQuickmode();
			JOptionPane.showMessageDialog(getApplicationFrame(), message);
		}
	}

	private void updateWarningWitQuickmode(){
		// The quick-mode banner stays with a 0 duration on green; the leaving notice is shown for
		// 5 on orange.
		if(m_quickMode){
			RvTranslation ballademsg = new RvTranslation("MySurveyAppState.ttc.balladePrefix");
			InformationStateLabel().setWarningText(ballademsg,0, RvTranslation.EMPTY, Color.black, Color.green);
		}else {
			RvTranslation ballademsg = new RvTranslation("MySurveyAppState.ttc.Leaveballademode");
			InformationStateLabel().setWarningText(ballademsg, 5, RvTranslation.EMPTY, Color.black, Color.orange);
		}
	}



	public void OptimizeAllPovs() {
		for(RvPanel pov : panels()) {
			// Only point-of-view panels are asked to optimise their rendering.
			if(pov instanceof RvPanelPointOfView) pov.optimizeRendering();
		}
	}

	@Override
	public void panelEventHappened(RvPanelEvent e) {
		super.panelEventHappened(e);
	}

	/**
	 * Returns the main application frame, or null if there is no core
	 */
	@Override
	public JFrame getApplicationFrame() {
		return m_MySurveyCore == null ? null : m_MySurveyCore.getFrame();
	}
	@Deprecated
	@Override
	public JDialog getOnTop() {
		// Returns null without a core, like getApplicationFrame.
		return (m_MySurveyCore == null ? null : m_MySurveyCore.getOnTop());
	}
	@Override
	public JFrame getConformityFrame() {
	// Unlike getApplicationFrame there is no null check, so the core must already be set.
	return m_MySurveyCore.getConformityFrame();
	}
	@Override
	public void setApplicationWaitCursor(Object originDialog) {
		Cursor cursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
		// The core's frame must exist. Its glass pane is shown carrying the wait cursor, so the
		// cursor covers the whole frame; a JDialog or JFrame origin also gets the cursor.
		Component glassPane = m_MySurveyCore.getFrame().getGlassPane();
		glassPane.setCursor(cursor);
		glassPane.setVisible(true);
		if (originDialog != null) {
			if (originDialog instanceof JDialog)
				((JDialog) originDialog).setCursor(cursor);
			if (originDialog instanceof JFrame)
				((JFrame) originDialog).setCursor(cursor);
		}
	}

	@Override
	public void setApplicationDefaultCursor(Object originDialog) {
		// The glass pane is hidden but keeps its wait cursor until the next call; only the origin
		// window gets the default cursor back.
		m_MySurveyCore.getFrame().getGlassPane().setVisible(false);
		if (originDialog != null) {
			Cursor cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
			if (originDialog instanceof JDialog)
				((JDialog) originDialog).setCursor(cursor);
			if (originDialog instanceof JFrame)
				((JFrame) originDialog).setCursor(cursor);
		}
	}

	@Override
	public boolean tryToShutDown(){
		if(getCore()!=null){
			// Shutdown is posted to the Swing event thread, so true only means that it is
			// scheduled.
			SwingUtilities.invokeLater(getCore()::shutdown);
			return true;
		}else{
			return false;
		}
	}
	/**Accepts parameters that are optionally passed at startup
	 *
	 * @param args the arguments when launching MySurvey
	 * @return true if parameters where treated and MySurvey should continue showing
	 * the first window to let the user choose for more actions, or false if the program
	 * should wait that user actions are performed before showing the main 3D window
	 */
	public final boolean AcceptParams(Map<String,String> args){
	return AcceptParams(args, null);
	}
	/**Accepts parameters that are optionally passed at startup
	 *
	 * @param args the arguments when launching MySurvey
	 * @return true if parameters where treated and MySurvey should continue showing
	 * the first window to let the user choose for more actions, or false if the program
	 * should wait that user actions are performed before showing the main 3D window
	 */
	public boolean AcceptParams(Map<String,String> args, RvConfigurationManager mgr){
		// Keys read: "station"; "project" and "LoadBuilding", where the latter wins if both are
		// given because it is read later; and one of "lookattag", "lookatpolar" or "lookat",
		// checked in that order.
		RvSiteStructure activeSiteStructure = RvSelectionManager.getActiveSiteStructure();
		RvGroupStructure activeGroupStructure = RvSelectionManager.getActiveGroupStructure();
		RvLocator station = null;
		Points.Point3d pointAt = null;
		IRvProject pointAtRelatedProject = null;
		if(args.containsKey("station")){
			String stationName = args.get("station");
			if(activeSiteStructure!=null){
				// The station can be found only when a site structure is active; otherwise the
				// station argument is logged as an error and dropped.
				station = activeSiteStructure.getLocatorWhetherStandardOrHighReso(stationName);
				Rvlog.logger.info("Parameters : going to station ",stationName, station);
				Rvlog.logger.info("Parameters : going to station ",stationName, station);
			}
			else
				Rvlog.logger.error(String.format("Parameters : can't load station %s because no site was loaded." , stationName));
		}
		File pFile = null;
		if(args.containsKey("project")){
			String project = args.get("project");
			pFile = new File(project);
			Rvlog.logger.info("Parameters : going to project ",pFile);
		}
		if(args.containsKey("LoadBuilding")){
			String project = args.get("LoadBuilding");
			pFile = new File(project);
			Rvlog.logger.info("Parameters : going to project ",pFile);
		}
			if(pFile!=null && pFile.exists()){
				String fileName = pFile.getName();
				Path askedPath;
				// A folder is used as is. A file named mySurvey.myp or mySurvey.xml, in any letter
				// case, stands for its parent folder. Any other file gives null, which never
				// equals the open project's path.
				if(pFile.isDirectory()){
					askedPath = pFile.toPath().toAbsolutePath();
				}else if("mySurvey.myp".equalsIgnoreCase(fileName) || "mySurvey.xml".equalsIgnoreCase(fileName)){
					askedPath= pFile.toPath().getParent().toAbsolutePath();
				}else {
					askedPath = null;
				}
				IRvProject cp =  RvProjectManager.getCurrent().getMainProject();
				Path cpPath = cp.getPath();
				boolean sameFiles =  cpPath.toAbsolutePath().equals(askedPath);
				// A requested project that differs from the open main project schedules a shutdown
				// and returns false; the same project goes on to the look-at steps.
				if(!sameFiles) {
					if(getCore()!=null){
						SwingUtilities.invokeLater(getCore()::shutdown);
					}
					return false;
				}else{
					Rvlog.logger.info("Parameters : same project");
				}
			}

		boolean hadManager = mgr != null;
		String tagName=null;



		if(args.containsKey("lookattag")){
			 tagName = args.get("lookattag");//ce tag a été détecté à l'échelle de la campagne mais on le recherche à l'échelle du projet
		}else if(args.containsKey("lookatpolar")) {
			String pointRep = args.get("lookatpolar");
			// The value is two numbers separated by a single space. Too few tokens or a bad number
			// is caught below and only logged.
			String[] uv  = pointRep.split(" ");
			try {
				double u = RvUtil.parseDouble(uv[0]);
				double v = RvUtil.parseDouble(uv[1]);
				Points.Point3d localDirectionInMathSystem = new Points.Point3d();
				RvMatrixTransformation.sphericalCoordinatesToCartesianCordinatesOnUnitSphere(u, v, localDirectionInMathSystem);
				// The spherical point is remapped from (x, y, z) to (-x, z, y). For example, (1,
				// 0, 0) becomes (-1, 0, 0) and (0, 1, 0) becomes (0, 0, 1).
				Vectors.Vector3d localDirectionInMotorSystem = new Vectors.Vector3d(-localDirectionInMathSystem.x, localDirectionInMathSystem.z, localDirectionInMathSystem.y);
				if(station!= null ){

					Vectors.Vector3d direction = new Vectors.Vector3d(localDirectionInMotorSystem);
					// The direction is taken into the data system by the station's matrix and
					// added to the station position, giving the target point.
					station.matDepthToData().transform(direction);//de la depth vers le monde data

					//link to world data system
					pointAt = RvUtilGeom.additionne(station.position(),direction);
					pointAtRelatedProject = station.getRelatedProject();
					// If the station is already the one in the latest active view, it is cleared
					// so that only the view direction changes and no jump is made.
					if(RvPanelPointOfView.getLatestActive()!=null){
						if(station.equals(RvPanelPointOfView.getLatestActive().locator()))
							station =  null;
					}

					System.out.println(pointAt);
				}else {
					if(RvPanelPointOfView.getLatestActive()!=null){
						if(RvPanelPointOfView.getLatestActive().locator()!=null){
							pointAt=null;
							pointAtRelatedProject = null;
						}
					}
				}

				Rvlog.logger.info(RvUtil.sprintf("Parameters : looking at point %s.", pointAt));
			} catch (ParseException | NullPointerException | ArrayIndexOutOfBoundsException e) {
				Rvlog.logger.error("there was an error parsing the cmd line parameters");
			}
		}else if(args.containsKey("lookat")){
			String pointRep = args.get("lookat");
			String[] xyz  = pointRep.split(" ");
			// Exactly three space-separated numbers are required; any other count leaves no target
			// and logs nothing.
			if(xyz.length==3){
				try {
					double x= RvUtil.parseDouble(xyz[0]);
					double y= RvUtil.parseDouble(xyz[1]);
					double z= RvUtil.parseDouble(xyz[2]);
					pointAt = new Points.Point3d(x,y,z);
					pointAtRelatedProject =  null;
				} catch (ParseException e) {
					Rvlog.logger.debug(Rvlog.toString(e));
				}

			}
		}

		if (!hadManager) // si on a pas de manager en entrée alors qu'on ait besoin quand meme d'un
			// rvConfiguration manager, alors on en créé un pour pouvoir contenir l'information.
			mgr = new RvConfigurationManager();

		// When the caller passed its own manager, the method stops after filling it and leaves
		// acting on the results to the caller.
		if(pointAt!=null) {
			mgr.setConfigurationItem("POINT AT", pointAt);
			mgr.setConfigurationItem("POINT AT REF PROJECT",pointAtRelatedProject);
		}
		if(station!=null) {
			mgr.setConfigurationItem("LOCATOR", station);
			mgr.setConfigurationItem("SMOOTH MODE",true);
		}

		if (!hadManager) {//si on n'avait pas de manager au départ c'est que c'était l'application toute seule qui avait créé le manager ici
			if(pointAt!=null) {
				System.out.println(pointAt);
			}
			if(tagName!=null && activeGroupStructure != null) {
				// retrouver le tag via une recherche à l'échelle de l'application
				RvDEItemGroup gp = activeGroupStructure.root().getItemGroup();
				if(gp!=null){
					// One-element arrays let the lambda write its results, since captured locals
					// must be effectively final.
					boolean [] bFound = new boolean[1];
					bFound[0]= false;
					Points.Point3d pointAtFinal = new Points.Point3d();
					String tagNameFinal = tagName;
					RvProject[] refProjectTag = new RvProject[1];
					refProjectTag[0]=null;
					new RvConfigurationManager();
					gp.forAllItemsRecursive(item->{
						// The first match wins, and every later item returns at once.
						if(bFound[0]) return;
						int tagId=-6;
						try{tagId= Integer.parseInt(tagNameFinal);

					}catch (NumberFormatException e){
							Rvlog.logger.debug(Rvlog.toString(e));
						}
						// An item matches on its exact name, on the tag given with quotes around
						// the item's name, or on a numeric id. A tag that is not an integer leaves
						// tagId at -6, so only an item with id -6 could match that way.
						if (item.getName().equals(tagNameFinal) || tagNameFinal.equals("\""+item.getName()+"\"") || item.id()==tagId)
						{
							pointAtFinal.set(item.getBoundingBox().center());
							refProjectTag[0] = item.getRelatedProject();
							bFound[0] = true;
						}
					});
					if(bFound[0]) {
						mgr.setConfigurationItem("POINT AT", pointAtFinal);
						mgr.setConfigurationItem("POINT AT REF PROJECT",refProjectTag[0]);
					}
				}
			}
			// A station jump skips the save prompt and also shows the station on the key plan. A
			// tag result lives only in mgr, so the look-at branch here uses the point from
			// "lookatpolar" or "lookat".
			if(station!=null) {

				mgr.setConfigurationItem("BYPASS SAVE CHECK", true);
				setPovPanel( mgr);
				locatePovLocatorOnKeyPlan(station, false, false);
			}else if(pointAt!=null) {
				RvPanelPointOfView povView = RvPanelPointOfView.getLatestActive();
				if(povView!=null) {
					Points.Point3d eyeInCommonSystem = new Points.Point3d();
					// The latest view keeps its current eye position and only turns towards the
					// target.
					povView.canvas().getLookAtParameters(null, eyeInCommonSystem, null, null);
					povView.canvas().setLookAt(eyeInCommonSystem, null, pointAt, pointAtRelatedProject, true,false);
				}
			}
		}
		return true;
	}

	public void finalizeParams(final RvConfiguration config) {

	}

	public void launchPivotManager(RvDEItem item,Frame parentFrame) {
		try {
			// The dialog's isOk is read right after setVisible returns. Only a confirmed dialog
			// marks the shape obsolete and fires STRUCTURE_MODIFIED; any exception is logged at
			// debug level and dropped.
			Dialog_PivotPointManager dialog = new Dialog_PivotPointManager(item, parentFrame);
			dialog.setVisible(true);
			if (dialog.isOk()) {
				item.makeShapeObsolete();
				item.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED,false);
			}
		}catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}

	@Override
	public RvNotificationsManager getNotificationManager() {
		return MySurveyNotificationsManager.get();
	}

	public static synchronized CollaborativeSystemManager getCollaborativeSystemManager() {
		if(collabManagerInstance==null) {
			// It is built with whatever getCurrent returns, which is null when the current state
			// is not of this type.
			collabManagerInstance = new CollaborativeSystemManager(MySurveyAppState.getCurrent());
		}
		return collabManagerInstance;
	}

	public static synchronized Dialog_VideoRecording getVideoRecordingDialog() {
		if(dialogVideoRecordingManager == null){
			// The current state must be of this type, because its frame is read directly. Every
			// call makes the dialog visible again.
			dialogVideoRecordingManager = new Dialog_VideoRecording(MySurveyAppState.getCurrent().getApplicationFrame());
		}
		dialogVideoRecordingManager.setVisible(true);
		return dialogVideoRecordingManager;
	}

	public static void destroyVideoRecordingDialog() {
		dialogVideoRecordingManager = null;
	}

	@Override
	public void ApplyLicenseFeatures() {
		getCore().applyLicenseFeatures();
	}

	@Override
	public boolean transientDataIsNoWrite(RvTransientData data, RvProject project) {

		Path p = data.getPathFull();

		// Data counts as no-write when its full path belongs to a subscription record; the project
		// argument is not consulted.
		SubscriptionObject subObj = SubscriptionsManager.getCurrent().getRecordFromAbsolutePath(p);
		if(subObj!=null) return true;

		return false;
	}
	public boolean isQuickModeEnabled(){
		if(m_quickMode!=null &&  m_quickMode) return true;
		return false;
	}
	@Override
	public boolean isHookPOVs(){
		// Quick mode turns off POV hooking whatever the base setting is.
		if(isQuickModeEnabled()) return false;
		return super.isHookPOVs();
	}
	@Override
	public boolean isShownCursor3DOnStationWindows(){
		// Quick mode also hides the 3D cursor in station windows.
		if(isQuickModeEnabled()) return false;
		return super.isShownCursor3DOnStationWindows();
	}

	public boolean isRecording() {
		return m_isRecording;
	}

	public void bToggleRecording() {
		m_isRecording =! m_isRecording;
	}

	@Override
	public void onCurrentCoordinateSystemChanged() {
		super.onCurrentCoordinateSystemChanged();
		PanelCoordinates panelCoord = getPanelCoordinates();
		if (panelCoord != null)
			panelCoord.onCoordSystemChanged();
	}
	@Override
	public boolean initGUIEnvironment() {
	    // The hidden owner dialog is made here, before any askForConfirm call, and JavaFX is
	    // started last.
	    m_parentFrame = new JDialog();
		ToolTipManager.sharedInstance().setInitialDelay(650);
		ToolTipManager.sharedInstance().setReshowDelay(250);
		ToolTipManager.sharedInstance().setLightWeightPopupEnabled(true);
		initJavaFX();
		return true;
	}
	class  DummyFrame extends JFrame {
		/**
		 * An undecorated frame, centred and made visible, that gives dialogs shown before the main
		 * window an owner with the application icon. Each caller disposes of it.
		 */
		DummyFrame(String title,Image iconImage) {
            super(title);
            setUndecorated(true);
            setVisible(true);
            setLocationRelativeTo(null);
            setIconImage(iconImage);
        }
	}
	@Override
	public void showMessageDialog(RvTranslation text, RvTranslation title, MessageTypes mstype, Icon icon) {
		DummyFrame dummyFrame = new DummyFrame("MySurvey message",
				new ImageIcon( Rv_Resourceloader.getmySurveyIconPath()).getImage());
		// A new owner frame is made for every message and disposed as soon as the dialog returns.
		JOptionPane.showMessageDialog(dummyFrame, text.toString(),title.toString(),mstype.getKind(),icon);
		dummyFrame.dispose();
	}
	@Override
	public boolean askForConfirm(RvTranslation message, RvTranslation title,MessageTypes mstype) {
		// A null title shows as empty; the message must not be null.
		String titleString =  title != null? title.toString():"";
		if(isReady()) {
			if(JOptionPane.showConfirmDialog(m_parentFrame,message.toString(),titleString,JOptionPane.YES_NO_OPTION,mstype.getKind())==JOptionPane.YES_OPTION)
				return true;
			else
				return false;
		}else {
			// Before readiness a visible owner frame with the icon is shown and then disposed, but
			// the dialog itself is owned by m_parentFrame in both branches.
			DummyFrame frame = new DummyFrame(titleString,
					new ImageIcon( Rv_Resourceloader.getmySurveyIconPath()).getImage());
			boolean optConfirmed = (JOptionPane.showConfirmDialog(m_parentFrame,message.toString(),titleString,JOptionPane.YES_NO_OPTION,mstype.getKind()) == JOptionPane.YES_OPTION);
			frame.dispose();
			return optConfirmed;
		}

	}
	@Override
	public RvApplication.ExitCode launch(RvConfiguration rvConfig,RvProject projectToLoad , Map<String, String> argsAsMap) {
		// Only this pair of configuration and project types is launched. SUCCESS means the loading
		// task has started; any other pair returns FAILED without side effects.
		if(rvConfig instanceof MySurveyConfiguration && projectToLoad instanceof MySurveyProject) {
			MySurveyConfiguration mySurveyConfig= (MySurveyConfiguration) rvConfig;
			m_MySurveyCore = new MySurvey_Core(mySurveyConfig);

			final String applicationTitle = mySurveyConfig.get_ApplicationTitle(true );
			MySurveyProject project = (MySurveyProject) projectToLoad;
			final MySurveySplashScreen mySurveySplashScreen = (MySurveySplashScreen)  createSplash(mySurveyConfig, applicationTitle, project);

			RvTask task = new MySurveyTaskLoadApplication(mySurveyConfig, m_MySurveyCore, mySurveySplashScreen,
					applicationTitle,argsAsMap,project);
			task.execute();
			return RvApplication.ExitCode.SUCCESS;
		}
		return RvApplication.ExitCode.FAILED;
	}
	protected IRvTaskProgressListener createSplash(final MySurveyConfiguration mySurveyConfig,
			final String applicationTitle, MySurveyProject project) {
		final MySurveySplashScreen frameSplash = new MySurveySplashScreen(mySurveyConfig, applicationTitle, project);
		// The splash is pushed as a consumer, shown on the Swing thread, and removed by a ready
		// consumer once appReady runs.
		pushConsumer(frameSplash);
		SwingUtilities.invokeLater(() -> frameSplash.setVisible(true));
		whenReady(as -> removeConsumer(frameSplash), new RvNonTranslation("Restore Control"));
		return frameSplash;
	}
	@Override
	public MySurveyProject findOrAskForProject(Map<String, String> args, RvConfiguration rvConfig, IRvUser rvUser) {
		MySurveyConfiguration mySurveyConfig = (rvConfig instanceof MySurveyConfiguration) ?
				(MySurveyConfiguration) rvConfig : null;
		MySurveyUser mySurveyUser = (rvUser instanceof MySurveyUser) ?
				(MySurveyUser) rvUser : null;
		if (mySurveyUser == null  || mySurveyConfig == null) {
			Rvlog.logger.error("configuration error : can't find correct user or config.");
			return null;
		}
		MySurveyProject projectToLoad = null;
		File projectlaunchPath = null;
		final String projectArg = "project";
		final String projectArg2 = "LoadBuilding";
		// The launch path comes from "project", else "LoadBuilding", else the configured launch
		// path. The key used is removed from the caller's map.
		if (args.containsKey(projectArg)) {
			projectlaunchPath = Paths.get(args.get(projectArg)).toFile();
			args.remove(projectArg);
		}else if(args.containsKey(projectArg2)) {
				projectlaunchPath = Paths.get(args.get(projectArg2)).toFile();
				args.remove(projectArg2);
		}else {
			projectlaunchPath = new File(mySurveyConfig.get_LAUNCHPATH());
		}
		boolean forceDisplayCW = false;
		if (args.containsKey("configwindow")) {
			// Only the value "true", in any letter case, forces the first-launch window.
			forceDisplayCW = "true".equalsIgnoreCase(args.get("configwindow"));
		}

		File projectlaunchFile = MySurvey_ProjectLaunchFile.getLaunchFileFromPath(projectlaunchPath,false);

		// A path with no launch file shows an error and ends the search with null.
		if(projectlaunchFile==null){
			// gestion du cas où le fichier de lancement n'a pas été trouvé
				RvTranslation sError = new RvTranslation("System.Errors.pathNotFound", projectlaunchPath);
			Rvlog.logger.error(sError);
			showMessageBeforeClose(sError, new RvTranslation("MySurvey_Application.ttc.launchPathNotFound"), MessageTypes.ERROR,null);
			return null;
		}
		String projectlaunchFileName = projectlaunchFile.getAbsolutePath();

		//Teste de l'existence du MySurvey.XML
		boolean bProjectXmlFileFound = false;
		RvTranslation errMessage  = null;
		// si le fichier de lancement n'existe pas, on essaie celui du dossier de l'application
		if (!projectlaunchFile.exists()) {
			if(!mySurveyConfig.get_LAUNCHPATH().equals(mySurveyConfig.get_APPLICATION_PATH())) {
				System.out.println(Translation.getString("System.Errors.filenotFound1")
						+ projectlaunchFileName + Translation.getString("System.Errors.filenotFound2")
						+ Translation.getString("MySurvey_Application.ttc.5")
						+ mySurveyConfig.get_APPLICATION_PATH());

				projectlaunchFile = MySurvey_ProjectLaunchFile.getLaunchFileFromPath(mySurveyConfig.get_APPLICATION_PATH());
				projectlaunchFileName = projectlaunchFile.getAbsolutePath();
				if (!projectlaunchFile.exists()) {
					errMessage = new RvTranslation("System.Errors.fileNotFound", projectlaunchFileName);
				} else {
					bProjectXmlFileFound = true;
				}
			}else{
				errMessage = new RvTranslation("System.Errors.fileNotFound", projectlaunchFileName);
			}
		}else{
			bProjectXmlFileFound = true;
		}
		//lecture du fichier de lancement

		if(bProjectXmlFileFound){
			projectToLoad =loadProject( projectlaunchFile);
		}else{
			// With the browse feature on, a missing launch file is only printed and the search
			// goes on without a project; otherwise an error is shown and null is returned.
			if(Feature.BrowseFor_MySurveyXMLFile.isAvailable() ){
				System.out.println(errMessage);
				System.out.println("Option 'Allow_BrowseFor_MySUrveyXMLFile' active. L'application continue..");
			}else{
				showMessageBeforeClose(errMessage, new RvTranslation("System.Errors.dialogTitle"),MessageTypes.ERROR,null);
				return null;
			}
		}

		// Create user-folder if not exist
		File folder = mySurveyConfig.get_OS_USER_APPLICATION_DATAPATH().toFile();
		// The per-user data folder must exist or be creatable; failing that, an error is shown and
		// null is returned.
		if(!folder.exists()) {
			// create if not exist
			boolean success=false;
			try {
				success  = folder.mkdirs();
			}catch(Exception e) {
				System.err.println("impossible de créer le dossier : "+folder.getAbsolutePath());
				System.err.println(e.getMessage());
			}
			if(!success){
				final RvTranslation msg = new RvTranslation("MySurvey_Application.ttc.cantCreateFile", folder.getAbsolutePath());
				showMessageBeforeClose(msg,new RvTranslation("System.Errors.dialogTitle"), MessageTypes.ERROR,null);
				return null;
			}
		}

		File userFolder = null;
		Boolean isUserFolderOK = false;
		File userXmlFile = null;
		String hostMachineName =  mySurveyConfig.get_HOSTCOMPUTER_NAME();
		boolean newUserCreated = false;
		UserHostconfig currentHostConfig = null;
		if((projectToLoad != null) ){
			//ouverture du fichier xml utilisateur associé au projet

			String launchFile =  mySurveyUser.get_User_ProjectLaunchFileName(projectToLoad);
			userXmlFile = MySurvey_ProjectLaunchFile.get_XML_File(mySurveyConfig.get_OS_USER_APPLICATION_DATAPATH(),launchFile );

			//gestion de la demande de réinitialisation de la configuration utilisateur
			mySurveyConfig.checkifResetUserconfiguration(mySurveyConfig.get_OS_USER_APPLICATION_DATAPATH(), launchFile);
			final boolean resetUserConfiguration = mySurveyConfig.isResetUserConfiguration();


			// An existing user file is reused unless a reset was requested; its host entry
			// supplies the user base path.
			if (!resetUserConfiguration && userXmlFile.exists()) {
				// réouverture d'un projet déjà ouvert par cet utilisateur sur cette machine
				mySurveyUser.readMySurveyUserXML(userXmlFile, projectToLoad);

				currentHostConfig = mySurveyUser.getHostConfigForProject(hostMachineName, projectToLoad);

				String userHomeDir = currentHostConfig.userHomeDir();
				System.out.println("Reopening project by this user on this computer. Home path is: " + userHomeDir);
				mySurveyConfig.set_USER_BASEPATH(userHomeDir);
				}else{
				// cas d'une première ouverture de projet sur la machine
				newUserCreated = true;
				// A first opening, or a reset, creates and registers a new host entry and marks
				// the user as new.
				currentHostConfig = UserHostconfig.create(projectToLoad,mySurveyConfig);
				mySurveyUser.addHostConfig(currentHostConfig);
				System.out.println("first time this project is opened by this user on this computer.");
			}

			//Chemin du dossier utilisateur
			Path userFolderPath = currentHostConfig.getUserPath();
			// Si le fichier de lancement du projet existe ET si le chemin du dossier utilisateur est défini,
			// on contrôle l'existence du dossier utilisateur ; s'il n'existe pas on tente de le créer

			if(bProjectXmlFileFound && !RvUtil.isNullOrEmpty(userFolderPath)){
				File selectedPath = userFolderPath.toFile();
				// An existing user folder is accepted. A missing one may be announced first, then
				// is created on disk.
				if(selectedPath.exists()){
					currentHostConfig.setPathUser(userFolderPath);
					isUserFolderOK=true;
				}else{
					if(mySurveyConfig.get_PROMPT_FORNEWPROJECTLAUNCH()){
						RvTranslation msg = new RvTranslation("MySurvey_Application.ttc.storageDoesntExist",selectedPath.getAbsolutePath());
						System.out.println(msg);
						showMessageDialog(msg, new RvTranslation("System.Warning.dialogTitle"),MessageTypes.WARNING,null);
					}
					// crée le dossier utilisateur s'il n'existe pas
					userFolder = currentHostConfig.getUserPath().toFile();
					if (!userFolder.exists()) {
						boolean	success = userFolder.mkdirs();
						if( !success ) {
							isUserFolderOK = false;
						}
					}
				}
				} // end if projectxmlfile found
			}
		//isNewProjectPath indique que le projet choisi par l'utilisateur a un chemin différent
		boolean isNewProjectPath = false;
		//si projectToLoad est nul ou invalide,
		//ou si par paramètre le configWindow doit être affiché
		//ou si le dossier utilisateur n'est pas valide et que l'option d'invite est activée, afficher la première fenêtre de configuration

		if( (projectToLoad == null || !projectToLoad.isValidSiteStructurePath()) ||
				forceDisplayCW
				|| (!isUserFolderOK && mySurveyConfig.get_PROMPT_FORNEWPROJECTLAUNCH() )){

			String existingProjectPath="";

			// An empty user name also counts as a new user.
			if(mySurveyUser.getMSUserName().equals("")) newUserCreated = true;
			projectToLoad = askForProject(mySurveyConfig, mySurveyUser, projectToLoad);

			if(projectToLoad == null)
				return null;

			// The comparison is against an empty string, so any project with a non-empty path is
			// marked as newly selected.
			if (!existingProjectPath.equalsIgnoreCase(projectToLoad.getPathAsString())) {
				isNewProjectPath=true;
			}

		}
		// Both flags are stored on the user whether or not the dialog was shown.
		mySurveyUser.setMainProjectWasNew(newUserCreated);
		mySurveyUser.setUserSelectedPath(isNewProjectPath);

		return projectToLoad;
	}
	protected MySurveyProject loadProject(File projectlaunchFile) {
		System.out.println("Loading MySurvey project file: " + projectlaunchFile.getAbsolutePath());
		// Reads the project found at the launch file's path, passing true to readProjectAt.
		return MySurveyProject.readProjectAt(projectlaunchFile.toPath(),true);
	}

	protected MySurveyProject askForProject(MySurveyConfiguration mySurveyConfig, MySurveyUser mySurveyUser,
			MySurveyProject projectSelected) {
		FirstLaunch_Dialog s_userLaunchForm =new FirstLaunch_Dialog(mySurveyConfig, mySurveyUser, projectSelected);
		MySurveyProject projectToLoad;
		// The dialog's return state is read right after it is built. A false state means no
		// project, and the caller then stops.
		if(s_userLaunchForm.m_Returnstate){
            projectToLoad  = s_userLaunchForm.getSelectedProject();
		}else{
			projectToLoad =  null;
		}
		return projectToLoad;
	}
	public boolean allowsGUI(){
		return true;
	}
	public void stopUI(){
		return;
	};
	@Override
	public void showInterface(RvInterface theInterface){
		// allowsGUI returns true in this class, so the interface is shown as a GUI owned by the
		// application frame.
		if(allowsGUI())
			theInterface.showAsGUI(getApplicationFrame());
		else
			theInterface.showAsCLI();
	}
	@Override
	public void showProcessResult(Window parent,RvTranslation title, RvTranslation header, String result) {
		// The result is shown in its own window built with the given owner.
		DialogResultOfProcess frame = new DialogResultOfProcess(parent,title.toString(), header.toString(), result);
        frame.setVisible(true);
	}
	/**
	 * indique si JavaFX a été initialisé.
	 */
	@Override
	public boolean isInitJavaFX(){
		return s_bInitJavaFX;
	}
	public static void initJavaFX() {
			// The flag is set before the JFXPanel is built. Creating a JFXPanel starts the JavaFX
			// runtime, and setImplicitExit(false) keeps that runtime alive after its last window
			// closes.
			if(!s_bInitJavaFX) {
				s_bInitJavaFX = true;
				// ne s'exécute qu'une fois tant que pas de destroy
				@SuppressWarnings("unused")
				JFXPanel fxPanel = new JFXPanel();// nécessaire pour initilaiser javaFx
				Platform.setImplicitExit(false);

			}
		}
	public static void exitJavaFX() {
		// Platform.exit stops the JavaFX runtime; s_bInitJavaFX keeps its value.
		Platform.exit();
	}
	@Override
	public String getMySurveyVersion() {
		return MySurvey_versionInfo.getMySurveyVersion();
	}
	@Override
	public String getMySurveyVersionDate() {
		return MySurvey_versionInfo.getMySurveyVersionDate();
	}
	@Override
	public boolean getEditorMode() {
		return false;//run mode of course
	}

	@Nullable
	public Boolean toggleFullScreen() {
		// Null means there is no core; otherwise the core's new full-screen state is returned.
		return m_MySurveyCore == null ? null : m_MySurveyCore.toggleFullScreen();
	}
	@Nullable
	public Boolean setFullScreen(boolean bSetToFull) {
		// Same null rule as toggleFullScreen, for an explicit full-screen request.
		return m_MySurveyCore == null ? null : m_MySurveyCore.setFullScreen(bSetToFull);
	}
	@Override
	public void makeScreenshotPanel(RvPanel panel) {
		// Screenshots are offered only for point-of-view panels; other panels are ignored.
		if(panel instanceof RvPanelPointOfView)
			new ScreenshotManager(getApplicationFrame(), panel, this).setVisible(true);
		return;
	}
	@Override
	public boolean showPlan() {
		DF_SiteLevelView dfPlan= m_MySurveyCore.getDockSiteNode();
		// False means no site-level dock exists to show.
		if(dfPlan==null) return false;
		dfPlan.doShow();
		return true;
	}
	@Override
	public RvLocator showElementInPov(RvDEElement element, Points.Point3d imposedPointInSightInItemDataSys, boolean bAllowUHDs, boolean bFindBestLocator){
		// The base class picks and shows the locator. Afterwards the first point-of-view dock
		// already shown is brought to the front, and the base's locator is returned unchanged.
		RvLocator loc = super.showElementInPov(element, imposedPointInSightInItemDataSys, bAllowUHDs, bFindBestLocator);
		// bring the first shown POV view to front
		DF_PovView[] vPovs = m_MySurveyCore.df_PovViews();
		if(vPovs!=null)
		for(DF_PovView pov : vPovs){
				if(m_MySurveyCore.isDockableShown(pov)) {
					pov.bringToFront();
					break;
				}
		}
		return loc;
	}
}// MySurveyAppState
