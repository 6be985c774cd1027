/*
 * Displays one panoramic station (locator) at a time in a 3D canvas, keeps a back/forward history
 * of visited stations, and supplies its field-of-view sector to top views and its cursor to other
 * 3D panels. Switching has two phases: setDisplayedLocator checks the request, builds a
 * PovRepresentation, starts its asynchronous load and disables user controls;
 * actuallySwitchLocators later completes the swap by moving ownership between locators, updating
 * history, key plan, demolition previews and item groups, and re-enabling controls. Each
 * constructed panel adds itself to a static list, and a static "latest active" reference is
 * updated by showing, hiding, closing, mouse release and starting a switch. Panel state
 * round-trips through readXML and writeXML, and cloud picking returns whichever of the octree
 * point or the station depth point is closer to the eye.
 */
package view.pov;

import app.RvGenericEvent;
import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEElement;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructureNode;
import app.model.RvModelStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;

import campaign.RvAcquisitionCampaign;

import demolition.RvDemoManager;

import io.project.IRvProject;
import io.xml.RvXmlHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import notifications.IRvNotification;
import notifications.RvNotificationsManager;

import object.misc.RvPovItem;
import object.obj3d.points.RvPhotoItem;

import org.apache.commons.io.FilenameUtils;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ShaderAttributeValue;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.java3d.utils.geometry.Stripifier;
import org.jogamp.java3d.utils.geometry.Triangulator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pov.LocImageType;
import pov.PovRepresentation;
import pov.RvLocator;
import pov.RvLocatorResourcePack;
import pov.RvPov;
import pov.StationType;
import pov.panoramic.RvDemolisher;
import pov.panoramic.RvPanoResourcePack;

import resource.IOwner;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;

import settings.RvGraphicalSettings;

import tasks.RvPanelFade;
import tasks.RvTask;

import tuples.Col3f;
import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.components.RvProgressBar;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.cursor.RvCursor3D;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvDisplayManagerTopView2D;
import util.graphics.RvUtilModel3D;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvMethodHandler;
import util.picking.IRvPointQualityFilter;
import util.picking.RvPickPointInfo;
import util.picking.RvPickingManager;
import util.picking.RvUtilPicking;
import util.resource.Rv_Resourceloader;

import view.gen.CameraManipulator;
import view.gen.NavigationToolbar;
import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper;
import view.gen.RvPanelEvent;
import view.gen.RvPanelLoadInfoImage;
import view.gen.RvPickRayParam;
import view.ortho.RvPanelOrtho;
import view.threed.RvCanvas3DRenderListener;
import view.threed.RvPanel3D;

/**
 * Extends RvPanel by overriding its hooks for render phases, picking, history, drag and drop and
 * settings changes; the IRvMenuProvider side is getContextualMenuItems, which delegates to the
 * application's contextual menu manager.
 */
public class RvPanelPointOfView extends RvPanel implements ActionListener, IRvMenuProvider {
	/**
	 * Duration of the fade-out that setDisplayedLocator creates when asked to fade;
	 * optimizeRendering also passes it as the third argument of throttleCall.
	 */
	private static final int FADEOUT_TIME_MILLI	= 1000;
	/**
	 * Duration of the fade-in that actuallySwitchLocators starts when a fade-out is still running.
	 */
	private static final int FADEIN_TIME_MILLI	= 200;
	private static final long serialVersionUID = 1L;

	public static final String BOUSSOLE_TEXTURE_KEY = "BOUSSOLE_IM_FILENAME";

	/**
	 * Accepted values of the "CAMEMBERT_MODE" configuration item read by getSectorRepresentation;
	 * 3D is used when the item is absent, and any value other than these two goes through the 2D
	 * branch because it shares the switch's default label.
	 */
	public static final String CAMEMBERT_MODE_2D = "MODE_2D";
	public static final String CAMEMBERT_MODE_3D = "MODE_3D";

	/** Owner handle used to keep the displayed locator(s) alive. */
	IOwner<RvLocator> m_owner = IOwner.garbageLinked(this);
	/**
	 * True while the locator still lists this panel's owner handle; actuallySwitchLocators adds
	 * the handle to a newly shown locator, and the handle is freed from a locator that is left,
	 * from its partner, on clearLocator and on acknowledgeSettingsChange.
	 */
	public boolean stillNeeds(RvLocator loc) {
		return loc.hasOwner(m_owner);
	}
	/**
	 * Fallback order: the last active panel, else the first panel in construction order that is
	 * shown, else the first panel ever constructed, and null only when no panel exists.
	 */
	public static RvPanelPointOfView getLatestActive(){
		if (s_latestActive!=null)
			return s_latestActive;
		for (RvPanelPointOfView aPanel : s_all) {
			if (aPanel.isShown())
				return aPanel;
		}

		return s_all.size()>0 ? s_all.get(0) : null;
	}

	/**
	 * Every panel in construction order, filled by the constructor; getLatestActive scans it and
	 * all() copies it into an array.
	 */
	private final static ArrayList<RvPanelPointOfView> s_all = new ArrayList<RvPanelPointOfView>();
	/** time to let user interact, between change image (then launch optim. routines) */
	private final static long OPTIM_DELAY = 150000000L;
	/**
	 * Set on mouse release, when a locator switch starts, and when a panel is shown while none is
	 * recorded; reset to null when that same panel is hidden or closed.
	 */
	private static RvPanelPointOfView s_latestActive;
	/**
	 * Corner icon created in the constructor; clicking it asks for a SCAN/UHD switch,
	 * componentResized pins it to the top-right corner and setBusy swaps its image.
	 */
	protected RvPanelLoadInfoImage m_loadInfoPaneImage = null;
	/** This list contains the panels that the user has visited. */
	private final List<RvPovHistoryPoint> m_visitedLocatorsHistory = new ArrayList<RvPovHistoryPoint>();
	/** Index in m_visitedLocators of the current locator. */
	private int m_currentHistoryIndex = 0;
	/** The 3D model of a POV associated to this panel. */
	private RvPov m_pov				= null;
	/**
	 * Representation of the displayed station; assigned at the end of actuallySwitchLocators and
	 * dropped by clearLocator, so every user here checks it for null.
	 */
	private PovRepresentation m_povBG	= null;
	/**
	 * Starts true, so allowAppearanceAttribute refuses the "TRANSPARENCY" attribute until
	 * setDisableTransparency(false) is called.
	 */
	private boolean m_bDisableTransparency = true;
	/**
	 * Used by setDisplayedLocator to choose the UHD or standard version when no photo type is
	 * given; readXML sets it from whether the restored locator is UHD.
	 */
	private boolean m_preferHighResoLocator 	= false;
	/**
	 * Overwritten in the constructor by the "STATION SPHERE RADIUS" configuration item when a
	 * configuration manager exists.
	 */
	private double m_sphereRadius 		= 135;

	/**
	 * Empty by default; writeXML leaves out the acquisitionKey element while it is empty.
	 */
	private String m_acquisitionKey 		= "";
	/** Current POV model. */
	private RvLocator m_currentLocator;
	protected boolean m_isfadedOut;
	private int changeNum = 0;

	/**
	 * One method reference created per panel and handed to every throttleCall, so each call
	 * throttles the same Runnable instance.
	 */
	private Runnable m_optimRunnable = this::optimizeRendering_real;

	/**
	 * Re-entrancy guard that is true only while throttleCall runs, so a nested optimizeRendering
	 * call made during it is ignored.
	 */
	private boolean m_optimizing;
	/**
	 * Records the last choice made by reloadGroupStructures; read back through
	 * groupStructureIsDisplayed.
	 */
	private boolean m_gsIsShown;

	/**
	 * Before each frame the representation's uniforms are refreshed; after a frame, when tweening
	 * is on and updateUniformsPOST returns true, this returns true without asking the superclass,
	 * otherwise the superclass decides.
	 */
	@Override
	protected boolean onRenderPhase(RvCanvas3DRenderListener.Phases phase) {
		if (m_povBG != null && phase == RvCanvas3DRenderListener.Phases.PRE_RENDER) {
			m_povBG.updateUniformsPRE();
		}
		if (PovRepresentation.DO_TWEEN && phase == RvCanvas3DRenderListener.Phases.POST_RENDER && m_povBG != null) {
			if (m_povBG.updateUniformsPOST(canvas(), false)) {
				return true;
			}
		}
		return super.onRenderPhase(phase);
	}

	/** go forward or backward in history*/
	@Override
	public void moveInHistory(int moveBy) {
		// Nothing to navigate when the history is empty or null.
		if (RvUtil.isNullOrEmpty(m_visitedLocatorsHistory))
			return;

		// The target index is clamped into the history; with 5 entries and the current index at 3,
		// moveBy -5 gives -2 which becomes 0, and moveBy 10 gives 13 which becomes 4.
		int newIndex = m_currentHistoryIndex + moveBy;

		if (newIndex < 0)
			newIndex = 0;
		if (newIndex >= m_visitedLocatorsHistory.size())
			newIndex = m_visitedLocatorsHistory.size() - 1;

		RvPovHistoryPoint hpoint = null;
		if (m_visitedLocatorsHistory.size() > newIndex)
			hpoint = m_visitedLocatorsHistory.get(newIndex);

		// The move goes through the application state as a smooth SET_POV_PANEL request carrying
		// the stored locator, point in sight and field of view; the current index changes only
		// when that request returns a non-null result.
		if (hpoint != null) {
			RvConfigurationManager mgr = new RvConfigurationManager();
			mgr.setConfigurationItem("COMPONENT", this);
			mgr.setConfigurationItem("LOCATOR", hpoint.getLocator());
			mgr.setConfigurationItem("SMOOTH MODE", true);

			mgr.setConfigurationItem("POINT AT", hpoint.getPointInSight());
			mgr.setConfigurationItem("SET FOV", hpoint.getFov());
			final Object result = m_appState.processChangeInApplication(RvAppState.OperationType.SET_POV_PANEL, mgr);
			if (result != null)
				m_currentHistoryIndex = newIndex;
		}
	}

	@Override
	public String[] getBackHistory() {
		// Lists the entries before the current one, nearest first; with the current index at 3 the
		// result holds the names of entries 2, 1 and 0, and an index of 0 or below gives an empty
		// array.
		synchronized (this) {
			int length = m_currentHistoryIndex;
			if (length <= 0)
				length = 0;
			String[] ret = new String[length];
			for (int i = 0; i < length; i++)
				ret[i] = m_visitedLocatorsHistory.get(length - i - 1).name();
			return ret;
		}
	}

	@Override
	public String[] getForwardHistory() {
		synchronized (this) {
			// Lists the entries after the current one in order; with 5 entries and the current
			// index at 1, length is 5 - 2 = 3 and the names of entries 2, 3 and 4 are returned.
			int length = m_visitedLocatorsHistory.size() - (m_currentHistoryIndex + 1);
			if (length <= 0)
				length = 0;
			String[] ret = new String[length];
			for (int i = 0; i < length; i++)
				ret[i] = m_visitedLocatorsHistory.get(m_currentHistoryIndex + i + 1).name();
			return ret;
		}
	}

