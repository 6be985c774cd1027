package app.appstate;

import algo.detection.RvDetectionEvent;
import algo.detection.RvDetectionListener;
import algo.detection.RvDetectionProgressInfo;

import app.RvApplication;
import app.RvEvent;
import app.RvGenericEvent;
import app.RvInterface;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectListener;
import app.project.RvProjectManager;

import calibration.RvImagePanel;
import calibration.RvImagePanelEvent;
import calibration.RvImagePanelListener;

import gpu.computing.RvGPUManager;
import io.project.IRvProject;
import java.awt.GraphicsConfiguration;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import pov.RvLocator;

import preferences.Quality;

import rv3D.NotNull;
import rv3D.Nullable;

import system.IRvUser;
import tuples.Points;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.config.RvConfiguration;
import util.cursor.RvCursorAnnotation;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.gen.IEventConsumer;
import view.gen.IRvCanvasOverlayContributor;
import view.gen.KeyStateManager;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper;
import view.gen.RvPanelEvent;
import view.gen.RvPanelListener;
import view.keyplan.RvPanelKeyPlan;
import view.ortho.RvPanelOrtho;
import view.pov.RvPanelPointOfView;
import view.sitelevel.RvSiteNodeContainer;

public abstract class RvAppState implements RvPanelListener, RvImagePanelListener, RvProjectListener, RvDetectionListener {

	public enum MessageTypes {
		/**
		 * Each constant carries the matching JOptionPane message type. The -1 default is always
		 * overwritten by the constructor.
		 */
		ERROR(JOptionPane.ERROR_MESSAGE), WARNING(JOptionPane.WARNING_MESSAGE), INFORMATION(
				JOptionPane.INFORMATION_MESSAGE), QUESTION(JOptionPane.QUESTION_MESSAGE), PLAIN(
						JOptionPane.PLAIN_MESSAGE);

		private int m_kind = -1;

		private MessageTypes(int kind) {
			m_kind = kind;
		}

		public int getKind() {
			return m_kind;
		}
	}

	public enum FrameType {
		POV, TOP_VIEW, VIEW3D, UNKNOWN
	}

	public enum ElementStatus {
		UNSELECTED, SELECTED, SELECTED_VERTEX, HOVERED
	}

	private static RvAppState s_current;

	protected RvConfigurationManager m_configManager = new RvConfigurationManager();

	private final Set<RvPanel> m_panels = new HashSet<>();

	@Nullable
	private RvSiteNodeContainer m_contSiteNode = null;

	final List<IEventConsumer> m_eventConsumers = new ArrayList<>();

	/**
	 * Built from m_eventConsumers, so that field must stay declared above this one or a null list
	 * is passed. The key state manager is always the first consumer registered.
	 */
	private final KeyStateManager m_keysDown = initKeysMan(m_eventConsumers);

	private GraphicsConfiguration m_universeConfig;

	private final Set<IRvCanvasOverlayContributor> m_overlayContributors = Collections
			.synchronizedSet(new HashSet<>());

	/**
	 * The source panel is redrawn once if at least one overlay contributor reports a state change
	 * from this event.
	 */
	@Override
	public void panelEventHappened(RvPanelEvent e) {
		// see if we are affected in terms of display
		if (m_overlayContributors.stream().anyMatch(c -> c.changesState(e)))
			e.source().forcePanelToRedraw();

		if (e.isOfType(RvPanelEvent.EventType.EVT_TYPE_CALC_OK, RvLocator.class)) {
			RvLocator locBefore = e.castOldValue(RvLocator.class);
			RvLocator locAfter = e.castNewValue(RvLocator.class);
			acknlowledgeLocatorChange(locBefore, locAfter);
		}
	}

	private void acknlowledgeLocatorChange(RvLocator locBefore, RvLocator locAfter) {
		refreshOrthoPanels(locBefore, locAfter);

	}

