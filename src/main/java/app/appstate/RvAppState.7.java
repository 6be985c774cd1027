package app.appstate;
import algo.detection.RvDetectionListener;
import app.RvPovChangedEvent;
import app.de.RvDEElement;
import app.project.RvProject;
import app.project.RvProjectListener;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;
import calibration.RvImagePanelListener;
import io.project.IRvProject;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.swing.JComponent;
import object.misc.RvSnapshotItem;
import org.jogamp.vecmath.Point3f;

import pov.BestVisibleLocatorHelper;
import pov.LocImageType;
import pov.RvLocator;
import pov.RvPov;
import rv3D.Nullable;
import settings.RvGraphicalSettings;

import tasks.RvTask;
import tuples.Points;
import tuples.Vectors;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.site.RvSiteStructureHelper;
import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.gen.RvPanelListener;
import view.ortho.RvPanelOrtho;
import view.pov.RvPanelPointOfView;
import view.sitelevel.RvSiteNodeContainer;
import view.threed.RvPanel3D;

public abstract class RvAppState implements RvPanelListener, RvImagePanelListener, RvProjectListener,
    RvDetectionListener {
  /**
   * Read at each transition request, so changes apply to the next locator change.
   */
  public static boolean SETTING_WITH_SMOOTH_TRANSITION = true;

  /**
   * A set, so a panel is held at most once and iteration order is not defined.
   */
  private final Set<RvPanel> m_panels = new HashSet<>();
  @Nullable
  private RvSiteNodeContainer m_contSiteNode = null;

  public enum FrameType {
    POV, TOP_VIEW, VIEW3D, UNKNOWN
  }

  public void locateCamera3DOnKeyPlan() {
    RvPanel3D panel3D = getMainPanel3D();
    if (panel3D == null) {
      return;
    }
    RvProject activeProject = RvSelectionManager.getActiveProject();
    Points.Point3d cameraCenterCommonSys = panel3D.canvas().getCameraCoordinates(null);
    RvSiteStructureNode siteLevel = RvSiteStructureHelper.autoDetectLevel(cameraCenterCommonSys);
    // When the camera is not inside any level, the plan shown in the top view is used instead.
    if (siteLevel == null) {
      Rvlog.logger.info("Unable to found any level for current camera position. Try keep displayed plan");
      RvPanel topView = getMainPanelOfType(FrameType.TOP_VIEW);
      if (topView instanceof RvPanelOrtho) {
        siteLevel = ((RvPanelOrtho)topView).siteStructureNode();
      }
    }

    if (siteLevel != null) {
      RvSelectionManager.getCurrent().setSelectedSiteStructureNode(siteLevel);
      if (siteNodeContainer() != null) {
        // The camera position is converted from the common system to the project's data system
        // before going to the level.
        siteNodeContainer().goToSiteLevel(siteLevel, IRvProject.common2Data(cameraCenterCommonSys, activeProject),
            activeProject, true);
      }
      activeProject.getSiteStructure().fireEventSiteStructureNodeSelectionModified(siteLevel);
    } else {
      Rvlog.logger.error("Unable to locate on a plan the camera position");
    }
  }

  private RvSiteStructurePov findSiteStructurePOV(RvLocator locator) {
    if (locator == null) {
      return null;
    }
    RvSiteStructurePov povNode = locator.siteStructurePov();
    // Fallback lookup: a locator without its own POV node is matched by its standard version's
    // name in its project's site structure.
    if (povNode == null && locator.getStandardVersion() != null) {
      IRvProject project = RvProjectManager.getRelatedProject(locator);
      RvSiteStructure siteStructure = project.getSiteStructure();
      povNode = siteStructure.getPovNodeByName(locator.getStandardVersion().getName());
    }
    return povNode;
  }

  private RvSiteStructureNode findSiteStructureNode(RvLocator locator) {
    RvSiteStructurePov povNode = findSiteStructurePOV(locator);
    if (povNode != null) return povNode.getParent();
    return null;
  }

  private RvLocator applyLocateInfo(RvDEElement.LocateInfo locateInfo, boolean bAllowUHDs) {
    if (locateInfo == null) return null;
    // check if there is a panel displaying this locator
    // if yes ==> synchronize
    List<Integer> panelsToProcess = new ArrayList<>();
    if (!RvUtil.isNullOrEmpty(m_panels)) {
      int ctr = 0;
      for (RvPanel panel : m_panels) {
        RvLocator loc = null;
        RvPov pov = panel.canvas().getPointOfView();
        if (pov != null) {
          loc = pov.usedLocator();
          // Panels are matched by equivalentOrPartner, not identity, so a panel showing a partner
          // of the requested locator is also re-aimed.
          if (loc != null && loc.equivalentOrPartner(locateInfo.m_locator)) {
            panelsToProcess.add(ctr);
          }
        }
        ctr++;
      }
    }
    if (!panelsToProcess.isEmpty()) {
      // get back location
      List<RvPanel> panels = panels();
      for (Integer integer : panelsToProcess) {
        // Indices are positions in the iteration of m_panels, a HashSet, and are read back through
        // panels(), so both must yield the panels in the same order.
        int ind = integer;
        RvPanel panel = panels.get(ind);
        Points.Point3d eye = panel.canvas().getCameraCoordinates(null);
        panel.canvas().setLookAt(eye, null, locateInfo.m_ptTarget, locateInfo.m_project, true, false);

        if (locateInfo.m_dFOV != null) {
          // Clamps the requested field of view into the canvas range, e.g. 120 with a range of 20
          // to 90 gives 90, and 10 gives 20.
          Double fovToSet_corr = Math.max(Math.min(locateInfo.m_dFOV.doubleValue(), panel.canvas().fieldOfViewMax()),
              panel.canvas().fieldOfViewMin());
          panel.canvas().setFieldOfView(fovToSet_corr);
        }

        RvPanel panel1 = panel;
        if (panel1 instanceof RvPanelPointOfView) {
          RvPanelPointOfView pov = (RvPanelPointOfView)panel1;
          RvPanelPointOfView view = (RvPanelPointOfView)panel1;
          // Reached when the panel shows an equivalent or partner locator rather than the same
          // instance; its SCAN/UHD mode is then reset with null before re-aiming.
          if (locateInfo.m_locator != view.locator()) {
            pov.switchLocatorSCANUHDMode(null);
          }
        }
        processChangeInApplication(OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, panel);
      }
    } else {
      // otherwise reuse the latest active point of view panel
      RvPanelPointOfView latestActive = RvPanelPointOfView.getLatestActive();
      if (latestActive != null) {
        Double fovToSet_corr = (locateInfo.m_dFOV != null)
            ? Double.valueOf(
                Math.max(Math.min(locateInfo.m_dFOV.doubleValue(), latestActive.canvas().fieldOfViewMax()),
                    latestActive.canvas().fieldOfViewMin()))
            : null;
        // A preferred or active high resolution mode is reset before the locator change, so the
        // reused panel does not carry it over.
        if (latestActive.isHighReso() || latestActive.isHighResoLocatorPreferred())
        {
          latestActive.switchLocatorSCANUHDMode(null);
        }
        changeLocatorInPanel(latestActive, locateInfo.m_locator, locateInfo.m_ptTarget, locateInfo.m_project, true,
            fovToSet_corr, null, 0, null);
      }
    }
    return locateInfo.m_locator;
  }

  public RvLocator showElementInImposedPov(RvDEElement element, RvLocator imposedLocator,
      Points.Point3d imposedPointInSightInItemDataSys) {
    if (element == null) return null;

    RvDEElement.LocateInfo locateInfo = element.getBestLocateInfo(imposedLocator, imposedPointInSightInItemDataSys);
    if (locateInfo == null) return null;
    // The element is made visible on POV views before locating so it shows up once the panel
    // moves.
    if (!element.isDrawnOnPovView()) {
      element.setDrawnOnPovView(true, true);
    }

    return applyLocateInfo(locateInfo, false);
  }

  public RvLocator locateToBasicClosestStation(RvDEElement element) {
    if (element == null) return null;

    RvBoundingBox bb = element.getBoundingBox();
    if (!RvBoundingBox.isValid(bb)) return null;

    RvProject project = element.getRelatedProject();
    RvSiteStructure siteStructure = (project != null) ? project.getRelatedSiteStructure() : null;
    if (siteStructure == null) return null;

    // Uses the locator closest to the bounding box center; requires a valid box and a site
    // structure.
    RvLocator srcLoc = BestVisibleLocatorHelper.calculateClosestLocator(bb.center(), project, siteStructure, false);
    RvDEElement.LocateInfo locateInfo = element.getBestLocateInfo(srcLoc, null);
    if (locateInfo == null) return null;
    if (!element.isDrawnOnPovView()) {
      element.setDrawnOnPovView(true, true);
    }

    return applyLocateInfo(locateInfo, false);
  }

  public boolean showPlan() {
    return false;
  }

  public RvLocator showElementInPov(RvDEElement element, Points.Point3d imposedPointInSightInItemDataSys,
      boolean bAllowUHDs, boolean bFindBestLocator) {
    if (element == null) return null;

    RvLocator srcLoc = element.getBestVisibleLocator(true, !bFindBestLocator, true);

    Points.Point3d suggestedPointInSight = imposedPointInSightInItemDataSys;
    // Without an imposed point, the element's bounding box center is used as the point in sight.
    if (suggestedPointInSight == null) {
      Point3f centerBB = element.getCenterBB();
      if (centerBB != null) {
        suggestedPointInSight = new Points.Point3d(centerBB);
      }
    }
    RvDEElement.LocateInfo locateInfo = element.getBestLocateInfo(srcLoc, suggestedPointInSight);
    if (locateInfo == null) return null;
    if (!element.isDrawnOnPovView()) {
      element.setDrawnOnPovView(true, true);
    }

    return applyLocateInfo(locateInfo, false);
  }

  public void showSnapshot(RvSnapshotItem snapshotItem, Points.Point3d pointInSight, Double fieldOfView,
      RvPanel sourcePanel) {
    RvLocator hookedLocator = snapshotItem.getHookedLocator();
    RvProject refProject = snapshotItem.getRelatedProject();
    // Only snapshots available in POV and hooked to a non-POI locator are shown in a POV panel;
    // all others go to the 3D view.
    boolean bShowInPOV = (snapshotItem.isAvailableInPOV()) && (hookedLocator != null) && !hookedLocator.isPOI();
    // Field of view priority: the explicit argument, then the source panel's current value, then
    // the value stored in the snapshot.
    double fov = (fieldOfView != null) ? fieldOfView.doubleValue()
        : ((sourcePanel != null) ? sourcePanel.canvas().fieldOfView() : snapshotItem.fieldOfView());
    Points.Point3d pointAt = (pointInSight != null) ? pointInSight
        : new Points.Point3d(snapshotItem.getPointInSight(false));
    Points.Point3d eye = new Points.Point3d(snapshotItem.getCenter());

    if (bShowInPOV) {
      RvCanvas3D canvas = (sourcePanel != null) ? sourcePanel.canvas() : null;
      RvPov pov = (canvas != null) ? canvas.getPointOfView() : null;
      if (pov != null) {
        RvLocator loc = pov.usedLocator();
        // Locators are compared by name; when the panel already shows the hooked locator, only the
        // direction and FOV change and the eye stays put.
        if ((loc != null) && loc.name().equals(hookedLocator.name())) {
          canvas.setFieldOfView(fov);
          canvas.setLookAt(canvas.getCameraCoordinates(null), null, pointAt, refProject, true, false);
          processChangeInApplication(app.appstate.RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, this);
        } else {
          RvConfigurationManager params = new RvConfigurationManager();
          params.setConfigurationItem("COMPONENT", sourcePanel);
          params.setConfigurationItem("LOCATOR", hookedLocator);
          params.setConfigurationItem("SMOOTH MODE", Boolean.valueOf(SETTING_WITH_SMOOTH_TRANSITION));
          params.setConfigurationItem("SET FOV", Double.valueOf(fov));
          params.setConfigurationItem("POINT AT", pointAt);
          params.setConfigurationItem("POINT AT REF PROJECT", refProject);
          processChangeInApplication(app.appstate.RvAppState.OperationType.CHANGE_LOCATOR_IN_CURRENT_WINDOW, params);
        }
      } else {
        setPanoramicSettingInPOV(hookedLocator, pointAt, refProject, fov);
      }
    } else {
      setPanoramicSettingIn3D(eye, pointAt, refProject);
    }
  }

  public void setPanoramicSettingIn3D(Points.Point3d eye, Points.Point3d pointInSight, IRvProject refProject) {
    RvPanel3D panel3D = getMainPanel3D();
    if (panel3D == null) {
      return;
    }

    Points.Point3d pointAt = pointInSight;
    if (pointAt == null) {
      Vectors.Vector3d direction = new Vectors.Vector3d();
      Vectors.Vector3d up = new Vectors.Vector3d();
      Points.Point3d position = new Points.Point3d();
      panel3D.canvas().getLookAtParameters(direction, position, up, refProject);
      // Without a target, the view keeps the current direction from the new eye, i.e. target = eye
      // + direction.
      pointAt = RvUtilGeom.additionne(eye, direction);
    }

    // The pivot is set to the eye so later rotations turn the camera around the viewer rather than
    // around a scene point.
    panel3D.canvas().setRotationPivot(eye, refProject);
    panel3D.canvas().setLookAt(eye, refProject, pointAt, refProject, false, true);
    panel3D.refreshMoveType();
    performAfterAction(OperationType.FORCE_SHOW_3DVIEW, panel3D);
  }

  /**
   * Change the display
   */
  public void setPanoramicSettingInPOV(RvLocator srcLoc, Points.Point3d pointInSight, //
      RvProject refProject, double fieldOfView) {
    if (srcLoc == null) return;
    // find the panels that need to swap
    List<RvPanel> panelsToProcess = new ArrayList<>();
    if (!RvUtil.isNullOrEmpty(m_panels)) {
      for (RvPanel panel : m_panels) {
        RvLocator loc = null;
        RvPov pov = panel.canvas().getPointOfView();
        if (pov != null) {
          loc = pov.usedLocator();
          // Panels already showing a locator with the same name are re-aimed in place, keeping
          // their eye position.
          if (loc != null && loc.name().equals(srcLoc.name())) {
            panelsToProcess.add(panel);
          }
        }
      }
    }
    if (!panelsToProcess.isEmpty()) {
      for (RvPanel panel : panelsToProcess) {
        Points.Point3d eye = panel.canvas().getCameraCoordinates(null);

        panel.canvas().setFieldOfView(fieldOfView);
        panel.canvas().setLookAt(eye, null, new Points.Point3d(pointInSight), refProject, true, false);

        processChangeInApplication(app.appstate.RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, panel);
      }
      // Returning here keeps a new POV panel from being opened when an existing one was updated.
      return;
    }

    RvConfigurationManager mgr2 = new RvConfigurationManager();
    mgr2.setConfigurationItem("LOCATOR", srcLoc);
    boolean bSmoothMode = true;
    if (!SETTING_WITH_SMOOTH_TRANSITION) {
      bSmoothMode = false;
    }
    mgr2.setConfigurationItem("SMOOTH MODE", Boolean.valueOf(bSmoothMode));
    mgr2.setConfigurationItem("SET FOV", Double.valueOf(fieldOfView));
    mgr2.setConfigurationItem("POINT AT", new Points.Point3d(pointInSight));
    mgr2.setConfigurationItem("POINT AT REF PROJECT", refProject);
    // A newly requested panel never asks for the high resolution version.
    mgr2.setConfigurationItem("TAKE HIGH RESO VERSION", Boolean.valueOf(false));
    Object result = this.processChangeInApplication(app.appstate.RvAppState.OperationType.SET_POV_PANEL, mgr2);
    if (result instanceof RvPanelPointOfView) {
      RvPanelPointOfView p = (RvPanelPointOfView)result;
      panelsToProcess.add(p);
    }
  }

  private RvPanelPointOfView createPointOfViewPanel(RvLocator destinationLocator,
      boolean bTakeHighResoVersionIfExists) {
    RvPanelPointOfView SSWin = null;
    Runtime r = Runtime.getRuntime();
    SSWin = new RvPanelPointOfView(destinationLocator, this, bTakeHighResoVersionIfExists,
        RvGraphicalSettings.SETTING_WITH_KEYPLAN && !RvGraphicalSettings.SETTING_MODE_SANS_ECHEC_SINGLE_VIEW);
    if (destinationLocator != null) {
      // Item edition is enabled only for panels opened on a locator.
      SSWin.setAllowItemEdition(true);
    }
    r.freeMemory();

    // The panel is registered and wired to listeners before plugMeToApp and before the site node
    // container is updated.
    registerPanel(SSWin);
    addDEItemListener(SSWin);
    addListener(SSWin);
    SSWin.canvas().plugMeToApp();

    updatePointOfViewItemInSiteNodeContainer(destinationLocator);

    return SSWin;
  }

  //////////////////////
  // SITE NODE PANEL ///
  //////////////////////
  public RvSiteNodeContainer createSiteNodeContainer(URL siteLevelUrl) {
    RvSiteNodeContainer siteNodeContainer = null;
    siteNodeContainer = new RvSiteNodeContainer(siteLevelUrl, this);
    siteNodeContainer.panelOrtho().setWithBackButton(false);
    // Replaces any previously tracked site node container.
    m_contSiteNode = siteNodeContainer;

    return siteNodeContainer;
  }

  public RvPanelPointOfView setPovPanel(RvConfigurationManager mgr) {
    // Any listener result other than TRUE vetoes the change and nothing is created; the result
    // must be a non-null Boolean or the cast fails.
    if (!((Boolean)this.processChangeInApplication(app.appstate.RvAppState.OperationType.BEFORE_SET_POV_PANEL, mgr))
        .booleanValue()) return null;

    RvLocator oldLocator = null;
    RvPanelPointOfView concernedComponent = mgr.get("COMPONENT", RvPanelPointOfView.class);
    if (concernedComponent == null) {
      concernedComponent = RvPanelPointOfView.getLatestActive();
    }
    boolean bSmooth = mgr.getBoolean("SMOOTH MODE", true);
    RvLocator concernedLocator = (RvLocator)mgr.get("LOCATOR", RvLocator.class);
    Points.Point3d pointAt = null;
    try {
      // A failure reading POINT AT is logged and the point stays null.
      pointAt = (Points.Point3d)mgr.getConfigurationItem("POINT AT");
    } catch (Exception e) {
      Rvlog.logger.error("POINT AT : generated an error !!!");
    }
    IRvProject refProject = (IRvProject)mgr.getConfigurationItem("POINT AT REF PROJECT");
    // A missing or non-positive FOV (default -1) becomes null, which keeps the panel's current
    // field of view.
    double givenFov = mgr.getDouble("SET FOV", -1.0D);
    Double fov = (givenFov > 0.0D) ? Double.valueOf(givenFov) : null;
    RvTask task = (RvTask)mgr.getConfigurationItem("TASK");
    int dedicatedTaskProgression = 0;
    if (task != null) {
      // When a TASK is given, DEDICATED TASK PROGRESSION must also be present as an Integer.
      dedicatedTaskProgression = ((Integer)mgr.getConfigurationItem("DEDICATED TASK PROGRESSION")).intValue();
    }
    if (concernedComponent == null) {
      // No target panel and no latest active panel: a new one is created, taking the UHD version
      // when the locator is UHD, and oldLocator stays null.
      concernedComponent = createPointOfViewPanel(concernedLocator,
          (concernedLocator != null) ? concernedLocator.isUHD() : false);
    } else {
      oldLocator = (concernedComponent.canvas().getPointOfView() != null)
          ? concernedComponent.canvas().getPointOfView().usedLocator() : null;
      changeLocatorInPanel(concernedComponent, concernedLocator, pointAt, refProject, bSmooth, fov, task,
          dedicatedTaskProgression, null);
    }
    fireEventLocatorChangedInPanel(concernedComponent, (RvLocator)oldLocator, concernedLocator);
    performAfterAction(OperationType.AFTER_SET_POV_PANEL, concernedComponent);
    return concernedComponent;
  }

  private void changeLocatorInPanel(JComponent panel, //
      RvLocator destinationLocator, Points.Point3d pointAt, IRvProject refProject, //
      boolean bSmoothTransition, Double fovToSet, RvTask taskProgress, int dedicatedTaskProgression,
      @Nullable LocImageType imgtype) {
    if (panel instanceof RvPanelPointOfView) {
      RvConfigurationManager mgr = new RvConfigurationManager();
      mgr.setConfigurationItem("COMPONENT", panel);
      mgr.setConfigurationItem("LOCATOR", destinationLocator);

      if (!((Boolean)processChangeInApplication(app.appstate.RvAppState.OperationType.BEFORE_SET_POV_PANEL, mgr))
          .booleanValue()) {
        return;
      }
      RvPanelPointOfView currWin = (RvPanelPointOfView)panel;
      currWin.setDisplayedLocator(destinationLocator, pointAt, refProject, bSmoothTransition, fovToSet, imgtype, null,
          false);
    }
    else if (panel instanceof RvPanel3D) {
      // 3D panels are left unchanged
    } else if (panel instanceof RvPanelOrtho) {
      RvPanelOrtho currWin = (RvPanelOrtho)panel;
      // For an ortho panel the destination locator is ignored; its highlighted locator, if any, is
      // opened in a new POV window and the highlight is cleared.
      if (currWin.getHighlightedLocator() != null) {
        processChangeInApplication(app.appstate.RvAppState.OperationType.CREATE_POV_WINDOW,
            currWin.getHighlightedLocator());
        currWin.setHighlightedLocator(null);
      }
    }
  }

  //////////////////////
  // SITE NODE PANEL ///
  //////////////////////
  private void processSiteNodeContainerRemoval(RvSiteNodeContainer componentToRemove) {
    componentToRemove = null;
    m_contSiteNode = null;
  }

  public void fireEventLocatorChangedInPanel(RvPanelPointOfView concernedPanel, RvLocator oldLocator,
      RvLocator newLocator) {
    // The old locator is deactivated before the new one is activated, so when both are the same
    // locator it ends up active.
    if (oldLocator != null) {
      oldLocator.setIsActiveInPanel(false, concernedPanel);
    }
    if (newLocator != null) {
      newLocator.setIsActiveInPanel(true, concernedPanel);
    }
    RvPovChangedEvent event = null;
    for (RvAppStateListener listener : getListeners()) {
      // The event is built only if there is at least one listener, and that single instance is
      // shared by all of them.
      if (event == null) {
        event = new RvPovChangedEvent(oldLocator, newLocator, concernedPanel);
      }
      listener.locatorChangedInPanelPointOfView(event);
    }
  }

}