	/** Removes from the history every point whose locator is equivalent to (or partner of) the given one. */
	public void cleanHistory(RvLocator loc) {
		boolean bChanged = false;
		// Walks backwards so that removing an entry does not shift the entries still to be
		// checked; the current index is lowered for each removal at or before it, so with index 2
		// and entry 2 removed it becomes 1, and removing the only entry before the current one in
		// a one-entry history takes it to -1.
		for (int i = m_visitedLocatorsHistory.size() - 1; i >= 0; i--) {
			final RvPovHistoryPoint hist = m_visitedLocatorsHistory.get(i);
			if (hist.getLocator().equivalentOrPartner(loc)) {
				if (m_currentHistoryIndex >= i)
					m_currentHistoryIndex--;
				m_visitedLocatorsHistory.remove(i);
				bChanged = true;
			}
		}
		// The history-change event is sent only when at least one entry was removed.
		if (bChanged)
			dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_HISTORY_CHANGE);
	}

	public List<RvPovHistoryPoint> getVisitedLocatorsHistory() {
		// Returns the internal list itself, so changes made through it alter this panel's history
		// directly.
		return m_visitedLocatorsHistory;
	}

	public int getCurrentHistoryIndex() {
		return m_currentHistoryIndex;
	}

	/**
	 * Acts only when the current index equals startingIndex and the new point differs from oldHP;
	 * forward entries after startingIndex are dropped and the new point is appended as current, so
	 * with 5 entries and startingIndex 2, entries 3 and 4 go, the index becomes 3 and the list
	 * grows back to 4.
	 */
	public void updateHistory(final int startingIndex, final RvPovHistoryPoint oldHP, final RvPovHistoryPoint newHP) {
		if (m_currentHistoryIndex == startingIndex) {
			if (!newHP.equalsHP(oldHP)) {
				while (m_visitedLocatorsHistory.size() > startingIndex + 1 && m_visitedLocatorsHistory.size() > 0)
					m_visitedLocatorsHistory.remove(m_visitedLocatorsHistory.size() - 1);

				m_currentHistoryIndex = m_visitedLocatorsHistory.size();
				m_visitedLocatorsHistory.add(newHP);
			}
		}
	}

	@Override
	public void actuallySwitchLocators(final RvPovHistoryPoint newHistoryPoint, final LocImageType imageType, final PovRepresentation theRepresentation, final RvPanelFade optionalFadeOut) {
		final RvLocator locator = newHistoryPoint.getLocator();
		// A fade-out left running by setDisplayedLocator is replaced by a fade-in.
		if (optionalFadeOut != null) {
			//fade-in
			new RvPanelFade(this, RvPanelFade.FadeMode.FADE_IN, FADEIN_TIME_MILLI, true);
			optionalFadeOut.remove();
		}
		final RvLocator previousLocator = m_currentLocator;
		// Ownership of the previous locator and its partner is released only when the locator
		// actually changes, so reloading the same locator keeps its hold.
		if (previousLocator != null && previousLocator != locator) {
			previousLocator.freeFrom(m_owner);
			final RvLocator partner = previousLocator.getPartner();
			if(partner != null)
				partner.freeFrom(m_owner);
		}
		if (locator != null) {
			// The owner handle is added before moving the camera, so stillNeeds already reports
			// true for the new locator during the rest of the switch.
			locator.addOwner(m_owner);
			moveTo(locator, newHistoryPoint.getPointInSight(), newHistoryPoint.getFov());

			canvas().getSceneGraphManager().show(theRepresentation);

			{
				zoomOnPOV(locator.siteStructurePov());
			}
			// The current entry is read before updateHistory so that the comparison uses the entry
			// being left, not the new one.
			RvPovHistoryPoint currentHP = getCurrentHistoryPoint();

			// On rajoute la nouvelle image dans l'historique
			updateHistory(m_currentHistoryIndex, currentHP, newHistoryPoint);
		}
		m_currentLocator = locator;
		m_povBG = theRepresentation;
		// The RvPov is only pointed at the new locator here; the image data has already been
		// loaded through the representation.
		m_pov.changeLocatorWithoutLoadingAnything(locator, acquisitionKey(), isHighResoLocatorPreferred(), imageType);

		this.resynchronizeWithLocator();

		updateKeyPlan();
		loadDemolitionLocImages();
		this.applyLocatorChangeOnDEElements(previousLocator, locator);

		// Marks the branch group ready, which depthBufferZAttached requires before it acts on
		// depth data.
		getStationLoadManager().povBranchGroupReady=true;

		setAllowUserControls(true);
		// Picking of scanned points is allowed only when the new representation has depth data.
		this.setAllowScannedPointPicking(theRepresentation.hasDepthLoaded());

		dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_IMAGE_OK);

		// Locator-change listeners and the after-change action run only when an application state
		// is current.
		RvAppState.ifCurrent(as -> {
			as.fireEventLocatorChangedInPanel(this, previousLocator, locator);
			as.performAfterAction(RvAppState.OperationType.AFTER_CHANGE_LOCATOR_IN_CURRENT_WINDOW, this);
		});

		// Rendering optimization is requested again, then dialogOptim checks memory use.
		optimizeRendering();
		dialogOptim();

	}

	private PovRepresentation refreshBG(RvLocator locatorToLoadAndUse, final boolean withHighReso) {
		// Only creates the representation; setDisplayedLocator starts its loading with useLocator.
		final PovRepresentation bg = locatorToLoadAndUse.createRepresentation(this, withHighReso);
		return bg;
	}

	/**
	 * Locates the given POV on the key plan of the main top view, if possible.
	 * @return TRUE if the POV was located
	 */
	@SuppressWarnings("null")
	public boolean zoomOnPOV(@Nullable RvSiteStructurePov pov){
		// Without an application state there is no top view to locate the station on.
		if (m_appState==null){
			return false;
		}

		RvPanelOrtho panel = m_appState.getMainPanelTopView();

		// Locating is skipped when there is no station node, no positive close-up diameter, or no
		// main top view that is shown.
		if (     pov==null
				|| RvDisplayManagerTopView2D.getDefault().getDiamCloseUp()<=0
				|| panel==null
				|| !panel.isShown())
		{
			//not even possible
			return false;
		}

		return m_appState.locatePovOnKeyPlan(pov,false,false);
	}

	private RvPovHistoryPoint getCurrentHistoryPoint(){
		// On récupère l'image actuelle
		RvPovHistoryPoint currentHP = null;
		// Null when the index is outside the history, for example -1 after cleanHistory or 0 on an
		// empty list.
		if (m_visitedLocatorsHistory.size() > m_currentHistoryIndex && m_currentHistoryIndex >= 0) {
			currentHP = m_visitedLocatorsHistory.get(m_currentHistoryIndex);
		}
		return currentHP;
	}

	/**
	 * Shows a memory-optimization message only when the heap is nearly exhausted, runs the garbage
	 * collector, then removes the message.
	 */
	@Deprecated
	private void dialogOptim() {
		if (m_appState==null)
			return;
		long maxmem = Runtime.getRuntime().maxMemory();
		long totalmem = Runtime.getRuntime().totalMemory();
		long freemem = Runtime.getRuntime().freeMemory();

		// The message is shown only when the total heap exceeds 80% of the maximum and less than
		// 20% of it is free; with a 1000 MB maximum, 900 MB total and 100 MB free, 0.9 > 0.8 and
		// 100 < 180, so it appears.
		if ((totalmem / ((double)maxmem)) <= 0.8 || freemem >= totalmem * 0.2)
			return;

		// Non-modal, undecorated and not closable by the user; it is hidden and disposed in this
		// same method once System.gc returns.
		final JDialog dialog = new JDialog(m_appState.getApplicationFrame(), "Optimisation", false);

		final JLabel lbl = new JLabel("<html>" +
				RvTranslation.getString("RvPanel.msg.GC").replaceAll("\\r\\n", "<br />") + "</html>");
		final JPanel panel = new JPanel(new FlowLayout());
		panel.add(lbl);
		dialog.add(panel);
		lbl.setMaximumSize(new Dimension(400, 1000));
		panel.setMaximumSize(new Dimension(400, 1000));

		dialog.setLocationRelativeTo(m_appState.getApplicationFrame());
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.setUndecorated(true);
		dialog.pack();
		dialog.setVisible(true);

		//appelle garbage collector après affichage d'un message "optimisation mémoire"
		System.gc();
		dialog.setVisible(false);
		dialog.dispose();
	}

	/**
	 * This method must be called after loading a site structure, the parameter is
	 * the new site structure. Note that this is NOT the site structure related to this panel.
	 * It makes sure that all locators of the history still exist in the new site structure.
	 * @param siteStructure
	 * @return <b>true</b> if the history has been successfully reconciliated
	 */
	public boolean reconciliateHistoryWithSiteStructure(RvSiteStructure siteStructure) {
		ArrayList<RvPovHistoryPoint> visitedLocatorsHistory_tmp = new ArrayList<RvPovHistoryPoint>();
		int currentHistoryIndex_tmp = -1;

		// Works on a copy taken under the list's lock, so the lookups below run without holding
		// it.
		synchronized (m_visitedLocatorsHistory) {
			visitedLocatorsHistory_tmp.addAll(m_visitedLocatorsHistory);
			currentHistoryIndex_tmp = m_currentHistoryIndex;
		}

		ArrayList<RvPovHistoryPoint> new_visitedLocatorsHistory = new ArrayList<RvPovHistoryPoint>();
		int new_currentHistoryIndex = currentHistoryIndex_tmp;

		if (siteStructure != null) {
			int index = 0;
			for (RvPovHistoryPoint histoPoint: visitedLocatorsHistory_tmp) {
				final RvLocator oldLocatorInstance = histoPoint.getLocator();
				// Entries are matched through their standard version, falling back to the stored
				// locator when it has none.
				RvLocator stdVersion = histoPoint.getLocator().getStandardVersion();
				if (stdVersion == null)
					stdVersion = oldLocatorInstance;

				final boolean isHighReso = oldLocatorInstance.isUHD();

				// First looks up the stored name as either a standard or a high-resolution
				// locator; failing that, the standard version is looked up by name and, if the old
				// locator was UHD, its high-resolution version is taken, which can be null and
				// then drops the entry.
				RvLocator newStdVersion = stdVersion != null ? siteStructure.getLocator(stdVersion.name()) : null;
				RvLocator newLocatorInstance = siteStructure.getLocatorWhetherStandardOrHighReso( oldLocatorInstance.getName());
				if (newLocatorInstance == null && newStdVersion != null) {
					newLocatorInstance = newStdVersion;
					if (isHighReso)
						newLocatorInstance = newLocatorInstance.getHighResoVersion();
				}

				if (newLocatorInstance != null) {
					// Only the new locator, the stored field of view and the asked image type are
					// carried into the rebuilt entry.
					RvPovHistoryPoint newOne = new RvPovHistoryPoint(this, newLocatorInstance, histoPoint.getFov(), histoPoint.getAskedType());
					new_visitedLocatorsHistory.add(newOne);
				} else {
					// Each dropped entry at or before the old current index lowers the new index,
					// never below 0; with [A, B, C], current index 2 and B gone, the new list is
					// [A, C] with index 1, which no longer matches 2, so the block below clears
					// the history and returns false.
					if (new_currentHistoryIndex > 0 && index <= currentHistoryIndex_tmp)
						new_currentHistoryIndex--;
				}
				index++;
			} // end for each RvPovHistoryPoint
		} //ELSE 	siteStructure == null
		else
			new_currentHistoryIndex = 0;

		// The history is always cleared first. It is refilled only if some entries survived and
		// the computed index equals the current one, that is, nothing before the current entry was
		// dropped. On any other outcome, including a null site structure, the history stays empty
		// and false is returned, with m_currentHistoryIndex reset to 0.
		synchronized (m_visitedLocatorsHistory) {
			m_visitedLocatorsHistory.clear();
			if (!new_visitedLocatorsHistory.isEmpty()
					&& m_currentHistoryIndex == new_currentHistoryIndex
					&& new_currentHistoryIndex < new_visitedLocatorsHistory.size()) {
				m_visitedLocatorsHistory.addAll(new_visitedLocatorsHistory);
				return true;
			}
			m_currentHistoryIndex = 0;
			return false;
		}
	}

	/**
	 * False only while user controls are enabled and the panel is not in high resolution; during a
	 * switch, when controls are disabled, or in UHD, image type changes are blocked.
	 */
	public boolean blockImageTypeChanges() {
		if (getAllowUserControls() && !isHighReso())
			return false;
		return true;
	}

	@Override
	@Reflect
	public String type() {
		return RvSiteStructureNode.TypeNodeSS.POV.name();
	}

	/**
	 * Distance information needs the superclass's consent, a locator, a panoramic resource pack
	 * and a depth buffer available right now; a locator without a pano pack logs an error.
	 */
	@Override
	public boolean drawMouseDistanceInfo() {
		if (!super.drawMouseDistanceInfo())
			return false;
		if (locator() == null)
			return false;
		final RvPanoResourcePack packPano = locator().getPackPano();
		if (packPano == null) {
			Rvlog.logger.error("Only supports pano!");
			return false;
		}
		return packPano.getBestDepthBufferNow(true) != null;
	}

	/**
	 * Get the state of the disableTransparency mode
	 * @return
	 */
	public boolean disableTransparency() {
		return m_bDisableTransparency;
	}

	/**
	 * Set the mode of the disableTransparency mode
	 * @param val
	 */
	public void setDisableTransparency(final boolean val) {
		m_bDisableTransparency = val;
		// Appearances are rebuilt so that allowAppearanceAttribute is asked again with the new
		// flag.
		canvas().recalculateAllAppearances();
		optimizeRendering();
	}

	//-------------------------------	"LIVE EPC " - BYPASSING PICKING ON PANOS
	public boolean isWithLiveEPC() {
		// Without a representation the class default is reported.
		if (m_povBG!=null)
			return m_povBG.isWithLiveEPC();
		else
			return PovRepresentation.DEFAULT_LIVE_EPC;
	}
	/**
	 * The pick manager's ignoreEPC flag is set to the inverse of the value in every case, while
	 * the representation is updated only when one exists.
	 */
	public void setWithLiveEPC(final boolean value) {
		if (m_povBG!=null){
			m_povBG.setWithLiveEPC(value);
		}

		getStateManager().pickManager.ignoreEPC	=!value;
	}

	public ShaderAttributeValue getUniform(String name) {return null;}

	public boolean isHighResoLocatorPreferred() {
		return m_preferHighResoLocator;
	}
	public void setHighResoLocatorPreferred(final boolean val) {
		m_preferHighResoLocator = val;
	}

	public double getSphereRadius() {return m_sphereRadius;}



	/**
	 * Set if the panel is faded out.
	 * @param val boolean
	 */
	public void setIsFadedOut(final boolean val) {m_isfadedOut = val;}

	/**
	 * Return the state of the faded out mode.
	 * @return boolean
	 */
	public boolean isFadedOut() {return m_isfadedOut;}

	/**
	 * @return the acquisition key of this panel
	 */
	@Override
	public String acquisitionKey(){
		return m_acquisitionKey;
	}

	@Override
	public void setImageType(final LocImageType photoType, final boolean bForce, final boolean bLight){
		// A null type is refused with a logged error and nothing changes.
		if (photoType == null){
			Rvlog.logger.error("Cannot set panel's image type to null!");
			return;
		}
		// Returns early unless forced or the type differs from the current one; a current type of
		// null counts as different.
		if (!bForce && !(this.imageType() == null || !this.imageType().equals(photoType))) {
			return;
		}

		m_imageType = photoType;

		// Light mode only records the type without reloading.
		if(bLight) return;

		// In high resolution a gray-mode type is recorded but not reloaded.
		if (isHighReso()) {
			if (photoType.getMode() == RvLocator.ImageMode.GRAY)
				return;
		}

		// The representation's live EPC state is saved in the station load manager before the
		// reload replaces it.
		synchronized (this) {
			if (m_povBG != null)
			m_stationLoadMgr.wasLiveEPC = m_povBG.isWithLiveEPC();
		}
		// refresh locator with image type set
		boolean bFade = m_currentLocator==null || !m_currentLocator.isImageReady(photoType, false);
		// Reloads the current locator with the new type, forcing the reload even if history would
		// consider it unchanged; the fade is used only when there is no locator or the image for
		// this type is not ready yet.
		this.setDisplayedLocator(m_currentLocator, null, null, bFade, canvas().fieldOfView(), photoType, null, true);
	}

	private void loadDemolitionLocImages(){
		// Shader patches are hidden first in every case; the demolition preview below runs only
		// with auto preview on.
		locator().getPackPano().showShaderPatches(false);

		final RvDemoManager hDemoMan = RvDemoManager.getInstance();
		if( !hDemoMan.isAutoPreview() )
			return;

		// A locator without a project, or a project without a main acquisition campaign, logs an
		// error and stops.
		final RvProject proj = RvProjectManager.getRelatedProject(m_currentLocator, RvProject.class);
		if( proj==null ){
			Rvlog.logger.error( "Locator has no project! Cannot check for demolition." );
			return;
		}

		final RvAcquisitionCampaign campMain = proj.getMainAcquisitionCampaign();
		if( campMain==null ){
			Rvlog.logger.error( "Locator's project has no main campaign! Cannot check for demolition." );
			return;
		}

		// Light mode is used only when both a current application state and the main campaign
		// report ready; with no application state it is false.
		final boolean bLight = RvAppState.ifCurrent(as -> as.isReady(), false) && campMain.isReady();
		hDemoMan.onUpdatePanel( this, bLight );
	}

	public void applyChangeInGammaCorrection(double gammaCorrection){
		if (!RvAppState.SETTING_WITH_GAMMA_CORRECTION) return;
		Rvlog.logger.warn("gamma correction is disabled for now ! (sorry)");
	}

	/**
	 * Creates a point of view panel displaying the given locator.
	 *
	 * @param aLocator RvLocator
	 * @param appState RvAppState
	 * @param bTakeHighResoVersionIfExists boolean
	 * @param bWithKeyPlan boolean
	 */
	public RvPanelPointOfView(RvLocator aLocator, RvAppState appState, boolean bTakeHighResoVersionIfExists, boolean bWithKeyPlan) {
		// The load-info image is created and added to the panel before the canvas, which is added
		// later in the centre of a BorderLayout.
		super(appState, bWithKeyPlan, true, RvAppState.FrameType.POV);
		m_loadInfoPaneImage = new RvPanelLoadInfoImage(null);
		this.add(m_loadInfoPaneImage);

		canvas().setAutoManageDisplayedItems(false);
		canvas().getNavigationHelper().setShowGrid(true);

		// Display criteria start at the default and are replaced by the "ITEM DISPLAY DETAILED
		// CRITERIA" configuration item when a configuration manager exists.
		displayDetailedCriteria = DisplayCriteria.DEFAULT;
		if( appState!=null ){
			final RvConfigurationManager paramMgr = appState.configurationManager();
			if( paramMgr!=null ){
				displayDetailedCriteria = getDisplayCriteria( (String)paramMgr.getConfigurationItem("ITEM DISPLAY DETAILED CRITERIA") );

				m_sphereRadius 			= (Double)paramMgr.getConfigurationItem("STATION SPHERE RADIUS");
				// A stored value of 0.0 selects high-resolution black and white, any other value
				// high-resolution colour, and the result still goes through
				// getOverridingImageType.
				if( paramMgr.containsConfigurationItem("DEFAULT IMAGE TYPE MODE IS COLOR") ) {
					final double imageIsColor = (Double)paramMgr.getConfigurationItem("DEFAULT IMAGE TYPE MODE IS COLOR");
					this.m_imageType = getOverridingImageType( (imageIsColor==0.0) ? LocImageType.HIGH_RES_BW : LocImageType.HIGH_RES_COLOR );
				}
			} //! settings (paramMgr)
		} //! appState!=null



		// The camera position is locked and, together with the stationary manipulation set at the
		// end, the view only turns around the station.
		canvas().setLockPosition(true);
		this.setShowCursor3D(false);
		canvas().setAllowPickedStructurePicking(true);
		this.setAdjustCursorOnMouseMove(true);
		this.setAllowItemSelection(true);
		this.setAllowItemEdition(true);

		// The mouse wheel changes the camera field of view rather than moving the camera.
		this.setMouseWheelMoveMode(RvPanel.MouseWheelMove.CHANGE_CAMERA_FIELD_OF_VIEW);
		canvas().setWithDirectionalLights(false);
		canvas().setPointLightIsOn(true);

		canvas().setBackgroundColor(RvDisplay3DManager.COLOR_BLACK_2D);
		final BorderLayout borderLayout = new BorderLayout();
		this.setLayout(borderLayout);
		this.add("Center", canvas());

		// The RvPov is created with the current image type and the acquisition key, which is still
		// empty at this point.
		m_pov 			= new RvPov(aLocator, this.m_imageType, this.m_acquisitionKey, bTakeHighResoVersionIfExists);
		canvas().setPointOfView_DUM(m_pov);
		canvas().setLookAt(m_pov.transformationMatrix(), aLocator!=null ? aLocator.getRelatedProject() : null, false);
		this.setHighlightedPovItem(null);
		// The point light is placed at the station position when a locator was given.
		if (this.locator() != null)	{
			Points.Point3d lightPos = new Points.Point3d(this.locator().position());
			canvas().setPointLightPosition(lightPos, this.locator().getRelatedProject());

		}

		// A failure while setting up the icon and its listener is logged and construction
		// continues.
		try {
			final RvPanelPointOfView thispanel = this;
			this.m_loadInfoPaneImage.setImage(Rv_Resourceloader.getResource("icons/panel/loading.gif"));
			this.m_loadInfoPaneImage.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent e) {
					RvPanelPointOfView.this.setChildPanelFocused(true);
					RvPanelPointOfView.this.canvas().setCursor(new Cursor(Cursor.HAND_CURSOR));
				}

				@Override
				public void mouseExited(MouseEvent e) {
					RvPanelPointOfView.this.setChildPanelFocused(false);
					RvPanelPointOfView.this.canvas().setCursor(RvPanelPointOfView.this.m_cursorMgr.getRvCursorById("CROSS").cursor());
				}

				@Override
				public void mouseClicked(MouseEvent e) {
					// Clicking the icon asks for a SCAN/UHD switch when the UHD feature is
					// available and user controls are enabled; otherwise the feature's error
					// message is shown in red in the information label, when one exists.
					if (Feature.UHDMode.isAvailable()) {
						if (RvPanelPointOfView.this.getAllowUserControls())
							thispanel.switchLocatorSCANUHDMode(null);
					}
					else {
						final String msg = Feature.UHDMode.errorMessage();

						if (appState != null && appState.InformationStateLabel() != null) {
							appState.InformationStateLabel().setWarningText(msg, 5, null, Color.RED, null, null);
						}
					} //!
				}
			});
		}
		catch(Exception e) {
			Rvlog.logger.error("RvPanelPointOfView (constructor) : ");
			Rvlog.logger.error(Rvlog.toString(e));
		}
		this.setShowPointsOfView(StationType.SCAN, RvAppState.SETTING_SHOW_SCAN,  false);
		this.setShowPointsOfView(StationType.UHD, RvAppState.SETTING_SHOW_UHD, false);
		// Combined SCAN/UHD stations are shown when either scan or UHD stations are shown.
		this.setShowPointsOfView(StationType.SCANUHD, RvAppState.SETTING_SHOW_SCAN || RvAppState.SETTING_SHOW_UHD, false);

		canvas().addRootToUniverse(false);
		canvas().setPickCanvas();
		// The key plan is set to the station's parent site level and centred on the station only
		// when the RvPov has a locator, an application state exists and the station has a site
		// structure node.
		if( keyplan()!=null ){
			RvLocator locator = canvas().getPointOfView().usedLocator();
			if (locator != null) {
				if (appState != null) {
					final RvSiteStructurePov povnode = locator.siteStructurePov();
					if (povnode!=null) {
						keyplan().setBounds(keyplanAnchor.x, keyplanAnchor.y, keyplanDefaultSize, keyplanDefaultSize);
						keyplan().setSiteLevel_DUM(povnode.getParent());
						keyplan().setCenterPositionAndFit(locator.position(), locator.getRelatedProject(), 3.f, 5.f);
						keyplan().applySiteLevel(povnode.getParent());
					}
				} //! appState
			}
			// The key plan is visible only when both panel dimensions reach
			// keyplanVisibilityThreshold.
			if (this.getWidth()>=keyplanVisibilityThreshold && this.getHeight()>=keyplanVisibilityThreshold)
				keyplan().setVisible(true);
			else
				keyplan().setVisible(false);
		}
		// Registering the panel makes it visible to getLatestActive and all().
		s_all.add(this);

		// onRenderPhase is hooked to the canvas so representation uniforms are refreshed around
		// each frame.
		canvas().addRenderListener(this::onRenderPhase);
		this.setMovementType(CameraManipulator.ManipTypes.STATIONNARY);
		initializeNavigationToolbar();

	}	// __________________  RvPanelPointOfView(appState) __________________

	public void resynchronizeWithLocator() {
		// No-op while no representation is loaded.
		if(m_povBG==null)
			return;
		m_povBG.resynchronizeWithLocator();
	}

	/**
	 * Tells whether this panel's representation should be displayed in the given panel.
	 */
	@Override
	public boolean shouldBeDisplayedIn(RvPanel inThisPanel) {
		// Null target panels never show this panel's representation.
		if(inThisPanel == null)
			return false;

		// Another POV panel shows it, never this one; a top view shows it only when its hooked
		// node contains the current locator at its level; every other frame type gets false.
		switch(inThisPanel.frameType()) {
		case POV:
			return inThisPanel!=this;
		case TOP_VIEW:
			final RvLocator loc = locator();
			if(loc == null)
				return false;
			return inThisPanel.getHookedNode()!=null ? inThisPanel.getHookedNode().containsLocatorAtThisLevel(loc) : false;
		case VIEW3D:
			return false; // by default
		default:
			return false;
		}
	}
	@Override
	public BranchGroup getRepresentation(RvPanel p, BranchGroup prevBG)	{
		// Top views get the field-of-view sector, POV and 3D panels get the laser cursor, and any
		// other panel gets null.
		if(p instanceof RvPanelOrtho) {
			return getSectorRepresentation((RvPanelOrtho)p, prevBG);
		}
		if(p instanceof RvPanelPointOfView || p instanceof RvPanel3D) {
			return getLaserRepresentation(prevBG);
		}
		return null;
	}
	public BranchGroup getLaserRepresentation(BranchGroup prevBG) {
		RvCursor3D c = m_appState.cursor3D();
		// The cursor is built only with a locator that is not UHD, the mouse over the panel,
		// picking possible now, and distance or 3D cursor display enabled.
		if (m_currentLocator == null || !m_bHasMouse || !canPickRightNow() || m_currentLocator.isUHD() || !(m_appState.getDistanceEnabled() || m_appState.isShownCursor3DOnStationWindows()))
			return null;
		final Points.Point3d aPointInCommonSystem = m_stateManager.pickManager.pickedPointInCommonSystem;
		final boolean bFoundPoint	= m_stateManager.pickManager.foundPoint;
		// The last picked point of the pick manager is used; when no point was found nothing is
		// drawn.
		if (bFoundPoint) {
			BranchGroup cBG = c.getBG(customColor(), canvas().getCameraCoordinates(null), aPointInCommonSystem);
			cBG.setCapability(BranchGroup.ALLOW_DETACH);
			return cBG;
		}

		return null;
	}
	/**
	 * Builds the field-of-view sector of this panel, displayed in a top view.
	 * @return the sector's branch group, or null if nothing should be shown
	 */
	public BranchGroup getSectorRepresentation(final RvPanelOrtho panelOrtho, BranchGroup prevBG) {
		// Nothing is drawn for a hidden panel, a panel without a locator, or one that is busy
		// loading.
		if(!isVisible() || locator() == null || isBusy())
			return null;

		final RvDisplayManagerTopView2D displayMgr = panelOrtho.getDisplayManager();
		if(displayMgr == null)
			return null;
		// The sector is drawn only when the top view displays locator positions or locator names.
		if(!displayMgr.displayLocatorPosition() && !displayMgr.displayLocatorText())
			return null;

		RvLocator loc = locator();

		// The standard version is used so that the sector is attached to the standard station's
		// site structure node.
		if(loc.getStandardVersion() != null)
			loc = loc.getStandardVersion();

		RvSiteStructurePov siteStructurePov = loc.siteStructurePov();
		if(!this.shouldBeDisplayedIn(panelOrtho))
			return null;

		// Sector length comes from "STATION ITEM CONIC LENGTH", default 25, unless the display
		// manager sets a length other than -1.
		double length = m_appState.configurationManager().getDouble("STATION ITEM CONIC LENGTH", 25.);
		if(displayMgr.getFoVConicLength() != -1)
			length = displayMgr.getFoVConicLength();

		if(siteStructurePov == null) {
			if(loc.getStandardVersion()!=null)
				siteStructurePov = loc.getStandardVersion().siteStructurePov();
		}

		if(siteStructurePov == null)
			return null;

		final RvPovItem pi = siteStructurePov.pointOfViewItem();
		// Selection wins over hover, so a selected and hovered station is drawn as selected.
		RvAppState.ElementStatus status = RvAppState.ElementStatus.UNSELECTED;
		if(pi.isSelected())
			status = RvAppState.ElementStatus.SELECTED;
		else
			if(pi.isHovered())
				status = RvAppState.ElementStatus.HOVERED;
		final Vectors.Vector3f axisXf = RvUtilGeom.axisXf();
		int w = canvas().getWidth();
		int h = canvas().getHeight();
		// An unsized canvas is skipped, which also keeps the aspect ratio below from dividing by
		// zero.
		if(w==0||h==0) return null;

		BranchGroup newBG = new BranchGroup();
		{
			newBG.setCapability(BranchGroup.ALLOW_DETACH);
		}

		final Vectors.Vector3d direction = new Vectors.Vector3d(), up = new Vectors.Vector3d();
		final Points.Point3d eye = new Points.Point3d();
		canvas().getLookAtParameters(direction, eye, up, null);
		double fov = canvas().fieldOfView();

		// Sector half-sizes come from the field of view and aspect ratio; with fov 1.0, length 25
		// and an 800x600 canvas, half_w_3d = 25 * sin(0.5) ≈ 11.99 and half_h_3d ≈ 11.99 / 1.333 ≈
		// 8.99.
		double aspectRatio = ((double)w)/h;

		double half_w_3d = length * Math.sin((float)( 0.5 * fov ));
		double half_h_3d = half_w_3d/aspectRatio;

		// The frame's X axis is the cross product of up and view direction, and its origin is the
		// eye shifted by 100 along Y.
		final Vectors.Vector3d axisX = RvUtilGeom.produitVectoriel(up, direction);

		final RvCartesianSystem cart = new RvCartesianSystem();
		cart.setOrigin(new Points.Point3d(eye.x, eye.y + 100, eye.z));
		cart.setAxis(axisX, up, false, false);

		final Matrices.Mat4d mtx = cart.getTransformInnerToParent();

		final TransformGroup tg = new TransformGroup();
		final Transform3D tf = new Transform3D(mtx);
		tg.setTransform(tf);
		// The transform group carries the panel and the pickable branch group carries the station
		// item as user data.
		tg.setUserData(this);
		newBG.setPickable(true);
		newBG.setUserData(pi);
		newBG.addChild(tg);

		final Color customColor = customColor();
		// The same status and custom colour give a filled surface appearance for faces and a plain
		// one for outlines.
		final Appearance app1 = RvCanvas3D.getAppearanceInstance(status, "LIGHT_SURFACE", "", null, customColor, panelOrtho.canvas(), true);
		final Appearance appContour = RvCanvas3D.getAppearanceInstance(status, "", "", null, customColor, panelOrtho.canvas(), false);

		final String camembertMode = m_appState.configurationManager().getString("CAMEMBERT_MODE", CAMEMBERT_MODE_3D);

		// The default label shares the 2D branch, so any unrecognised mode draws the flat sector.
		switch (camembertMode) {
		default:
		case CAMEMBERT_MODE_2D: {
			// Flat mode draws one arc around the Z axis: u normalises to (0, 0, 1) and n is the
			// cross product of the X axis with u.
			Vectors.Vector3d u = new Vectors.Vector3d(0, 0, length);
			u.normalize();
			Vectors.Vector3d n = RvUtilGeom.produitVectoriel(axisXf, u);

			final Points.Point3f[] arcDeCercle = RvUtilModel3D.getArcCircle(new Points.Point3f(), true, new Vectors.Vector3f(u), new Vectors.Vector3f(n), (float)(0.5 * fov), (float)length, 180);
			// A null arc means no sector is drawn at all.
			if (arcDeCercle==null) return null;

			final Shape3D shp;
			{
				shp = new Shape3D();
				// The arc is turned into one polygon strip, triangulated, given normals and
				// stripified before it is added to the shape.
				GeometryInfo gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
				gi.setCoordinates(arcDeCercle);

				int[] stripCountArray = new int[1];
				stripCountArray[0] = arcDeCercle.length;
				gi.setStripCounts(stripCountArray);

				Triangulator tr = new Triangulator();
				tr.triangulate(gi);

				NormalGenerator ng = new NormalGenerator();
				ng.generateNormals(gi);

				Stripifier st = new Stripifier();
				st.stripify(gi);

				shp.addGeometry(gi.getGeometryArray());

				shp.setAppearance(app1);
			}
			// The outline polyline is closed and uses the same custom colour as the fill.
			final Shape3D shpContour_top = new Shape3D(RvUtilModel3D.getPolyline(arcDeCercle, true, new Col3f(customColor), 0));
			shpContour_top.setAppearance(appContour);
			tg.addChild(shp);
			tg.addChild(shpContour_top);
			break;
		}

		case CAMEMBERT_MODE_3D:
			// TOP
	 		Vectors.Vector3d u_top = new Vectors.Vector3d(0, half_h_3d, length);
			u_top.normalize();
			final Vectors.Vector3d n_top = RvUtilGeom.produitVectoriel(axisXf, u_top);

	 		// BOTTOM
			final Vectors.Vector3d u_bot = new Vectors.Vector3d(0, -half_h_3d, length);
			u_bot.normalize();
			final Vectors.Vector3d n_bot = RvUtilGeom.produitVectoriel(axisXf, u_bot);

			/* Faces 3D
			 * TOP */ final Points.Point3f[] arcDeCercle_top = RvUtilModel3D.getArcCircle(new Points.Point3f(), true, new Vectors.Vector3f(u_top), new Vectors.Vector3f(n_top), (float)(0.5 * fov), (float)length, 180);
			 /* BOTTOM */ final  Points.Point3f[] arcDeCercle_bot = RvUtilModel3D.getArcCircle(new Points.Point3f(), true, new Vectors.Vector3f(u_bot), new Vectors.Vector3f(n_bot), (float)(0.5 * fov), (float)length, 180);

			// If either arc fails, no sector is drawn at all.
			if (arcDeCercle_bot==null || arcDeCercle_top==null) return null;

			/* TOP */
			{
				final Shape3D shp_top;
				{
					shp_top = new Shape3D();
					GeometryInfo gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
					gi.setCoordinates(arcDeCercle_top);

					int[] stripCountArray = new int[1];
					stripCountArray[0] = arcDeCercle_top.length;
					gi.setStripCounts(stripCountArray);

					Triangulator tr = new Triangulator();
					tr.triangulate(gi);

					NormalGenerator ng = new NormalGenerator();
					ng.generateNormals(gi);

					Stripifier st = new Stripifier();
					st.stripify(gi);

					shp_top.addGeometry(gi.getGeometryArray());

					shp_top.setAppearance(app1);
				}
				final Shape3D shpContour_top = new Shape3D(RvUtilModel3D.getPolyline(arcDeCercle_top, true, new Col3f(customColor), 0));
				shpContour_top.setAppearance(appContour);
				tg.addChild(shp_top);
				tg.addChild(shpContour_top);
			}
			/* BOTTOM */
			{
				final Shape3D shp_bot;
				{
					shp_bot = new Shape3D();
					GeometryInfo gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
					gi.setCoordinates(arcDeCercle_bot);

					int[] stripCountArray = new int[1];
					stripCountArray[0] = arcDeCercle_bot.length;
					gi.setStripCounts(stripCountArray);

					Triangulator tr = new Triangulator();
					tr.triangulate(gi);

					NormalGenerator ng = new NormalGenerator();
					ng.generateNormals(gi);

					Stripifier st = new Stripifier();
					st.stripify(gi);

					shp_bot.addGeometry(gi.getGeometryArray());

					shp_bot.setAppearance(app1);
				}
				final Shape3D shpContour_bot = new Shape3D(RvUtilModel3D.getPolyline(arcDeCercle_bot, true, new Col3f(customColor), 0));
				shpContour_bot.setAppearance(appContour);
				tg.addChild(shp_bot);
				tg.addChild(shpContour_bot);
			}
			/* RIGHT */
			{
				final Shape3D shp_right;
				final Points.Point3f[] side_right = new Points.Point3f[3];
				{
					shp_right = new Shape3D();
					GeometryInfo gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
					// The right side is a single triangle made of the top arc's last point, the
					// bottom arc's first point and the top arc's first point, added without
					// triangulation or normals.
					side_right[0] = arcDeCercle_top[arcDeCercle_top.length - 1];
					side_right[1] = arcDeCercle_bot[0];
					side_right[2] = arcDeCercle_top[0];
					gi.setCoordinates(side_right);

					int[] stripCountArray = new int[1];
					stripCountArray[0] = side_right.length;
					gi.setStripCounts(stripCountArray);

					shp_right.addGeometry(gi.getGeometryArray());

					shp_right.setAppearance(app1);
				}
				final Shape3D shpContour_right = new Shape3D(RvUtilModel3D.getPolyline(side_right, true, new Col3f(customColor), 0));
				shpContour_right.setAppearance(appContour);
				tg.addChild(shp_right);
				tg.addChild(shpContour_right);
			}
			/* LEFT */
			{
				final Shape3D shp_left;
				final Points.Point3f[] side_left = new Points.Point3f[3];
				{
					shp_left = new Shape3D();
					GeometryInfo gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
					// The left side triangle uses the last two points of the top arc and the
					// second-to-last point of the bottom arc.
					side_left[0] = arcDeCercle_top[arcDeCercle_top.length - 1];
					side_left[1] = arcDeCercle_top[arcDeCercle_top.length - 2];
					side_left[2] = arcDeCercle_bot[arcDeCercle_bot.length - 2];
					gi.setCoordinates(side_left);

					int[] stripCountArray = new int[1];
					stripCountArray[0] = side_left.length;
					gi.setStripCounts(stripCountArray);

					shp_left.addGeometry(gi.getGeometryArray());

					shp_left.setAppearance(app1);
				}
				final Shape3D shpContour_left = new Shape3D(RvUtilModel3D.getPolyline(side_left, true, new Col3f(customColor), 0));
				shpContour_left.setAppearance(appContour);
				tg.addChild(shp_left);
				tg.addChild(shpContour_left);
			}
			break;
		}

		// The picked point cursor is added to the sector under the same conditions as the laser
		// cursor, except for the distance or cursor display setting.
		if(m_bHasMouse && canPickRightNow() && !m_currentLocator.isUHD()) {
			RvCursor3D c = m_appState.cursor3D();
			final Points.Point3d aPointInCommonSystem = m_stateManager.pickManager.pickedPointInCommonSystem;
			final boolean bFoundPoint	= m_stateManager.pickManager.foundPoint;
			if (bFoundPoint) {
				BranchGroup cBG = c.getBG(customColor, canvas().getCameraCoordinates(null), aPointInCommonSystem);
				newBG.addChild(cBG);
			}
		}
		return newBG;
	}

	@Override
	public boolean getMipMappingMode() {
		final RvLocator locator = locator();
		// Mip-mapping follows the UHD setting for a UHD locator and the general setting otherwise,
		// including when there is no locator.
		return isMipMappingEnabled(locator);
	}

	private boolean isMipMappingEnabled(RvLocator locator) {
		if (locator != null && locator.isUHD())
			return RvGraphicalSettings.SETTING_MIPMAPPING_UHD;
		return RvGraphicalSettings.SETTING_MIPMAPPING;
	}

	/** Updates the loading/mode icon shown in the panel's corner. */
	@Override
	public void setBusy(boolean bBusy) {
		// Without the icon component there is nothing to update.
		if (m_loadInfoPaneImage == null)
			return;
		URL imageUrl;
		// Loading shows the spinner; once idle the icon shows whether the station is high
		// resolution or a scan.
		if (bBusy)
			imageUrl = Rv_Resourceloader.getResource("icons/panel/loading.gif");
		else if (isHighReso())
			imageUrl = Rv_Resourceloader.getResource("icons/panel/UHD.png");
		else
			imageUrl = Rv_Resourceloader.getResource("icons/panel/scan.png");
		// The image is set again only when the URL object differs from the one the icon holds.
		if (m_loadInfoPaneImage.getImageURL() != imageUrl)
			m_loadInfoPaneImage.setImage(imageUrl);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		switch (e.getActionCommand()) {
		case "xxxxxx":
			break;
		default:
			break;
		}
	}

	@Override
	public void processClosureOperations() {
		// A closing panel stops being the latest active one before the superclass closes it.
		if (s_latestActive==this)
			s_latestActive = null;
		super.processClosureOperations();
	}

	/**
	 * Reads the panel state from XML.
	 */
	@SuppressWarnings("null")
	public void readXML(final Element xml_elem, RvTask task) {
		// Nothing is read without an element or an application state.
		if (xml_elem == null || m_appState==null) return;

		int index		= RvXmlHelper.getIntValue(xml_elem, "index");
		String locatorPath = RvXmlHelper.getTextValue(xml_elem, "locator");
		String status = RvXmlHelper.getTextValue(xml_elem, "status");
		this.setCustomId(index);
		double fov = Double.parseDouble(RvXmlHelper.getTextValue(xml_elem, "fov"));

		String dirTxt = RvXmlHelper.getTextValue(xml_elem, "direction");
		String[] tmpSplit = dirTxt.split(" ");
		// stored as "-x z y", see writeXML
		double dirx = -Double.parseDouble(tmpSplit[0].trim());
		double diry = Double.parseDouble(tmpSplit[2].trim());
		double dirz = Double.parseDouble(tmpSplit[1].trim());
		final String acquisitionKey	= RvXmlHelper.getTextValue(xml_elem, "acquisitionKey");
		canvas().setFieldOfView(fov);

		// Uniforms are refreshed after the field of view changes, as on resize.
		if (m_povBG != null) {
			m_povBG.updateUniformsPOST(canvas(), true);
		} // !=null

		// Only an "opened" panel restores its station; any other status hides the panel.
		if (status.equals("opened")) {
			setShown(true);
			if (locatorPath != null && !locatorPath.trim().equals("")) {
 				// The acquisition key is applied once with false before the locator lookup and
 				// again with true after the station is set.
 				if(acquisitionKey != null)
					setAcquisitionKey(acquisitionKey, false);
				RvLocator locator = RvProjectManager.getCurrent().getLocatorWhetherStandardOrHighReso(locatorPath);

				// Conservation du paramètre standard/haute résolution, par défaut standard
				m_preferHighResoLocator = false;
				if (locator != null) {
					if(locator.isUHD()) m_preferHighResoLocator = true;
				} // locator !=null

				Points.Point3d aPointInSight = null;
				if (locator != null) {
					// The camera is first placed on the locator's image-to-data matrix to get the
					// eye, then turned towards eye plus the stored direction.
					canvas().setLookAt(locator.matImageToData(), locator.getRelatedProject(), false);
					final Points.Point3d eye = canvas().getCameraCoordinates(null);
					aPointInSight = new Points.Point3d(eye.x + dirx, eye.y + diry, eye.z + dirz);
					canvas().setLookAt(eye, null, aPointInSight, null, true, false);
				} //! locator != null

				// Restores the station without fading and with a forced reload; a null locator
				// clears the panel instead.
				setDisplayedLocator(locator, aPointInSight, null, false, fov, null, null, true);
			}
			if(acquisitionKey != null) setAcquisitionKey(acquisitionKey, true);
		}
		else
			setShown(false);
	}

	public void writeXML(final Document doc, final Element xml_parentElem) {
		final Element xml_povview = doc.createElement("povview");
		xml_parentElem.appendChild(xml_povview);

		final RvPov pov1 = canvas().getPointOfView();

		RvLocator locator = pov1.usedLocator();
		Element xml_povviewindex = doc.createElement("index");
		xml_povviewindex.appendChild(doc.createTextNode(String.valueOf(m_id)));
		xml_povview.appendChild(xml_povviewindex);
		// The acquisitionKey element is written only for a non-empty key.
		if(acquisitionKey() != null && !acquisitionKey().equals("")) {
			Element xml_acquisitionkey = doc.createElement("acquisitionKey");
			xml_acquisitionkey.appendChild(doc.createTextNode(String.valueOf(acquisitionKey())));
			xml_povview.appendChild(xml_acquisitionkey);
		}
		// A panel without a locator writes an empty path, which readXML treats as no station.
		String locatorPath =  locator != null ? RvProjectManager.getCurrent().getDefiningPath(locator) : "";
		Element xml_povviewlocator = doc.createElement("locator");
		xml_povviewlocator.appendChild(doc.createTextNode(locatorPath));
		xml_povview.appendChild(xml_povviewlocator);
		String openStatus = isShown() ? "opened" : "closed";
		Element xml_povviewStatus = doc.createElement("status");
		xml_povviewStatus.appendChild(doc.createTextNode(openStatus));
		xml_povview.appendChild(xml_povviewStatus);
		int nbDecimals = 3;
		// The field of view is rounded to three decimals, so 1.23456 becomes round(1234.56) / 1000
		// = 1.235.
		float fov = (float)(Math.round(canvas().fieldOfView() * Math.pow(10, nbDecimals)) / Math.pow(10, nbDecimals));
		Element xml_povviewFOV = doc.createElement("fov");
		xml_povviewFOV.appendChild(doc.createTextNode(Float.toString(fov)));
		xml_povview.appendChild(xml_povviewFOV);

		Vectors.Vector3d direction  = new Vectors.Vector3d();
		Vectors.Vector3d up = new Vectors.Vector3d();
		Points.Point3d eye = new Points.Point3d();
		canvas().getLookAtParameters(direction, eye, up, null);

		// Each direction component is rounded to three decimals, then written as "-x z y", the
		// order readXML reverses.
		float x 	= Math.round(direction.x * 1e3 ) / 1e3f;
		float y 	= Math.round(direction.y * 1e3 ) / 1e3f;
		float z 	= Math.round(direction.z * 1e3 ) / 1e3f;
		String directionString = MessageFormat.format("{0} {1} {2}", String.valueOf(-x), String.valueOf(z), String.valueOf(y));
		Element xml_povviewdirection = doc.createElement("direction");
		xml_povviewdirection.appendChild(doc.createTextNode(directionString));
		xml_povview.appendChild(xml_povviewdirection);

	}
	@Override
	public boolean allowAppearanceAttribute(String attribName) {
		// Only the "TRANSPARENCY" attribute depends on the panel flag; every other attribute is
		// allowed.
		boolean bAllow	= true;
		switch (attribName) {
		case "TRANSPARENCY":
			bAllow	= !m_bDisableTransparency;
			break;
		}
		return bAllow;
	}

	@Override
	protected boolean moveToHighlightedLocator(boolean allowUserToChoosePanel) {
		final boolean bSmoothMode = true;
		// Without an application state the highlighted station is shown directly, with fading,
		// keeping the current field of view and image type.
		if(m_appState == null) {
			final RvPovItem highlightedPovItem = m_stateManager != null ? m_stateManager.highlightedPovItem : null;
			if(highlightedPovItem != null) {
				setDisplayedLocator(highlightedPovItem.locator(), null, null, bSmoothMode, canvas().fieldOfView(), imageType(), null, false);
				return true;
			}
			return false;
		}
		else if( SwingUtilities.isEventDispatchThread() ){
			getOptimizingExecutor().submit( ()->{super.moveToHighlightedLocator(allowUserToChoosePanel);} );
			return true;
		}
		else
			return super.moveToHighlightedLocator(allowUserToChoosePanel);
	}

	/**
	 * Overload of java.awt.event.ComponentListener. Called when the panel's
	 * size has changed.
	 * @param e ComponentEvent
	 */
	@Override
	public void componentResized(final ComponentEvent e) {
		super.componentResized(e);
		if( m_loadInfoPaneImage!=null ){
			 // The icon stays in the top-right corner, inset by its margin from the top and right
			 // edges.
			 m_loadInfoPaneImage.setBounds(getWidth() - m_loadInfoPaneImage.Width - m_loadInfoPaneImage.margin, m_loadInfoPaneImage.margin,
																		 m_loadInfoPaneImage.Width, m_loadInfoPaneImage.Height );
		}
		// Uniforms depending on the canvas size are refreshed after a resize.
		if(m_povBG != null) {
			m_povBG.updateUniformsPOST(canvas(), true);
		}
	}


	public void  acknowledgeFadeOutDone()
	{
	}

	private void reloadGroupStructures(RvLocator loc) {
		// Items are loaded or unloaded according to the global SHOW_ITEMS setting, and the choice
		// is recorded for groupStructureIsDisplayed.
		final boolean show = RvGraphicalSettings.SHOW_ITEMS;
		if (show) {
			m_gsIsShown = true;
			loadGroupStructure(null);
		} else {
			m_gsIsShown = false;
			unloadGroupStructure(null);
		}
	}

	@Override
	public Vectors.Vector3d defaultVerticalAxis(){
		// The locator's own Y axis is used when the RvPov has one, otherwise the canonical (0, 1,
		// 0).
		Vectors.Vector3d axisYcanonique = new Vectors.Vector3d(0,1,0);
		if (canvas().getPointOfView() != null && canvas().getPointOfView().usedLocator() != null) {
			axisYcanonique = canvas().getPointOfView().usedLocator().axisY();
		}
		return axisYcanonique;
	}

	@Override
	public void pauseRenderingOptimization(){
		// The representation pauses its own optimization before the superclass pauses the panel's.
		if (m_povBG!=null)
			m_povBG.pauseRenderingOptimization();
		super.pauseRenderingOptimization();
	}

	public boolean groupStructureIsDisplayed() {
		return m_gsIsShown;
	}

	@Override
	public void optimizeRendering(){
		// Calls made while a throttleCall is still running are dropped.
		if (!m_optimizing) {
			m_optimizing=true;
			try {RvPanelActionHelper.throttleCall(m_optimRunnable, OPTIM_DELAY, FADEOUT_TIME_MILLI);
			}
			finally { m_optimizing = false; }
		}
	}

	/** Actual optimization, called throttled by {@link #optimizeRendering()}. */
	protected void optimizeRendering_real(){
		// The panel counts as busy while user controls are disabled or a station is still loading,
		// and the icon follows.
		final boolean bBusy =
				 !getAllowUserControls()||
				( m_stationLoadMgr!=null&&m_stationLoadMgr.bIsBusyLoadingStation );
		setBusy(bBusy);

		final boolean setting = RvGraphicalSettings.SETTING_OPTIMIZE_RENDERING;
		// The representation is optimized only when it exists, no station is loading, the optimize
		// setting is on and mip-mapping applies to the current locator.
		final boolean bDoOptimizeBG = m_povBG != null && m_stationLoadMgr != null && !m_stationLoadMgr.bIsBusyLoadingStation
				 &&setting&&getMipMappingMode();

		if (bDoOptimizeBG)
			m_povBG.optimizeRendering();
		super.optimizeRendering();
	}

	@Override
	public void acknowledgeSettingsChange(boolean andReload)
	{
		// Hidden panels ignore settings changes.
		if(!isVisible()) return;
		// The hold on the current locator is released before a forced reload with the same image
		// type.
		if (m_currentLocator != null)
			m_currentLocator.freeFrom(m_owner);

		if (andReload) {
			setImageType(imageType(), true, false);
		}
		if (m_povBG != null) {
			// Image levels are adjusted for the effective image type after any reload.
			m_povBG.autoAdjustImageLevels(getRealImageType());
		}
	}


	/**
	 * Shows or hides the panel; clears the displayed locator when hidden and
	 * reloads it when shown again.
	 * @param value boolean
	 */
	@Override
	public void setShown(boolean value)
	{
		// The previous state is captured before the superclass changes it so that only real
		// transitions reload or clear the station.
		final boolean prev = isShown();
		super.setShown(value);
		if (value && s_latestActive==null)
			s_latestActive=this;
		if (!value && s_latestActive==this)
			s_latestActive=null;
		dispatchEventWith(value ? RvPanelEvent.EventType.EVT_TYPE_OPEN : RvPanelEvent.EventType.EVT_TYPE_CLOSE);
		// Going from shown to hidden clears the displayed station, releases its representation and
		// drops this panel's hold on the locator.
		if(!value && prev) {
			setDisplayedLocator(null, null, null, false, 0.0, null, null, true);
		}
		if(value && !prev) {
			setDisplayedLocator(m_currentLocator, null, null, false, null, null, null, true);
		}
	}

	@Override
	public boolean doFinishLoadingStation()
	{
		// The loading flag is cleared before optimizeRendering so that optimizeRendering_real sees
		// the station as loaded.
		getStationLoadManager().bIsBusyLoadingStation = false;
		optimizeRendering();
		final long mem = Runtime.getRuntime().freeMemory(), maxmem = Runtime.getRuntime().maxMemory(),
				totalmem = Runtime.getRuntime().totalMemory();
		// Garbage collection is requested when the total heap exceeds 80% of the maximum and less
		// than 30% of it is free; with 1000 MB maximum, 850 MB total and 200 MB free, 200 < 255
		// triggers it.
		if (totalmem > 0.8*maxmem && mem < 0.3*totalmem) System.gc();
		// Scanned-point picking is enabled only when the representation has depth data.
		this.setAllowScannedPointPicking(m_povBG != null && m_povBG.hasDepthLoaded());

		dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_FINISHED);
		return true;
	}

	private void updateKeyPlan() {
		// Nothing to update without a current application state or a key plan.
		if (RvAppState.getCurrent()==null || keyplan() == null)
			return;
		final RvSiteStructurePov sspov = getPovSS();
		final RvSiteStructureNode ssparent = sspov != null ? sspov.getParent() : null;

		final RvSiteStructureNode currparent = keyplan().siteStructureNode();
		// Nodes are compared by reference; the key plan's site level is set and applied only when
		// the station's parent differs from the node it shows.
		final boolean bChangeNode = currparent != ssparent;
		if (bChangeNode) {
			keyplan().setSiteLevel_DUM(ssparent);
		}

		// Apply the sitelevel on the 3D representation of the keyplan.
		if (bChangeNode) {
			keyplan().applySiteLevel(ssparent);
		}

		if(this.getCurrentLocator() != null) {
			// The key plan is recentred and refitted on the station in every case where a locator
			// is displayed, even when its level did not change.
			this.keyplan().setCenterPositionAndFit(this.getCurrentLocator().position(), this.getCurrentLocator().getRelatedProject(), 3.f, 10.f);
		}
	}
	/**
	 * Get the site structure node of the current locator.
	 * @return RvSiteStructurePov
	 */
	@Nullable private RvSiteStructurePov getPovSS() {
		// Null when no locator is displayed.
		return RvUtil.defaultIfNull(m_currentLocator, RvLocator::siteStructurePov, null);
	}

	public synchronized void applyLocatorChangeOnDEElements(RvLocator locatorToUnuse, RvLocator locatorToLoadAndUse)
	{
		//if not already displayed >> reload
		if( !groupStructureIsDisplayed()
			  || !locatorToLoadAndUse.equivalentOrPartner(locatorToUnuse, false) ){
			this.reloadGroupStructures(locatorToLoadAndUse);
		}

		// Stations are reloaded only when station display is both enabled and allowed; any failure
		// is logged with the panel name.
		if( this.isEnabledShowPointsOfView()
		 && this.displayPointsOfViewIsEnabled() ){
			try {
				this.loadStations(null);
			}
			catch(Exception e) {
				Rvlog.logger.error("there was an error loading the stations for locators in view " + customName());
				Rvlog.logger.error(Rvlog.toString(e));
			}
		}


	}

	/**
	 *
	 * @param locator RvLocator
	 * @param pointAtAfter Point3d
	 * @param refProject IRvProject
	 * @param bFadeoutThenIn boolean
	 * @param fovToSet Double
	 * @param photoType LocImageType
	 * @param bar RvProgressBar
	 * @param forceReload boolean
	 */
	public void setDisplayedLocator(RvLocator locator, Points.Point3d pointAtAfter, IRvProject refProject, boolean bFadeoutThenIn, Double fovToSet, LocImageType photoType, RvProgressBar bar, boolean forceReload)
	{
		RvLocator currentLocator = m_currentLocator;
		// A null locator clears the panel and ends the request.
		if (locator == null) {
			clearLocator();
			return;
		} // else

		// A reload is forced when nothing is displayed yet.
		forceReload |= currentLocator == null;

		// Without a photo type the panel preference decides; with one, the high-resolution version
		// is taken only for a UHD locator asked with the UHD type.
		boolean takeHD = photoType == null ? isHighResoLocatorPreferred() : locator.isUHD() && LocImageType.UHD.equals(photoType);
		locator = RvLocator.getAppropriateVersion(locator, takeHD);


		if(currentLocator != null) {
			// Switching between UHD and standard versions forces a reload; a standard current
			// locator and a UHD new one give false ^ true = true.
			forceReload |= currentLocator.isUHD() ^ locator.isUHD();
		}
		RvPovHistoryPoint newHP = new RvPovHistoryPoint(this, locator, fovToSet, photoType);

		final LocImageType newImageType = locator.getOverridingImageType(photoType == null ? this.m_imageType : photoType);
		// When the locator offers no usable image type the user is warned and nothing changes.
		if (newImageType == null) {
			warnInvalidLoc(locator);
			return;
		}

		RvPovHistoryPoint currentHP = null;
		if(m_visitedLocatorsHistory.size() > m_currentHistoryIndex && m_currentHistoryIndex >= 0)
		{
			currentHP = m_visitedLocatorsHistory.get(m_currentHistoryIndex);
		} //!
		// An unforced request matching the current history entry is ignored with a debug message.
		if(!forceReload && newHP.equalsHP(currentHP))
		{
			Rvlog.logger.debug(String.format("%s was asked to move to already displayed locator : %s", customName(),
					(locator != null ? locator.name() : "nowhere")));
			return;
		}

		// The history point given to the representation carries the resolved image type, while
		// newHP above kept the requested one for the comparison.
		RvPovHistoryPoint nextLookat = new RvPovHistoryPoint(this, locator,  fovToSet, newImageType);

		Points.Point3d pointAtAfterInDataSys = pointAtAfter;
		// Without an explicit target the current view direction is kept, applied from the new
		// locator's centre.
		if(pointAtAfterInDataSys == null)
		{
			Vectors.Vector3d dir = new Vectors.Vector3d();
			canvas().getLookAtParameters(dir, null, null, refProject);
			pointAtAfterInDataSys = RvUtilGeom.additionne(locator.getCenter(), dir);
		}
		final Points.Point3d pointAtAfterInCommonSys = IRvProject.data2Common(pointAtAfterInDataSys, refProject);
		nextLookat.setPointInSight(pointAtAfterInCommonSys);

		RvLocator locatorToLoadAndUse = locator;
		RvLocator locatorToUnuse = null;

		// Ownership change, representation creation and the start of loading happen under the
		// panel lock, the same lock held by setImageType's save step and clearLocator.
		synchronized (this) {
			locatorToUnuse = currentLocator;
			this.m_imageType = newImageType;

			m_stationLoadMgr.startLoading(m_povBG, "", locatorToUnuse, locatorToLoadAndUse);
			// Full resolution is loaded only when mip-mapping applies to the new locator and the
			// full-resolution setting is on.
			boolean withHighReso = isMipMappingEnabled(locatorToLoadAndUse) && RvGraphicalSettings.SETTING_LOAD_FULLRESO;

			final PovRepresentation theRepresentation = refreshBG(locatorToLoadAndUse, withHighReso);
			RvPanelFade fadeOut = null;
			// The fade-out handed to the representation is the one actuallySwitchLocators replaces
			// with a fade-in.
			if (bFadeoutThenIn)
				fadeOut = new RvPanelFade(this, RvPanelFade.FadeMode.FADE_OUT, FADEOUT_TIME_MILLI, false);

			// loading is asynchronous; actuallySwitchLocators is called once it is done
			final long processID = theRepresentation.useLocator(nextLookat, newImageType, withHighReso, fadeOut);

			final String previousName = RvUtil.defaultIfNull(locatorToUnuse, RvLocator::name, "NOWHERE");
			final String nextName = RvUtil.defaultIfNull(locatorToLoadAndUse, RvLocator::name, "NOWHERE");
			Rvlog.doStamp(RvUtil.sprintf("Started switching from %s to %s (pid=%d)",
					previousName, nextName, processID),
					System.currentTimeMillis());

			// Controls stay disabled and the busy icon stays until actuallySwitchLocators
			// re-enables them; the panel also becomes the latest active one.
			setAllowUserControls(false);
			setBusy(true);
			s_latestActive = this ;
		}
	}

	public static void warnInvalidLoc(RvLocator locator) {
		// The error is logged and a modal information dialog is shown, parented to the application
		// frame when an application state exists.
		final String str = RvTranslation.getString("RvPanelPointOfView.event.nolocImages", locator.name());
		final String sTitle = RvTranslation.getString("RvPanelPointOfView.event.nolocImages.title");
		Rvlog.logger.error(str);
		final JFrame frame = RvAppState.getCurrent() == null ? null : RvAppState.getCurrent().getApplicationFrame();
		JOptionPane.showMessageDialog(frame, str, sTitle, JOptionPane.INFORMATION_MESSAGE);
	}

	private void clearLocator() {
		Rvlog.logger.debug(String.format("%s was asked to move to null locator. aborting", this));
		// The representation is cleared under the panel lock; the history is left as it is.
		synchronized (this) {
			if (m_povBG != null) {
				m_povBG.clear();
				m_povBG = null;
			} //! !=null
		}

		final RvPov pov1 = canvas().getPointOfView();
		if(pov1 != null) {
			// The RvPov is deallocated and pointed at no locator, keeping the current acquisition
			// key, resolution preference and image type.
			pov1.deallocate();
			pov1.changeLocatorWithoutLoadingAnything(null, m_acquisitionKey, isHighResoLocatorPreferred(), imageType());
		} //! pov
		if(m_currentLocator != null)
			m_currentLocator.freeFrom(m_owner);
		m_currentLocator = null;
	}

	@Override
	public void mouseReleased(final MouseEvent e) {
		// Releasing the mouse in this panel makes it the latest active one before the superclass
		// handles the event.
		s_latestActive = this;
		super.mouseReleased(e);
	}
	@Override
	public void depthBufferAttached(boolean exists)	{
		// The destination depth buffer is marked processed and picking follows whether a buffer
		// exists.
		this.m_stationLoadMgr.destinationDepthBufferProcessed = true;
		this.setAllowScannedPointPicking(exists);
		super.depthBufferAttached(exists);
	}
	@Override
	public void depthBufferZAttached(@NotNull final PovRepresentation bg) {
		// Ignored once the Z buffer was processed or before actuallySwitchLocators has marked the
		// branch group ready.
		if (m_stationLoadMgr.destinationDepthBufferZProcessed)
			return;
		if( !m_stationLoadMgr.povBranchGroupReady)
			return;
		this.setAllowScannedPointPicking(bg.hasDepthLoaded());
	}
	public static RvPanelPointOfView[] all(){
		// Returns a new array, so callers can iterate it while panels are added.
		RvPanelPointOfView[] ret = new RvPanelPointOfView[s_all.size()];
		for(int i=0; i<s_all.size();i++){final RvPanelPointOfView p=s_all.get(i); ret[i]=p;}
		return ret;
	}
	@Override
	public List<IRvMenuItem> getContextualMenuItems(Object fromThisComponent) {
		RvContextualMenuManager contextualMenuManager = null;
		if (m_appState!=null)
			contextualMenuManager = m_appState.contextualMenuManager();
		if (contextualMenuManager!=null) {
			// A method with this name is looked up on the contextual menu manager and invoked with
			// the panel, the mouse position and the source component; null is returned when there
			// is no manager or no such method.
			final RvMethodHandler mh = new RvMethodHandler( "getContextualMenuItems_RvPanelPointOfView", contextualMenuManager );
			{
				RvConfigurationManager mgr = new RvConfigurationManager();
				mgr.setConfigurationItem("PANEL", this);

				java.awt.Point mousePositionOnClick = new java.awt.Point();
				mousePositionOnClick.setLocation(this.getMousePosition());

				mgr.setConfigurationItem("MOUSE_POSITION", mousePositionOnClick);
				mgr.setConfigurationItem("COMPONENT", fromThisComponent);

				if (mh.getMethod(contextualMenuManager,mgr)!=null){
					return (ArrayList<IRvMenuItem>) mh.invokeMethodWithParameter(mgr);
				}
			}
		} //!contextualMenuManager != null
		return null;
	}
	public void projectUnloaded(RvGenericEvent e)
	{
		// The project being unloaded is carried in the event data under "PROJECT".
		final IRvProject eventProject = e.dataManager().get("PROJECT", IRvProject.class);

		final RvLocator locator = this.locator();
		final IRvProject current =RvProjectManager.getRelatedProject(locator);
		// If the displayed station belongs to that project, the panel is closed when
		// BEFORE_CLOSE_POV_WINDOW confirms.
		if( current!=null
				&& current.equals(eventProject) )
		{
			RvConfigurationManager mgr = new RvConfigurationManager();
			mgr.setConfigurationItem("COMPONENT", this);
			final boolean bConfirm = (Boolean)m_appState.processChangeInApplication(RvAppState.OperationType.BEFORE_CLOSE_POV_WINDOW, mgr);
			if(bConfirm) m_appState.processChangeInApplication(RvAppState.OperationType.CLOSE_POV_WINDOW, mgr);

		} else {
			// Otherwise the history is cut down to its current entry; 5 entries with index 3
			// become one entry at index 0, and the user is notified.
			if(this.m_currentHistoryIndex >= 0 && this.m_currentHistoryIndex < m_visitedLocatorsHistory.size()) {
				final RvPovHistoryPoint curHP = m_visitedLocatorsHistory.get(m_currentHistoryIndex);
				m_visitedLocatorsHistory.clear();
				m_visitedLocatorsHistory.add(curHP);

				m_currentHistoryIndex = 0;

				final String message = RvTranslation.getString("RvPanelPointOfView.event.historyCleaned", customName());
				Rvlog.logger.info(message);
				final RvNotificationsManager notificationManager = m_appState.getNotificationManager();
				final IRvNotification notif = notificationManager.createAndAddNotification(message);
				notificationManager.makeNotificationHover(notif);

				dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_HISTORY_CHANGE);

			}//!
		}
	}
	public void patchMaskIsUpdated(RvLocator loc, RvLocatorResourcePack pack, RvDemolisher projector, boolean bCalcVisibility)
	{
		// Updates for any other locator than the displayed one are ignored; the comparison is by
		// reference.
		if(loc != locator()) return;
		if(m_povBG != null) {
			m_povBG.patchMaskIsUpdated(pack, projector);
		}
		// Station item visibility is recomputed only when asked.
		if(bCalcVisibility)
			canvas().recalculatePovItemsVisibility(null);
	}
	@Override protected RvProject getProjectRelatedToCurrentDisplay(){
		final RvLocator locator = locator();
		// The displayed station's project is used when there is one, otherwise the superclass
		// decides.
		if( locator!=null )
			return locator.getRelatedProject();
		return super.getProjectRelatedToCurrentDisplay();
	}
	@Override
	public RvLocator locator() {
		return m_currentLocator;
	}
	public void switchLocatorSCANUHDMode(Points.Point3d pointAt){
		// Switching needs an application state and enabled user controls; the optional target
		// point is passed as "POINT AT".
		if (m_appState==null)
			return;

		if (!getAllowUserControls()){
			return;
		}

		RvConfigurationManager confMgr = new RvConfigurationManager();
		confMgr.setConfigurationItem("COMPONENT", this);
		if (pointAt!=null)
			confMgr.setConfigurationItem("POINT AT", pointAt);

		m_appState.processChangeInApplication(RvAppState.OperationType.SWITCH_LOCATOR_SCANUHDMODE, confMgr);
	}
	@Override
	public RvPickPointInfo getHoveredPointOfTheCloud(
			int pixelPosX,
			int pixelPosY,
			IRvPointQualityFilter filterpointquality,
			boolean bReallyNeedAPoint,
			boolean bFilteredWithMask,
			int mask,
			boolean bOnlyLoadedNodes ){
		// The superclass result is the point from the loaded clouds; a second candidate is read
		// from the station's own depth data below.
		final RvPickPointInfo anOctreeContextPointInCommonSys = super.getHoveredPointOfTheCloud(pixelPosX,pixelPosY,
				filterpointquality, bReallyNeedAPoint, bFilteredWithMask, mask, bOnlyLoadedNodes);
		RvPickPointInfo aStationPointInCommonSys = null;

		Points.Point2d mousePositionPivot = null;
		final Points.Point2d mousePosition = new Points.Point2d(pixelPosX, pixelPosY);
		// The pick ray is built from the pixel position alone, with no pivot.
		RvPickRayParam pickRayParamInCommonSys = new RvPickRayParam(  m_canvas, mousePositionPivot, mousePosition, null );


		Points.Point3d aPointInCommonSys = null;
		RvLocator locator = locator();
		Points.Point2d sphericalCoords=null;
		if(locator!=null) {
			// The clicked direction is converted into the locator's data system before the station
			// depth lookup, which applies the quality filter.
			final Vectors.Vector3d clickedDirectionInLocatorSystem = IRvProject.common2Data(pickRayParamInCommonSys.clickedDirection, locator.getRelatedProject());

			final Points.Point3d aPointOfTheCloudInLocatorSystem = RvUtilPicking.getLocatorPickedPointCloudCoordinates(locator, clickedDirectionInLocatorSystem, filterpointquality);
			if (aPointOfTheCloudInLocatorSystem != null) {
				// default, on envoie un point dans le système commun.
				aPointInCommonSys = IRvProject.data2Common(aPointOfTheCloudInLocatorSystem, locator.getRelatedProject());
				// Spherical coordinates of the clicked direction are stored as detail of the pick,
				// tagged as panoramic with the locator.
				sphericalCoords = locator.getSphericalCoordinates(clickedDirectionInLocatorSystem, Math.PI);

				final IRvSpatialIndexingRecord.Coord3D rec = new IRvSpatialIndexingRecord.Coord3D(aPointInCommonSys);
				aStationPointInCommonSys = new RvPickPointInfo(rec);
				aStationPointInCommonSys.setUserData(locator, RvPickPointInfo.UserDataType.PANORAMIC);
				aStationPointInCommonSys.userDataDetail=sphericalCoords;
			} //! aPointOfTheCloudInLocatorSystem!=null
		} // LOC!=null
		/* return the closest point */
		if (aStationPointInCommonSys==null && anOctreeContextPointInCommonSys==null)
			return null;
		else if (aStationPointInCommonSys==null)
			return anOctreeContextPointInCommonSys;
		else if (anOctreeContextPointInCommonSys==null)
			return aStationPointInCommonSys;

		// When both candidates exist, the one with the smaller squared distance from the eye wins;
		// equal distances favour the cloud point, for example 4.0 against 4.0 returns the octree
		// result.
		final double d2station = RvUtilGeom.distanceCarree(pickRayParamInCommonSys.eye,aStationPointInCommonSys.getPoint());
		final double d2context = RvUtilGeom.distanceCarree(pickRayParamInCommonSys.eye,anOctreeContextPointInCommonSys.getPoint());
		return d2station<d2context ? aStationPointInCommonSys : anOctreeContextPointInCommonSys;
	}

	public synchronized void doSwitchPanoPointCloudMode( final List<IRvProject> projects, boolean bDisplay )
	{
		// When showing clouds, they are displayed before the panoramic image is removed; when
		// hiding them, the image is shown again before the clouds are removed.
		m_bEnableDisplayPointCloudOctree = bDisplay;

		if (bDisplay) {
			doDisplayMainCampaignPointClouds(projects, true);
			doDisplayPanoramicImage(false);
		} else {
			// images before points
			this.doDisplayPanoramicImage(true);
			this.doDisplayMainCampaignPointClouds(projects, false);
		}
	}

	private synchronized void doDisplayPanoramicImage(boolean bDisplay)
	{
		// Works on the representation's root branch group and does nothing without a
		// representation.
		BranchGroup povBG = RvUtil.defaultIfNull(m_povBG, rep -> rep.root, null);
		if( povBG==null )
			return;

		if( bDisplay ){
			// The image is reattached to the locator representation parent only when it is
			// currently detached.
			if( povBG.getParent()==null ){
				m_canvas.getLocatorRepParent().addChild(povBG);
			}
		}else{
			povBG.detach();
		}
	}

	public RvLocator getCurrentLocator()
	{
		return m_currentLocator;
	}

	public double getNorthAngleFromMouse(@NotNull RvLocator loc) {
		final Point mousePos = getMousePosition();
		// The ray under the current mouse position is converted into the locator project's data
		// system, and the locator turns that direction into a north angle.
		final Vectors.Vector3d clickedDirectionInDataSystem = canvas().getClickedDirection(mousePos.x, mousePos.y, loc.getRelatedProject());
		return loc.getNorthAngleFromDir(clickedDirectionInDataSystem);
	}

	@Override
	protected void rotateToLookAt(Points.Point3d pointInSight, RvDEElement elementToFocus, boolean doZoom) {
		// The superclass only rotates; zooming, when asked, is done here on the element.
		super.rotateToLookAt(pointInSight, null, false);
		if (doZoom)
			focusItemOrPoint(elementToFocus);
	}

	@Override
	protected boolean processDropInternal(DropTargetDropEvent e) {
		final Transferable tr = e.getTransferable();
		final RvTreeTableUserObject childInfo;
		try {
			// A drop that cannot supply tree table data is logged at debug level and refused.
			final Object obj = tr.getTransferData(RvTreeTableUserObject.INFO_FLAVOR);
			childInfo = (RvTreeTableUserObject) obj;
		} catch (Exception e1) {
			Rvlog.logger.debug(Rvlog.toString(e1));
			return false;
		}
		// Items that do not allow moving are refused, as is any drop without a current application
		// state.
		if (!childInfo.allowsMove())
			return false;
		final RvAppState appState = RvAppState.getCurrent();
		if (appState == null)
			return false;

		final IRvTreeTableComponent data = childInfo.getTreeTableComponent();
		if (data instanceof RvSiteStructurePov) {
			// A station dropped on a POV frame goes through BEFORE_SET_POV_PANEL and is shown only
			// if that returns true; smooth mode follows the smooth transition setting.
			if (frameType() == RvAppState.FrameType.POV) {
				final RvSiteStructurePov povNode = (RvSiteStructurePov) data;
				final RvPovItem povItem = povNode.pointOfViewItem();
				RvConfigurationManager params = new RvConfigurationManager();
				params.setConfigurationItem("COMPONENT", this);
				params.setConfigurationItem("STATION ITEM", povItem);
				params.setConfigurationItem("LOCATOR", povItem.locator());
				params.setConfigurationItem("SITE LEVEL COMPONENT", null);
				params.setConfigurationItem("PARENT PANEL", null);
				boolean bSmoothMode = true;
				if (!RvAppState.SETTING_WITH_SMOOTH_TRANSITION)
					bSmoothMode = false;
				params.setConfigurationItem("SMOOTH MODE", bSmoothMode);
				if ((Boolean) appState.processChangeInApplication(RvAppState.OperationType.BEFORE_SET_POV_PANEL, params))
					appState.processChangeInApplication(RvAppState.OperationType.SET_POV_PANEL, params);
			}
		} else if (data instanceof RvModelStructureNode) {
			((RvModelStructureNode) data).spawn(this);
		}
		// Any other dropped tree item type is accepted without effect.
		return true;
	}

	/** Dropped image files become a photo item placed at the picked point. */
	@Override
	protected boolean processDroppedFiles(DropTargetDropEvent e, List<File> vFiles, @NotNull IRvNotification notif) {
		final FileNameExtensionFilter imagesFilter = new FileNameExtensionFilter("Image", "bmp", "jpg", "jpeg", "png", "gif");
		final RvProject activeProject = RvSelectionManager.getActiveProject();
		final RvPhotoItem photoItem = new RvPhotoItem(getAppState(), activeProject);
		// The drop location is picked before the files are checked, so the photo item's position
		// is known once images are found.
		final RvPickingManager mgr = RvPanelActionHelper.getPickedStructurePoint(e.getLocation().x, e.getLocation().y,
				photoItem, getAppState(), canvas(), true, false, canvas().pickTolerance(), true);
		final RvPanelPointOfView povPanel = this;
		final RvLocator loc = povPanel.locator();
		photoItem.setDateCreation(new Date());
		String nameItem = "";
		// Only image files count. The item is named after the first one; with no images, nothing
		// is added.
		for (File file : vFiles) {
			if (imagesFilter.accept(file)) {
				if (nameItem.equals(""))
					nameItem = FilenameUtils.getBaseName(file.getName());
				photoItem.addListPhotoPath(file.toPath(), false, true);
			}
		}
		if (nameItem.equals(""))
			return false;
		photoItem.name(nameItem, false);
		// The picked point is converted into the photo item's project data system and stored
		// together with the displayed locator.
		final Points.Point3d ptInDataSys = IRvProject.common2Data(mgr.pickedPointInCommonSystem, photoItem.getRelatedProject());
		photoItem.setPosition_raw(ptInDataSys, loc, true);
		final RvDEItemGroup activeGroup = RvSelectionManager.getActiveGroup(true);
		final RvGroupStructureNode gsnode = activeGroup.getGroupStructureNode();
		final RvDE activeDE = activeProject.getDE();
		// The photo item is added to the active group's node in the active project, then the group
		// structure is told the group changed.
		activeDE.processAddItem(photoItem, gsnode, new RvElementStatusFlag(false, true, false), true, -1, null);
		gsnode.structure().fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED, gsnode, false);
		return true;
	}

	@Override
	public void lookNorth() {
		// North is the direction (0, 0, 1) in the common system, applied after resynchronizing
		// with the locator.
		resynchronizeWithLocator();
		final Vectors.Vector3d dirNorth = new Vectors.Vector3d(0, 0, 1);
		lookAtDir(dirNorth);
	}

	public void lookAtDir(Vectors.Vector3d dirCommon) {
		final Points.Point3d eyeCommon = new Points.Point3d();
		canvas().getLookAtParameters(null, eyeCommon, null, null);
		// The target point is one unit of the given direction from the eye, so only the direction
		// matters.
		final Points.Point3d apointInSight = RvUtilGeom.additionne(eyeCommon, dirCommon);
		rotateToLookAt(apointInSight, null, false);
	}

	@Override
	protected List<NavigationToolbar.NavigationItem> defaultNavigationToolbarItems() {
		final List<NavigationToolbar.NavigationItem> defaultNavItems = new ArrayList<>();
		defaultNavItems.add(NavigationToolbar.NavigationItem.ZOOM);
		defaultNavItems.add(NavigationToolbar.NavigationItem.RESET_VIEW);
		defaultNavItems.add(NavigationToolbar.NavigationItem.SEPARATOR);
		defaultNavItems.add(NavigationToolbar.NavigationItem.DISPLAY_STATIONS);
		defaultNavItems.add(NavigationToolbar.NavigationItem.FOREIGN_STATIONS);
		defaultNavItems.add(NavigationToolbar.NavigationItem.LOCALIZE_ON_2D);
		// Screenshot and station switching are offered only without a touch screen.
		if (!Feature.TOUCH_SCREEN.isAvailable()) {
			defaultNavItems.add(NavigationToolbar.NavigationItem.SCREENSHOT);
			defaultNavItems.add(NavigationToolbar.NavigationItem.SWITCH_STATIONS);
		}
		return defaultNavItems;
	}

	@Override
	public void resetCameraPosition() {
		// Resetting only widens the field of view to its maximum; the view direction is left
		// unchanged.
		canvas().setFieldOfView(canvas().fieldOfViewMax());
	}

	public void logDebug() {
		// Logs the representation's textures when one is loaded.
		if (m_povBG != null)
			m_povBG.logExistingTextures();
	}
}