	/**
	 * Collects ortho panels held directly, plus the site-level panel of each point-of-view key
	 * plan. The container's panel comes last. ortho is reset on every pass so a previous panel is
	 * never repainted twice by mistake.
	 */
	private void refreshOrthoPanels(RvLocator locBefore, RvLocator locAfter) {
		RvPanelOrtho ortho = null;
		for (RvPanel panel : m_panels) {
			ortho = null;
			if (panel instanceof RvPanelOrtho)
				ortho = (RvPanelOrtho) panel;
			if (panel instanceof RvPanelPointOfView) {
				RvPanelKeyPlan plan = ((RvPanelPointOfView) panel).keyplan();
				ortho = plan != null ? plan.siteLevelPanel() : null;
			}
			if (ortho != null)
				ortho.acknowledgeRepaintLocators(locBefore, locAfter);
		}
		ortho = m_contSiteNode != null ? m_contSiteNode.panelOrtho() : null;
		if (ortho != null)
			ortho.acknowledgeRepaintLocators(locBefore, locAfter);
	}

	/**
	 * Only point-of-view panels holding this very locator instance turn north. Before and after
	 * are the same locator for the ortho repaint.
	 */
	private void acknlowledgeLocatorMatrixModified(RvLocator loc) {
		getPanelsForType(FrameType.POV).forEach(panel -> {
			if (loc == panel.locator())
				panel.lookNorth();
		});
		refreshOrthoPanels(loc, loc);
	}

	@Override
	public void pickedPoint(RvImagePanelEvent e) {
		RvConfigurationManager mgr = e.dataManager();
		RvImagePanel panel = (RvImagePanel) mgr.getConfigurationItem("PANEL");
		Points.Point2f pickedPoint = (Points.Point2f) mgr.getConfigurationItem("PICKED POINT");
	}

	public boolean resetActiveGroupWhenLoadingDE() {
		return m_configManager.getBoolean("RESET ACTIVE GROUP", false);
	}

	// ###########################################################################################
	/********************************************************************************************************
	 * 
	 * ==> Special stuff for events. The intercept mechanism is based on "hierachy"
	 * of multiple IEventConsumer To be perfect, you should "pop"/"push" your object
	 * each time you intercept/release events
	 * 
	 ***********************************************************************************************************/

	public KeyStateManager getKeysDown() {
		return m_keysDown;
	}

	private static KeyStateManager initKeysMan(List<IEventConsumer> eventConsumers) {
		KeyStateManager ret = new KeyStateManager(null);
		eventConsumers.add(ret);
		return ret;
	}

	/**
	 * Removing first keeps one entry per consumer. Inserting at index 0 gives the newest consumer
	 * first look at key events. Key states are reset so that keys held during the switch do not
	 * stay marked as down.
	 */
	public void pushConsumer(IEventConsumer c) {
		removeConsumer(c);
		m_eventConsumers.add(0, c);
		for (IEventConsumer consumer : m_eventConsumers)
			if (consumer instanceof KeyStateManager)
				((KeyStateManager) consumer).resetStates();
	}

	public void removeConsumer(IEventConsumer c) {
		m_eventConsumers.remove(c);
	}

	/**
	 * Walks the live list in order and stops at the first consumer that returns true. An empty
	 * list yields false.
	 */
	public boolean consumeKeyEvent(KeyEvent e) {
		boolean bEvtConsumed = false;
		for (IEventConsumer consumer : m_eventConsumers) {
			bEvtConsumed = consumer.consumeKeyEvent(e);
			if (bEvtConsumed)
				return true;
		}
		return bEvtConsumed;
	}

	/**
	 * Iterates a copy so consumers may push or remove consumers while handling the event. Every
	 * consumer is called, and the result comes from the event's own consumed flag, not from return
	 * values.
	 */
	public boolean consumeMouseEvent(RvPanelActionHelper.RvPanelMouseEvent e) {
		List<IEventConsumer> eventConsumers = new ArrayList<IEventConsumer>(m_eventConsumers);

		for (IEventConsumer consumer : eventConsumers) {
			consumer.consumeMouseEvent(e);
		}

		return e.isConsumed();
	}

	/**
	 * Any single consumer can veto focus stealing. With no consumers the answer is true.
	 */
	public boolean allowStealFocus() {

		List<IEventConsumer> eventConsumers = new ArrayList<IEventConsumer>(m_eventConsumers);

		for (IEventConsumer consumer : eventConsumers) {
			if (!consumer.allowStealFocus())
				return false;
		}
		return true;
	}

	/***************************************************************************************************************************************/

	public static RvAppState getCurrent() {
		return s_current;
	}

	public static Optional<RvAppState> maybeCurrent() {
		return Optional.ofNullable(getCurrent());
	}

