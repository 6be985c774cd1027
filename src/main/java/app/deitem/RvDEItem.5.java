package app.deitem;
import app.appstate.RvEditContextManager;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.localarea.RvSiteLocalAreaStructure;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;

import decision.IRvFilterable;
import java.util.Date;

import object.misc.RvPovItem;
import object.misc.RvSnapshotItem;

import octree.IRvOctreeComponent;

import pov.RvLocator;
import pov.RvPov;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;
import util.components.IRvPopupProvider;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.config.RvProjectAccessConfiguration;
import util.gen.RvBoundingBox;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.picking.RvPickElem;
import view.gen.RvPanel;
import view.pov.IRvMenuProvider;
import view.pov.RvPanelPointOfView;

////////////////////////////////////////////////////////////////////////////////
// A displayable item of the DE model.
public abstract class RvDEItem extends RvDEElement
  // Interfaces
  implements IRvFilterable,
      IRvOctreeComponent,
      IRvTableDisplayable,
      IRvTreeTableComponent,
      IRvMenuProvider,
      IRvPopupProvider {

  /**
   * Compared with the camera-to-center distance of point-like items in
   * checkIfShouldBeDisplayed_private; it is in the same units as RvUtilGeom.distance.
   */
  public static float POINT_LIKE_DISTANCE_THRESHOLD = 0.1f;

  /////////////////////////////////////////////////////////////////////////////
  // Data members

  // Name of the source locator
  protected String m_srcLocatorName;

  // Index of the selected vertex if any, -1 otherwise
  private int m_selectedVertexIndex = -1;

  // Index of the selected pivot point if any, -1 otherwise
  private int m_selectedPivotIndex = -1;

  /////////////////////////////////////////////////////////////////////////////
  // Methods

  @Override
  public boolean setSelectedPivotIndex(int s) {
    // Returns false when the index is unchanged, so the two-argument overload fires no event for a
    // no-op.
    if (m_selectedPivotIndex == s) {
      return false;
    }
    m_selectedPivotIndex = s;
    return true;
  }

  /**
   * Fires SELECTED_VERTEX_INDEX_MODIFIED only when the pivot index actually changed and bFireEvent
   * is true.
   */
  public void setSelectedPivotIndex(int s, boolean bFireEvent) {
    if (!setSelectedPivotIndex(s)) {
      return;
    }

    // Event
    if (bFireEvent) {
      this.fireEvent(RvDEItemEvent.Type.SELECTED_VERTEX_INDEX_MODIFIED, false);
    }
  }

  public RvCartesianSystem createCSFromVertex() {

    // Init
    RvCartesianSystem cartSys = new RvCartesianSystem(getTransformationMatrix());
    int i = this.selectedVertexIndex();
    // A selected index of -1 passes null, which yields the unshifted inner CS, the same as
    // createInnerCS.
    return createCSFromVertex(i == -1 ? null : this.getCopyVertex(i, true));
  }

  @Override
  public RvDENode getParent() {
    // The group serves as the parent node.
    return this.getGroup();
  }

  /**
   * With a null origin the identity is kept, so the result equals the item's own inner CS. The
   * item matrix comes first in the product; swapping the two factors would apply the shift in the
   * other frame.
   */
  public RvCartesianSystem createCSFromVertex(Points.Point3f originInInnerSyst) {

    // Create a CS from the inner CS, coherently with the editor tool
    // (which displays the CS edited in the parent CS of the item).

    // Init
    RvCartesianSystem cartSys = new RvCartesianSystem(getTransformationMatrix());

    // Shift the inner CS to the given origin
    Matrices.Mat4d mtxCart = cartSys.getTransformInnerToParent();
    Matrices.Mat4d mtx = RvMatrixTransformation.getIdentity4d();
    if (originInInnerSyst != null) {
      mtx.setTranslation(new Vectors.Vector3d(originInInnerSyst));
    }

    // Update cart sys
    mtx = RvMatrixTransformation.prod(new Matrices.Mat4d[]{mtxCart, mtx});
    cartSys.setMatInnerToParentCS(mtx);

    // Return
    return cartSys;
  }

  public RvCartesianSystem createInnerCS() {
    return createCSFromVertex(null);
  }

  /**
   * Remove the shape element detected as best under the mouse front line, if
   * any.
   *
   * @param editContextManager edit context manager
   * @param bRecalculateShape whether the shape is recalculated
   */
  public void removeSelectedBestElement(RvEditContextManager editContextManager, boolean bRecalculateShape) {

    // Init
    boolean bSomethingWasDone = false;

    // Best picked element
    RvPickElem pickElem = getSelectedBestElement();
    // Only scene picks with a real index act. Anything else changes nothing and fires no event.
    if (pickElem != null
        && pickElem.containerType == RvPickElem.ContainerType.SCENE
        && pickElem.index != -1) {
      switch (pickElem.type) {
        // The selected vertex index and the selection are cleared before removal, so neither
        // refers to a vertex that is gone or has been renumbered.
        case VERTEX:

          // Reset the vertex index
          m_selectedVertexIndex = -1;

          // Reset the selection
          this.getSelectedElements().reset();

          // Set modified
          this.setDateModified(new Date(), false);

          // Remove
          this.removeVertex(editContextManager, pickElem.index, bRecalculateShape);
          bSomethingWasDone = true;
          break;
        // Edge removal leaves m_selectedVertexIndex as it is.
        case EDGE:

          // Reset the selection
          this.getSelectedElements().reset();

          // Set modified
          this.setDateModified(new Date(), false);

          // Remove
          this.removeEdge(editContextManager, pickElem.index, bRecalculateShape);
          bSomethingWasDone = true;
          break;
        // Faces only log, so bSomethingWasDone stays false and no event is fired.
        case FACE:

          Rvlog.logger.debug("removeSelectedBestElement not implemented yet for faces");
          break;
      }
    }
    // Event
    if (bSomethingWasDone) {
      // RECALCULATE_SHAPE goes out before VERTEX_REMOVED. VERTEX_REMOVED is fired for edge removal
      // too.
      if (bRecalculateShape) {
        fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
      }
      fireEvent(RvDEItemEvent.Type.VERTEX_REMOVED, false);
    }
  }

  @Override
  public boolean checkIfShouldBeDisplayed(RvPanel panel) {
    boolean bshouldBeDisplayed = checkIfShouldBeDisplayed_private(panel);

    // Return
    return bshouldBeDisplayed;
  }

  /**
   * Gates are checked in order and the first failure returns false: validity, snapshot, frame
   * options, UHD, point distance, show mode, then detailed criteria.
   */
  protected boolean checkIfShouldBeDisplayed_private(RvPanel panel) {

    // Check
    // Invalid object case
    if (panel == null
        || !this.isValid()) {
      return false;
    }

    // Snapshot items available in the POV are not displayed
    if (this instanceof RvSnapshotItem) {
      // Snapshot items available in the POV are hidden in every frame type.
      RvSnapshotItem snapshot = (RvSnapshotItem) this;
      if (snapshot.isAvailableInPOV()) {
        return false;
      }
    }

    // Options
    switch (panel.frameType()) {
      case POV_FRAME:
        if (!this.isDrawnOnPovView()) {
          return false;
        }
        // Pov item
        if (this instanceof RvPovItem) {
          // Init
          RvPovItem povItem = (RvPovItem) this;
          // A POV item with no locator skips the project check. A foreign-project item is hidden
          // unless foreign station display is allowed.
          RvLocator locatorAttachedToPov = povItem.locator();
          RvPanelPointOfView povPanel = (RvPanelPointOfView) panel;
          RvLocator locatorAttachedToPanel;
          boolean bSameProject;

          // If pov item is related to another project we need the appstate right
          if (locatorAttachedToPov
              != null
              && povPanel != null) {

            // Case panel is pov frame
            locatorAttachedToPanel = povPanel.locator();

            // Same project ?
            bSameProject = RvProjectManager.belongToTheSameProject(locatorAttachedToPanel,
                locatorAttachedToPov);

            // If wrong project case
            if (!bSameProject
                && !appState().allowForeignStationsDisplay()) {

              // Return
              return false;
            }
          }
        }
        break;

        // Top view case

      case TOP_VIEW_FRAME: {
        if (!this.isDrawnOnTopView()) {
          return false;
        }

        // The top view needs a hooked node. Without one, nothing is displayed.
        RvSiteStructureNode hookedNode = panel.getHookedNode();

        if (hookedNode == null) {
          return false;
        }

        boolean bAPrioriDisplayable = false;
        // Pov item case
        if (this instanceof RvPovItem) {
          bAPrioriDisplayable = false;
          RvPovItem povItem = (RvPovItem) this;

          RvLocator locatorAttachedToPov = povItem.locator();
          // == In this case, the secondary conditions also have to be checked
          // equal or foreign (with altitude or name equality control)
          // and not contained in the node : non-displayable
          if (locatorAttachedToPov != null) {
            // Case : station is in the same project & in the node
            bAPrioriDisplayable = hookedNode.containsLocatorAtThisLevel(locatorAttachedToPov);

            // A POV item not at this node's level can still show, but only in site mode, with
            // foreign display allowed or forced, and when it belongs to another project.
            if (!bAPrioriDisplayable
                && RvProjectManager.getCurrent().isModeSite()
                && (appState().allowForeignStationsDisplay()
                || appState().forceForeignStationsDisplay())
                // Case : station is in another project
                && !RvProjectManager.belongToTheSameProject(locatorAttachedToPov, hookedNode)) {

              RvProjectAccessConfiguration projectConf =
                  RvProjectManager.getCurrent().getMainProject().getAccessConfig();
              // Altitude condition
              boolean isAltitudeOK =
                  !projectConf.is_ForeignLocatorAltitudeCompliantMode()
                  || hookedNode.locatorIsSimilarAltitude(locatorAttachedToPov);

              // Name condition
              boolean isMapNameOK =
                  !projectConf.is_ForeignLocatorMapNameCompliantMode()
                  || hookedNode.locatorBelongsToEquallyNamedMap(locatorAttachedToPov);

              // Station is displayable if all conditions are met
              bAPrioriDisplayable = (isAltitudeOK && isMapNameOK);
            }
          }
        } // Else condition : the instance is a DEItem but not a povItem
        else {
          // Case DEItem
          RvBoundingBox hookedNodeBB = hookedNode.getBoundingBox();
          if (!RvBoundingBox.isValid(hookedNodeBB)) {
            return false;
          }
          RvBoundingBox myBB = getBoundingBox();
          if (!RvBoundingBox.isValid(myBB)) {
            return false;
          }

          // Both boxes must be valid. The intersection uses the transition matrix between the two
          // projects, so boxes from different projects are compared in one frame.
          bAPrioriDisplayable = myBB.intersects(hookedNodeBB,
              (RvProjectManager.getTransitionMatrix(hookedNode.getRelatedProject(),
              this.getRelatedProject())));
        }
        if (!bAPrioriDisplayable) {
          return false;
        }
        break;
      }

      case SPHERIC_3D_FRAME:
        if (!this.isDrawnOn3DView()) {
          return false;
        }
        break;

      // Any other frame type is rejected here, so the show-mode switches below only ever see the
      // three frame types above.
      default:
        return false;
    }

    // UHD case : if no UHD element associated to this item, we discard it
    RvPov pov = panel.canvas().getPointOfView();
    RvLocator locator = pov != null ? pov.usedLocator() : null;
    // When the current locator is UHD, items with no UHD element are hidden.
    if (locator != null
        && locator.isUHD()
        && !this.isDisplayableInUHD()) {
      return false;

    }

    // If too close point case, we discard it
    if (isPointLike()) {
      Points.Point3d eye = panel.canvas().getCameraCoordinates(this.getRelatedProject());
      // Point-like items are hidden when the camera is nearer to their center than this threshold,
      // so the marker does not fill the view.
      if (RvUtilGeom.distance(getCenter(), eye) < RvDEItem.POINT_LIKE_DISTANCE_THRESHOLD) {
        return false;
      }
    }

    // Init
    boolean bMustBeDisplayed_firstPass = false;

    // Level of availability depending on PM mode and DE display mode
    RvLocator stdVersionLocator = locator != null ? locator.getPreferStandardVersion() : null;
    RvLocator UHDVersionLocator = locator != null ? locator.getPreferHighResoVersion() : null;
    // True when the source locator name matches either the standard or the high-resolution version
    // of the current locator. It is false when there is no locator or when m_srcLocatorName is
    // null.
    boolean bSourceLocatorIsCostationedWithCurrentLocator =
        ((UHDVersionLocator != null
        && UHDVersionLocator.name().equals(m_srcLocatorName))
        || (stdVersionLocator != null
        && stdVersionLocator.name().equals(m_srcLocatorName)));

    // ************* According to show mode **************
    switch (showMode()) {
      // POV frame rules by mode: CURRENT needs a POV, STANDARD and ASSOCIATED_OR_STANDARD need a
      // co-stationed source, ASSOCIATED needs a non-co-stationed source, and ALL and UHD never
      // show. In the top view, every mode but UHD shows. In the 3D view, every mode but STANDARD
      // shows. An unknown mode hides the item.
      case ONLY_CURRENT:

        switch (panel.frameType()) {
          case POV_FRAME:
            if (pov != null)
            {
              bMustBeDisplayed_firstPass = true;
            }
            break;
          case TOP_VIEW_FRAME:
            bMustBeDisplayed_firstPass = true;
            break;
          case SPHERIC_3D_FRAME:
            bMustBeDisplayed_firstPass = true;
            break;
          case OBJECT_PREVIEW_3D_FRAME:
            bMustBeDisplayed_firstPass = false;
            break;
          default:
            break;
        }
        break;
      case ONLY_STANDARD:

        // Only if source locator is currently viewed locator
        switch (panel.frameType()) {
          case POV_FRAME:
            if (pov != null && bSourceLocatorIsCostationedWithCurrentLocator) {
              bMustBeDisplayed_firstPass = true;
            } else {
              bMustBeDisplayed_firstPass = false;
            }
            break;
          case TOP_VIEW_FRAME:
            bMustBeDisplayed_firstPass = true;
            break;
          case SPHERIC_3D_FRAME:
            bMustBeDisplayed_firstPass = false;
            break;
          case OBJECT_PREVIEW_3D_FRAME:
            bMustBeDisplayed_firstPass = false;
            break;
          default:
            break;
        }
        break;
      case ONLY_ASSOCIATED:
        // Only if source locator is not the used locator
        switch (panel.frameType()) {
          case POV_FRAME:
            if (pov != null && !bSourceLocatorIsCostationedWithCurrentLocator) {
              bMustBeDisplayed_firstPass = true;
            } else {
              bMustBeDisplayed_firstPass = false;
            }
            break;
          case TOP_VIEW_FRAME:
            bMustBeDisplayed_firstPass = true;
            break;
          case SPHERIC_3D_FRAME:
            bMustBeDisplayed_firstPass = true;
            break;
          case OBJECT_PREVIEW_3D_FRAME:
            bMustBeDisplayed_firstPass = false;
            break;
          default:
            break;
        }
        break;
      case ONLY_ASSOCIATED_OR_STANDARD:
        switch (panel.frameType()) {
          case POV_FRAME:
            if (pov != null && bSourceLocatorIsCostationedWithCurrentLocator) {
              bMustBeDisplayed_firstPass = true;
            } else {
              bMustBeDisplayed_firstPass = false;
            }
            break;
          case TOP_VIEW_FRAME:
            bMustBeDisplayed_firstPass = true;
            break;
          case SPHERIC_3D_FRAME:
            bMustBeDisplayed_firstPass = true;
            break;
          case OBJECT_PREVIEW_3D_FRAME:
            bMustBeDisplayed_firstPass = false;
            break;
          default:
            break;
        }
        break;
      case ALL:

        switch (panel.frameType()) {
          case POV_FRAME:
            bMustBeDisplayed_firstPass = false;
            break;
          case TOP_VIEW_FRAME:
            bMustBeDisplayed_firstPass = true;
            break;
          case SPHERIC_3D_FRAME:
            bMustBeDisplayed_firstPass = true;
            break;
          case OBJECT_PREVIEW_3D_FRAME:
            bMustBeDisplayed_firstPass = false;
            break;
          default:
            break;
        }
        break;
      case ONLY_UHD:
        switch (panel.frameType()) {
          case POV_FRAME:
            bMustBeDisplayed_firstPass = false;
            break;
          case TOP_VIEW_FRAME:
            bMustBeDisplayed_firstPass = false;
            break;
          case SPHERIC_3D_FRAME:
            bMustBeDisplayed_firstPass = true;
            break;
          case OBJECT_PREVIEW_3D_FRAME:
            bMustBeDisplayed_firstPass = false;
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }

    // If any failed test
    if (!bMustBeDisplayed_firstPass) {
      return false;
    }

    // If no locator, no need to go further
    if (locator == null) {
      return true;
    }

    // ************* According to display criteria **************
    // Selected case: always drawn
    if (isSelected()) {
      return true;
    }

    // General test
    if (!isDrawnOnPovView()) {
      return false;
    }

    // Init
    boolean bMustBeDisplayed = false;

    // Detailed criteria
    if (fulfilsDisplayDetailedCriteria(panel)) {
      bMustBeDisplayed = true;
    }

    // Drawn if any condition succeeds
    return bMustBeDisplayed;
  }

  /**
   * Returns false when the POV has no used locator. The nearest-levels criterion is tested before
   * checking whether site local areas exist. Without SLAs, only the distance threshold applies.
   * With SLAs, the planar threshold must pass first, and then criteria other than the two SLA ones
   * accept the item.
   */
  public boolean fulfilsDisplayDetailedCriteria(RvPanel panel) {
    // Std
    RvPov pov = panel.canvas().getPointOfView();
    RvLocator locatorAttachedToPov = null;
    if (pov != null) {
      locatorAttachedToPov = pov.usedLocator();
    }
    // Shortcut
    if (locatorAttachedToPov == null) {
      return false;
    }

    // ********** According to display criteria ***********
    RvSiteStructure siteStructure = this.getRelatedSiteStructure();
    RvSiteLocalAreaStructure siteLocalAreaStructure =
        siteStructure != null ? siteStructure.getSiteLocalAreaStructure() : null;

    // Display detailed criteria
    if (panel.displayDetailedCriteria
        == RvPanel.DisplayCriteria.DISPLAY_NEAREST_LEVELS_WITH_PLANAR_DISTANCE_THRESHOLD) {
      return RvDEItemHelper.fulfilsDisplayDetailedCriteria_nearestLevelsWithPlanarDistanceThreshold(this, panel);
    } // No SLA
    else if (siteLocalAreaStructure == null
        || siteLocalAreaStructure.isEmpty()) {
      return RvDEItemHelper.fulfilsDisplayDetailedCriteria_distanceThreshold(this, panel);
    } // With SLAs
    else {
      // Apply planar distance threshold
      if (!RvDEItemHelper.fulfilsDisplayDetailedCriteria_planarDistanceThreshold(this, panel)) {
        return false;
      }

      // Apply display criteria
      else if (panel.displayDetailedCriteria == RvPanel.DisplayCriteria.DISPLAY_ATTACHED_SITE_LOCAL_AREAS) {
        return RvDEItemHelper.fulfilsDisplayDetailedCriteria_attachedSiteLocalAreas(this, panel);
      } else if (panel.displayDetailedCriteria == RvPanel.DisplayCriteria.DISPLAY_NEAREST_SITE_LOCAL_AREAS) {
        return RvDEItemHelper.fulfilsDisplayDetailedCriteria_nearestSiteLocalAreas(this, panel);
      } // Other criteria: accepted
      else {
        return true;
      }
    }
  }
}