	public static void ifCurrent(Consumer<RvAppState> action) {
		Optional.ofNullable(getCurrent()).ifPresent(action);
	}

	/**
	 * Optional.map treats a null result as empty, so an action returning null also yields
	 * defaultVal.
	 */
	public static <T> T ifCurrent(Function<RvAppState, T> action, T defaultVal) {
		return Optional.ofNullable(getCurrent()).map(action).orElse(defaultVal);
	}

	/**
	 * Returns false when no current state exists, without calling the predicate.
	 */
	public static boolean ifCurrentTest(@NotNull Predicate<RvAppState> predicate) {
		RvAppState current = getCurrent();
		if (current != null)
			return predicate.test(current);
		return false;
	}

	/**
	 * The wait cursor brackets the store. Without a related project nothing is stored, but the
	 * cursor is still reset.
	 */
	public void putTransientGroupInUserDatabase(RvGroupStructureNode transiantGroupNode) {
		setApplicationWaitCursor(null);
		RvProject relatedProject = RvProjectManager.getRelatedProject(transiantGroupNode, RvProject.class);
		if (relatedProject != null)
			relatedProject.putTransiantGroupInUserDatabase(transiantGroupNode);
		setApplicationDefaultCursor(null);
	}

	/**
	 * delegation for convenience methods
	 */
	public RvDEItemGroup copyGroup(RvGroupStructureNode srcNode, RvGroupStructureNode dest, boolean bWithItems,
			String copyGroupName, boolean bReadOnly) {
		return RvDE.copyGroup(srcNode, dest, bWithItems, copyGroupName, bReadOnly);
	}

	public RvDEItem copyItem(RvDEItem srcItem, RvGroupStructureNode dest, String copyItemName) {
		return RvDE.copyItem(srcItem, dest, copyItemName);
	}

	/**
	 * The GPU manager instance is requested on every call. The preferred configuration is fetched
	 * once and reused. Synchronized so concurrent first calls store a single value.
	 */
	public synchronized GraphicsConfiguration getUniverseConfig() {
		RvGPUManager.getInstance();
		Rvlog.logger.info("got instance from GPUManager");
		if (m_universeConfig == null) {
			m_universeConfig = SimpleUniverse.getPreferredConfiguration();
			Rvlog.logger.info("got a SimpleUniverse congiguration ");
		}
		return m_universeConfig;
	}

	public void applyAllMainCampaignPointCloudsDisplayActionOnPanels(boolean bDisplayOctree) {
		for (RvPanel pan : panels())
			pan.doDisplayMainCampaignPointClouds(RvProjectManager.getCurrent().getProjects(), bDisplayOctree);

		Rvlog.logger.debug("Shouldn't do that only on 3D views...");
		performAfterAction(OperationType.UPDATE_3DVIEW, null);
	}

	public abstract boolean tryToShutDown();

	public abstract void ApplyLicenseFeatures();

	public abstract ButtonFeatures getSharedButtonFeatures(RvDEItemGroup group, String shareName);

	public abstract void setShareStatus(RvDEItemGroup group, String shareStatus);

	public abstract boolean updateShareButton(RvDEItemGroup group);

	/**
	 * Runs immediately only if a current state exists and is ready. Otherwise the action is queued
	 * with its caption and runs later, not now.
	 */
	public static void whenReady(@NotNull Consumer<RvAppState> whatToDo, @Nullable RvTranslation trCaption) {
		RvAppState current = getCurrent();
		if (current != null && current.isReady()) {
			whatToDo.accept(current);
		} else
			s_queueReady.add(new ConsumerCaptioned<RvAppState>(whatToDo, trCaption));
	}

	/**
	 * Copy-on-write so actions can be queued while the queue is being iterated.
	 */
	protected static List<ConsumerCaptioned<RvAppState>> s_queueReady = new CopyOnWriteArrayList<>();

	public void displayScenegraphDetails(RvPanel panel) {
		String description = panel.canvas().getMyDescription(true, true, true, false);
		Rvlog.logger.debug(description);

	}

	public abstract Quality allowableOctreeQuality();

	@Override
	public void projectAdded(RvEvent e) {
	}

	@Override
	public void projectRemoved(RvEvent e) {
	}

	@Override
	public void projectIsActiveModified(RvEvent e) {
	}

	@Override
	public void projectUpdated(RvGenericEvent e) {
	}

	@Override
	public void projectsLoaded(RvGenericEvent e) {

	}

	@Override
	public void projectUnloaded(RvGenericEvent e) {
		// Key-plan-bearing point-of-view panels are told first. The site-level panel is told only
		// while it is the container's main component.
		List<RvPanel> panelsForType = getPanelsForType(FrameType.POV);
		for (RvPanel p : panelsForType) {
			if (p instanceof RvPanelPointOfView)
				((RvPanelPointOfView) p).projectUnloaded(e);
		}

		RvConfigurationManager mgr = e.dataManager();
		IRvProject project = (IRvProject) mgr.getConfigurationItem("PROJECT");
		RvPanelOrtho panelSiteLevel2D = m_contSiteNode != null ? m_contSiteNode.panelOrtho() : null;
		if (panelSiteLevel2D != null && m_contSiteNode.getMainComponent() == panelSiteLevel2D)
			panelSiteLevel2D.acknowledgeProjectUnloaded(project);
	}

	public List<IRvCanvasOverlayContributor> getOverlayContributors() {
		// Returns a snapshot, so callers may iterate it while contributors change.
		return new ArrayList<>(m_overlayContributors);
	}

	/**
	 * Null is rejected. A contributor that is also an event consumer is pushed only on its first
	 * add, so adding it again does not move it to the front.
	 */
	public boolean addOverlayContributor(IRvCanvasOverlayContributor contributor) {
		boolean added = (contributor != null) && m_overlayContributors.add(contributor);
		if (added && contributor instanceof IEventConsumer)
			pushConsumer((IEventConsumer) contributor);
		return added;
	}

	public boolean hasOverlayContributor(IRvCanvasOverlayContributor contributor) {
		if ((contributor != null) && m_overlayContributors.contains(contributor))
			return true;
		return false;
	}

	/**
	 * The consumer is removed even if it was never a contributor. The return value reflects only
	 * the contributor set.
	 */
	public boolean removeOverlayContributor(IRvCanvasOverlayContributor contributor) {
		if (contributor instanceof IEventConsumer)
			removeConsumer((IEventConsumer) contributor);
		if ((contributor != null) && m_overlayContributors.remove(contributor))
			return true;
		return false;
	}

	/**
	 * Consumers pushed by addOverlayContributor stay in the consumer list.
	 */
	public void clearOverlayContributors() {
		m_overlayContributors.clear();
	}

	/** see {@link RvCursorAnnotation}.
	 * Replaces any cursor annotation already present.
	 */
	public void annotateCursor(RvCursorAnnotation annotation) {
		removeCursorAnnotations();
		m_overlayContributors.add(annotation);
	}

	/**
	 * Returns null when no annotation is present.
	 */
	public RvCursorAnnotation getCursorAnnotation() {
		return m_overlayContributors.stream().filter(c -> c instanceof RvCursorAnnotation)
		.map(RvCursorAnnotation.class::cast).findAny().orElse(null);
	}

	public void removeCursorAnnotations() {
		m_overlayContributors.removeIf(c -> c instanceof RvCursorAnnotation);
	}

	/**
	 * Matches by identity, not equals.
	 */
	public void removeCursorAnnotation(RvCursorAnnotation ann) {
		m_overlayContributors.removeIf(c -> c == ann);
	}

	/**
	 * Redraws all panels first, then each point-of-view key plan's site-level panel, then the
	 * container's ortho panel.
	 */
	private void refreshAllPanels() {
		for (RvPanel pan : panels()) {
			pan.forcePanelToRedraw();
		}
		for (RvPanel pan : panels()) {
			if (pan.frameType() == FrameType.POV) {
				RvPanelKeyPlan keyplan = pan.keyplan();
				if (keyplan != null && keyplan.siteLevelPanel() instanceof RvPanel)
					((RvPanel) keyplan.siteLevelPanel()).forcePanelToRedraw();
			}
		}
		RvSiteNodeContainer c = siteNodeContainer();
		RvPanelOrtho p = c != null ? c.panelOrtho() : null;
		if (p instanceof RvPanel)
			((RvPanel) p).forcePanelToRedraw();
	}

	/**
	 * TOP_VIEW is answered only by the container's site-level panel. Other types return true as
	 * soon as any panel of that type displays the cloud.
	 */
	public boolean isMainCampaignPointCloudDisplayed(IRvProject project, FrameType frameType) {
		boolean bDisplayed = false;
		if (frameType != FrameType.TOP_VIEW) {
			for (RvPanel panel : m_panels) {
				if (panel.frameType() == frameType && panel.isMainCampaignPointCloudDisplayedIfExists(project)) {
					bDisplayed = true;
					break;
				}
			}
		} else {
			RvPanelOrtho panelSiteLevel2D = (m_contSiteNode != null) ? m_contSiteNode.panelOrtho() : null;
			if (panelSiteLevel2D instanceof RvPanelOrtho) {
				bDisplayed = ((RvPanelOrtho) panelSiteLevel2D).isMainCampaignPointCloudDisplayedIfExists(project);
			}
		}

		return bDisplayed;
	}

	public void doDisplayAllProjectsMainCampaignPointClouds(boolean bDisplay, FrameType frameType) {
		doDisplayMainCampaignPointClouds(RvProjectManager.getCurrent().getProjects(true), bDisplay, frameType);
	}

	public void doDisplayMainCampaignPointCloud(IRvProject project, boolean bDisplay, FrameType frameType) {
		doDisplayMainCampaignPointClouds(RvUtil.listOf(project), bDisplay, frameType);
	}

	private void doDisplayMainCampaignPointClouds(List<IRvProject> projects, boolean bDisplay, FrameType frameType) {
		List<RvPanel> concernedPanels = new ArrayList<>();
		for (RvPanel panel : m_panels) {
			if (panel != null && panel.frameType() == frameType)
				concernedPanels.add(panel);
		}

		// The container's site-level panel is not in m_panels, so it is added here for top views.
		if (frameType == FrameType.TOP_VIEW) {
			RvPanelOrtho panel = (m_contSiteNode != null) ? m_contSiteNode.panelOrtho() : null;
			if (panel != null)
				concernedPanels.add(panel);
		}

		for (RvPanel panel : concernedPanels) {
			switch (frameType) {
			// Every POV panel is assumed to be an RvPanelPointOfView.
			case POV:
				((RvPanelPointOfView) panel).doSwitchPanoPointCloudMode(projects, bDisplay);
				break;
			case TOP_VIEW:
				// Octree display is switched before the clouds are shown or hidden.
				panel.setEnableDisplayPointCloudOctree(bDisplay);

				panel.doDisplayMainCampaignPointClouds(projects, bDisplay);
				break;

			default:
				panel.doDisplayMainCampaignPointClouds(projects, bDisplay);
				break;
			}
		}

	}

	public abstract boolean initGUIEnvironment();

	public abstract void showMessageDialog(RvTranslation text, RvTranslation title, MessageTypes type, Icon icon);

	public final void showMessageBeforeClose(RvTranslation text, RvTranslation title, MessageTypes type, Icon icon) {
		// The caller's text is wrapped as an argument of the close notice.
		RvTranslation actualMessage = new RvTranslation("MySurvey_Application.ttc.programWillNowClose", text);
		showMessageDialog(actualMessage, title, type, icon);
	}

	public abstract RvProject findOrAskForProject(Map<String, String> params, RvConfiguration config, IRvUser user);

	public abstract boolean askForConfirm(RvTranslation text, RvTranslation title, MessageTypes type);

	public abstract RvApplication.ExitCode launch(RvConfiguration config, RvProject project, Map<String, String> params);

	public abstract boolean getEditorMode();

	public abstract void showInterface(RvInterface rvInterface);

	public final void showProcessResult(RvTranslation title, RvTranslation header, String result) {
		showProcessResult(getApplicationFrame(), title, header, result);
	}

	public abstract void showProcessResult(Window owner, RvTranslation title, RvTranslation header, String result);

	@Override
	public void onEventDetection(RvDetectionEvent event) {
		// A null event or an event without progress info is ignored.
		RvDetectionProgressInfo progressInfo = event != null ? event.getProgressInfo() : null;
		if (progressInfo == null)
			return;
		processChangeInApplication(OperationType.ON_DETECTION_PROGRESS, progressInfo);
	}

	public abstract void makeScreenshotPanel(RvPanel panel);

	public abstract boolean isInitJavaFX();

}
