package app.deitem;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.site.RvTransformations;

import clash.RvClashManager;

import decision.IRvFilterable;
import demolition.RvClippingManager;
import demolition.RvDemoManager;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import object.misc.RvSnapshotItem;

import octree.IRvOctreeComponent;
import octree.RvOctreeContext;
import octree.RvOctreeNode;

import pov.RvLocator;

import properties.IProperty;
import properties.PM_Helper;

import rv3D.NotNull;
import rv3D.Nullable;
import settings.RvColorSettings;
import settings.RvGraphicalSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;
import util.components.IRvPopupProvider;
import util.components.properties.RvPropertyComponent;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.ILineWriter;
import util.gen.RvUtil;
import util.gen.RvUtilFrom;
import util.geom.RvMatrixTransformation;
import util.graphics.RvColorHelper;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvMetadataSet;
import util.units.IRvUnit;
import util.units.RvUtilUnits;
import view.gen.RvPanel;
import view.pov.IRvMenuProvider;

/**
 * Elementary class for elements used in geometrical models.<br>
 * It characterizes a particular usage of the RvDEElement.
 */
public abstract class RvDEItem extends RvDEElement implements IRvFilterable, IRvTableDisplayable,
                                                              IRvMenuProvider, IRvTreeTableComponent,
                                                              IRvPopupProvider, IRvOctreeComponent {

  /**
   * Static, so pivot display is shared by all items.
   */
  public static boolean        displayPivots    = true;

  private boolean              m_isDirty_itemGroup = false;

  public static final IProperty.GenericList PIVOTS;

  @Nullable
  protected Color              m_overrideColor = null;

  protected Set<RvOctreeNode>  m_octreeNodes = null;

  @NotNull
  private RvMetadataSet        m_metadataSet = new RvMetadataSet();

  /**
   * Stays at Float.MAX_VALUE until a project with a configuration manager is set.
   */
  protected float              m_displayDistanceThreshold = Float.MAX_VALUE;

  private long                 m_itemGroupId = 0L;

  private RvDEItemGroup        m_itemGroup = null;

  @NotNull
  private Matrices.Mat4f       m_transformationMatrix = RvMatrixTransformation.createIdentityMatrix_4f();

  private float                m_transformationScale = 1.0F;

  @Override
  protected void setColor(Color clr, boolean bFireEvent, boolean bFireEventRedrawShapeInPanels) {
    setOverrideColor(clr, bFireEvent, bFireEventRedrawShapeInPanels);
  }

  /**
   * Returns true only when the override actually changes. Null and the default color both count as
   * "no override", so switching between them is a no-op and fires nothing. Events are fired only
   * after the new state is stored.
   */
  public boolean setOverrideColor(Color color, boolean bFireEvent, boolean bFireEventRedrawShapeInPanels) {

    // A stored default color is treated the same as null.
    boolean bWasOverriden = m_overrideColor != null && !RvColorSettings.isDefaultColor(m_overrideColor);
    boolean bWillBeOverriden = color != null && !RvColorSettings.isDefaultColor(color);

    if (!bWasOverriden && !bWillBeOverriden)
      return false;

    // Reaching here with both flags set means only the value can differ, so an equal color is a
    // no-op.
    if (bWasOverriden && bWillBeOverriden && color.equals(m_overrideColor))
      return false;

    // The stored value is a new Color with the same RGBA. A default color is stored as null.
    if (color != null && !RvColorSettings.isDefaultColor(color))
      m_overrideColor = new Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
    else
      m_overrideColor = null;

    // The redraw and data-modified events are independent. Either, both or neither may be fired.
    if (bFireEventRedrawShapeInPanels)
      fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED, false);

    if (bFireEvent)
      fireEventSpecificDataModified(false);

    return true;
  }

  public boolean canDemolish() {
    // Demolition and clipping both follow isCapableOCL.
    return isCapableOCL();
  }

  public boolean canConstruct() { return false; }

  public boolean canClip() {
    return canDemolish();
  }

  public boolean canBeUsedInClashDetection() {
    return true;
  }

  /**
   * Returns the nodes of the model octree that contain this item.
   */
  @Override
  public Set<RvOctreeNode> getModelOctreeNodes() {
    return m_octreeNodes;
  }

  public boolean isDemolished() {
    return RvDemoManager.getInstance().isParticipating(this);
  }

  public boolean isClashing() {
    return RvClashManager.getInstance().isParticipating(this);
  }

  public boolean isExcluded() {
    // Exclusion and isolation are always checked against the default clipping manager.
    RvClippingManager man = RvOctreeContext.getDefaultClippingMan();

    return man.isExcluded(this);
  }

  public boolean isIsolated() {
    RvClippingManager man = RvOctreeContext.getDefaultClippingMan();

    return man.isIsolated(this);
  }

  /**
   * Returns metadata information.
   */
  @Override
  public @NotNull RvMetadataSet getMetadataSet() {
    return m_metadataSet;
  }

  /**
   * Returns 0 when there is no override.
   */
  public float overridenTransparency() {
    return getOverrideColor() != null ? RvColorHelper.opacityToTransparency(getOverrideColor().getAlpha()) : 0;
  }

  /**
   * Built from the basis color, not the current override, so any earlier override hue is replaced.
   * This does nothing when there is no basis color. A value of -1 is treated as 0. It fires the
   * data-modified event but no panel redraw.
   */
  protected void setOverriddenTransparency(float val) {
    Color c = getBasisColor();
    if (c == null)
      return;

    if (val == -1)
      val = 0;

    c = new Color(c.getRed(), c.getGreen(), c.getBlue(), RvColorHelper.transparencyToOpacity(val));

    setOverrideColor(c, true, false);
  }

  public float displayDistanceThreshold() {
    return m_displayDistanceThreshold;
  }

  public void setIsCompound_DUM(boolean val) {
    // Stored as "1" or "0" metadata. getIsCompound is true only for "1", and false when the value
    // is missing or empty.
    addMetadata("IS_COMPOUND", val ? "1" : "0", false);
  }

  public boolean getIsCompound() {
    String str = getStringMetadata("IS_COMPOUND");
    if ((str == null || "".equals(str)))
      return false;
    return "1".equals(str);
  }

  /**
   * Scale factor of the transformation matrix.
   */
  public float getTransformationScale() {
    return m_transformationScale;
  }

  /**
   *
   * @return true if user is allowed to insert or delete vertices of item
   */
  public boolean allowsVertexInsertionOrDeletion() {
    return true;
  }

  /**
   * Override if have to add particular property sheet entry
   */
  public void initializeCustomFields() {
  }

  protected RvDEItem() {
    super();

    // A new item gets the current time as its creation date and an identity transformation.
    setDateCreation(new Date());

    setTransformationMatrix_DUM(RvMatrixTransformation.getIdentity4dByRef());
  }


  protected RvDEItem (@Deprecated @Nullable RvAppState appState, @Deprecated @Nullable RvProject project) {
    this();

    setProject(appState, project);
  }

  public void setProject(@Deprecated @Nullable RvAppState appState, RvProject project) {
    m_project = project;

    RvAppState theAppState = appState();
    if (theAppState != null) {
      // The current threshold, Float.MAX_VALUE unless already set, is the fallback when the
      // configuration has no entry.
      if (theAppState.configurationManager() != null) {
        // display threshold for all items
        m_displayDistanceThreshold = theAppState.configurationManager().getFloat("ITEM DISPLAY DISTANCE THRESHOLD", m_displayDistanceThreshold);
      }
      // Edit rights are looked up by simple class name, so each subclass gets its own rights.
      String className = this.getClass().getSimpleName();
      setAllowsEditingInTopView(theAppState.getEditRight(className, RvAppState.FrameType.TOP_VIEW));
      setAllowsEditingInPovView(theAppState.getEditRight(className, RvAppState.FrameType.POV));
      setAllowsEditingIn3DView(theAppState.getEditRight(className, RvAppState.FrameType.VIEW3D));
    }
  }

  /**
   * @param params
   * @return true only if params is null or empty
   */
  @Deprecated
  public boolean setParameters_DUM(String params) {
    return RvUtil.isNullOrEmpty(params);
  }

  public boolean isExportable() {
    return Feature.Export.isAvailable();
  }

  @Override
  public Object getValue(IProperty prop) {
    // PIVOTS is not an ItemProperty, so it is matched by identity before the cast. Each call
    // returns a new list filled from getPivots().
    if (prop == PIVOTS) {
      PM_Helper.PropertyList<RvPivot> propertyList = new PM_Helper.PropertyList<>();
      for (RvPivot p : this.getPivots()) {
        propertyList.add(p);
      }
      return propertyList;
    }

    ItemProperty propItem = prop.as(ItemProperty.class);
    if (propItem == null)
      return super.getValue(prop);

    switch(propItem) {
      case NULL:
        return null;
      case PIVOT_DISPLAY:
        return displayPivots;
      case GROUP: {
        RvDEItemGroup group = getGroup();
        // Returns the NULL_GROUP sentinel rather than null, so callers always get a group object.
        return (group == null ? RvDEItemGroup.NULL_GROUP : group);
      }

      case CENTER:
        return getCenter();
      case CENTRE_X:
        return getCenterRealActive().xd();
      case CENTRE_Y:
        return getCenterRealActive().yd();
      case CENTRE_Z:
        return getCenterRealActive().zd();
      case EULER_ANGLES:
        return getEulerAngles();
      case AXISX:
        return getAxisX();
      case AXISY:
        return getAxisY();
      case AXISZ:
        return getAxisZ();
      case ROTATION:
        // Returns a new Mat3f holding the rotation part, so callers cannot alter the stored matrix
        // through it.
        return RvMatrixTransformation.copyRotation(new Matrices.Mat3f(), getTransformationMatrixByRef());
      case TRANSFORMATION_MATRIX:
        return getTransformationMatrix();
      case M00:
        // Read straight from the stored matrix. Only the first three rows are exposed.
        return m_transformationMatrix.m00;
      case M01:
        return m_transformationMatrix.m01;
      case M02:
        return m_transformationMatrix.m02;
      case M03:
        return m_transformationMatrix.m03;
      case M10:
        return m_transformationMatrix.m10;
      case M11:
        return m_transformationMatrix.m11;
      case M12:
        return m_transformationMatrix.m12;
      case M13:
        return m_transformationMatrix.m13;
      case M20:
        return m_transformationMatrix.m20;
      case M21:
        return m_transformationMatrix.m21;
      case M22:
        return m_transformationMatrix.m22;
      case M23:
        return m_transformationMatrix.m23;

      case DEVIATION_RATIO_LESS_THAN_TOLERANCE:
        return RvUtilUnits.motorToUser(propItem, getDeviationAnalysisRatioUnderTolerance());
      case DEVIATION_RATIO_OUTSIDE_OUTER_TOLERANCE:
        return RvUtilUnits.motorToUser(propItem, getDeviationAnalysisRatioOuterLimit());
      case DEVIATION_RATIO_UNDEFINED:
        return RvUtilUnits.motorToUser(propItem, getDeviationAnalysisRatioDeviants());
      case RMSE:
        {
          // Reads 0 when no fit parameters exist.
          double fQuantity = (getMeanSquareFitParameters() == null ? 0 : getMeanSquareFitParameters().getRMS());
          return RvUtilUnits.motorToUser(propItem, (double) fQuantity);
        }
      case SKEDNESS:
        {
          double fRatio = (getMeanSquareFitParameters() == null ? 0: getMeanSquareFitParameters().getOutlierRatio());
          return RvUtilUnits.motorToUser(propItem, (double) fRatio);
        }
      case NB_POINTS:
        // Boxed as Float so getValueAsString can call toString on it.
        return (Float) (getMeanSquareFitParameters() == null ? 0: (float)getMeanSquareFitParameters().getNbPoints());
      case NB_POINTS_NOT_NULL:
        return (Float) (getMeanSquareFitParameters() == null ? 0: (float)getMeanSquareFitParameters().getNbOutliers());
      case CLOSEST_LOCATOR:
        {
          RvLocator bestVisibleLocator = getStoredBestVisibleLocator();
          return bestVisibleLocator != null ? bestVisibleLocator.name() : "";
        }
      case GROUP_TREE_PATH: {
        RvDEItemGroup group = getGroup();
        RvGroupStructureNode gsnode = group != null ? group.getGroupStructureNode() : null;
        return gsnode != null ? gsnode.pathRelativeToOperationalRoot() : "";
      }
      default:
        // Unknown ItemProperty values are logged, and the method then returns null.
        Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValue(" + prop + ")");
    }
    return null;
  }

  @Override
  public String getValueAsString(IProperty prop) {
    ItemProperty propItem = prop.as(ItemProperty.class);
    if (propItem == null)
      return super.getValueAsString(prop);

    switch(propItem) {
      case NULL:
        return null;
      case PIVOT_DISPLAY:
        return Objects.toString(displayPivots);
      case GROUP:
        {
          RvDEItemGroup group = getGroup();
          return group == null ? RvDEItemGroup.NULL_GROUP.name() : group.name();
        }
      case CENTER:
        return RvUtilFrom.toString(getCenter());
      case CENTRE_X:
        // The French locale prints a decimal comma, for example "12,5" rather than "12.5".
        return IRvUnit.prettyPrintNumberOnly(getCenterRealActive().xd(), 5, 1, Locale.FRANCE);
      case CENTRE_Y:
        return IRvUnit.prettyPrintNumberOnly(getCenterRealActive().yd(), 5, 1, Locale.FRANCE);
      case CENTRE_Z:
        return IRvUnit.prettyPrintNumberOnly(getCenterRealActive().zd(), 5, 1, Locale.FRANCE);
      case EULER_ANGLES:
        return RvUtilFrom.toString(getEulerAngles());
      case AXISX:
      case AXISY:
      case AXISZ:
        return printTupleReal(propItem);
      case ROTATION:
        return RvTransformations.getRotationAsString(getTransformationMatrix(), false);

      case TRANSFORMATION_MATRIX:
        return "4x4 Matrix";
      case M00:
      case M01:
      case M02:
      case M03:
      case M10:
      case M11:
      case M12:
      case M13:
      case M20:
      case M21:
      case M22:
      case M23:
      case DEVIATION_RATIO_LESS_THAN_TOLERANCE:
      case DEVIATION_RATIO_OUTSIDE_OUTER_TOLERANCE:
      case DEVIATION_RATIO_UNDEFINED:
      case RMSE:
      case SKEDNESS:
      case NB_POINTS:
      case NB_POINTS_NOT_NULL:
      case CLOSEST_LOCATOR:
      case GROUP_TREE_PATH:
        // The text is getValue's toString, so it always matches getValue. getValue must return
        // non-null for every case listed here.
        return getValue(propItem).toString();

      default:
        Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValueAsString(" + prop + ")");
    }
    return null;
  }

  @Override
  public String getDateModifiedAsString() {
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy  HH:mm:ss");

    return dateCreation() == null ? "" : df.format(dateCreation());
  }

  @Override
  public boolean setValueDirect(IProperty prop, Object newValue, boolean bInformWorld) {
    // Any value for PIVOTS, list action or not, is accepted and changes nothing.
    if (prop == PIVOTS) {
      // list actions on the pivots are accepted without changing anything
      if (newValue instanceof PM_Helper.ListAction) {
      }
      return true;
    }

    ItemProperty propItem = prop.as(ItemProperty.class);
    if (propItem == null) {
      super.setValueDirect(prop, newValue, bInformWorld);
      return true;
    }

    // Captured before the change so the final dispatch can report the previous value.
    Object oldValue = getValue(prop);

    switch(propItem) {
      case NULL:
        return false;
      case PIVOT_DISPLAY:
        if (newValue instanceof Boolean) {
          // displayPivots is static, so this affects every item. All panels of the current app
          // state are redrawn, if there is one.
          displayPivots = (Boolean) newValue;
          RvAppState.maybeCurrent()
                    .ifPresent(as -> as.panels().forEach(RvPanel::forcePanelToRedraw));
        }
        break;
      case GROUP: {
        long id = -1;
        // Accepts a Long id or a group. Any other type is rejected without changes.
        if (newValue instanceof Long) {
          id = (Long) newValue;
        } else if (newValue instanceof RvDEItemGroup) {
          RvDEItemGroup group = (RvDEItemGroup) newValue;
          id = group.id();
        } else
          return false;

        setItemGroupId_insideCurrentProject(id, bInformWorld);
      } break;

      case CENTER:
        if (!setCenter(newValue, propItem, bInformWorld, oldValue))
          return false;
        break;

      case EULER_ANGLES:
        if (!setEulerAngles(newValue, prop, bInformWorld, oldValue))
          return false;
        break;

      case AXISX:
      case AXISY:
      case AXISZ:
        // The axes are derived from the matrix and cannot be set directly.
        return false;
      case ROTATION:
        // Writes the rotation into a copy of the current matrix, keeping its translation, then
        // falls through to set the whole matrix. A value that is not a Mat3f falls through
        // unchanged.
        if (newValue instanceof Matrices.Mat3f) {
          Matrices.Mat4f mat = getTransformationMatrix();
          RvMatrixTransformation.copyRotation(mat, (Matrices.Mat3f) newValue);
          newValue = mat;
        }
        /*@fallthrough*/
      case TRANSFORMATION_MATRIX:
        {
          // Old values are captured before the matrix is replaced so listeners receive correct
          // previous values.
          Points.Point3f oldCenter = getCenter();
          Vectors.Vector3d oldEuler = getEulerAngles();
          Vectors.Vector3f oldAxisX = getAxisX();
          Vectors.Vector3f oldAxisY = getAxisY();
          Vectors.Vector3f oldAxisZ = getAxisZ();
          if (newValue instanceof Matrices.Mat4d)
            setTransformationMatrix_DUM((Matrices.Mat4d) newValue);
          else if (newValue instanceof Matrices.Mat4f)
            setTransformationMatrix_DUM((Matrices.Mat4f) newValue);
          else {
            Rvlog.logger.error("Unhandled set " + prop + " of RvDEItem value: " + newValue);
            return false;
          }
          // Derived fields must be recomputed before dispatching, so listeners read the new center
          // and angles.
          calculateInnerFields();
          dispatchPropertyChange(ItemProperty.CENTER, oldCenter);
          dispatchPropertyChange(ItemProperty.EULER_ANGLES, oldEuler);
          // Pivot changes are reported without an old value.
          dispatchPropertyChange(RvDEElement.ElementProperty.CENTER_PIVOT, null);
          dispatchPropertyChange(RvDEElement.ElementProperty.EULER_ANGLES_PIVOT, null);
          dispatchPropertyChange(ItemProperty.AXISX, oldAxisX);
          dispatchPropertyChange(ItemProperty.AXISY, oldAxisY);
          dispatchPropertyChange(ItemProperty.AXISZ, oldAxisZ);
          dispatchPropertyChange(ItemProperty.ROTATION, null);
          if (bInformWorld)
           fireEvent(new RvDEItemEvent(this, RvDEItemEvent.Type.MATRIX_MODIFIED));
        }
        break;

      default:
        Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")");
        return false;
    }

    // Reached by every successful case except those that return early, including GROUP and the
    // matrix cases.
    dispatchPropertyChange(prop, oldValue);

    return true;
  }

  @Override
  public boolean setCenter(Object newValue, IProperty propItem, boolean bInformWorld, Object oldValue) {
    // MATRIX_MODIFIED is fired only if the base class accepted the new center and bInformWorld is
    // set.
    if (!super.setCenter(newValue, propItem, bInformWorld, oldValue))
      return false;
    if (bInformWorld)
      fireEvent(new RvDEItemEvent(this, RvDEItemEvent.Type.MATRIX_MODIFIED));
    return true;
  }

  @Override
  public boolean removeFromDE() {
    // Returns false without an app state. Otherwise deletion is only requested, so true does not
    // mean the item is already gone.
    if(appState() == null)
      return false;
    
    appState().askToDeleteItem(this);
    return true;
  }

  @Deprecated
  public String printValue(IProperty prop) {
    return printValue(prop, ILineWriter.DEFAULT);
  }

  @Override
  @Deprecated
  public String printValue(IProperty prop, ILineWriter writer) {
    ItemProperty propItem = prop.as(ItemProperty.class);
    String sValue = "Undefined";
    if (propItem == null)
      return sValue;

    switch(propItem) {
    case AXISX:
    case AXISY:
    case AXISZ:
      sValue = printTupleReal(propItem);
      break;
    default:
      Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".printValue(" + prop + ")");
      Object o = getValue(prop);
      if (o != null)
        sValue = o.toString();
    }
    return writer.concatLine(prop.toString(), sValue);
  }

  /**
   * Each axis getter returns a new vector, so callers may modify it freely.
   */
  private Vectors.Vector3f getAxisX() {
    Vectors.Vector3f axis = new Vectors.Vector3f();

    RvMatrixTransformation.getAxisX(m_transformationMatrix, axis);

    return axis;
  }

  private Vectors.Vector3f getAxisY() {
    Vectors.Vector3f axis = new Vectors.Vector3f();

    RvMatrixTransformation.getAxisY(m_transformationMatrix, axis);

    return axis;
  }

  private Vectors.Vector3f getAxisZ() {
    Vectors.Vector3f axis = new Vectors.Vector3f();

    RvMatrixTransformation.getAxisZ(m_transformationMatrix, axis);

    return axis;
  }

  /**
   * Shows the current item in the point-of-view, or shows the snapshot for a snapshot item.
   * @param parent component flagged as action initiator during the call, may be null
   */
  public void localize(RvPropertyComponent parent) {
    // The initiator flag is raised only for the duration of the localization.
    if (parent != null)
      parent.setActionInitiator(true);

    if(appState() != null) {
      // Snapshot items show their snapshot instead of being located in the point-of-view.
      if(this instanceof RvSnapshotItem)
        appState().showSnapshot((RvSnapshotItem)this, null, null, null);
      else
        appState().showElementInPov(this, null, true, RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR);
    }

    if (parent != null)
      parent.setActionInitiator(false);
  }

  /**
   * Inner method to delete all references to this element
   */
  public void clear(boolean bUpdateModelOctree) {

    // Resets group membership to id 0 and marks the group as dirty. Octree nodes are unhooked only
    // when bUpdateModelOctree is true. The node set is dropped in either case.
    clearGeometryInstance();

    m_itemGroupId = 0;
    m_itemGroup = null;
    m_isDirty_itemGroup = true;

    // unhook from octree
    if (!RvUtil.isNullOrEmpty(m_octreeNodes) && bUpdateModelOctree) {
      for (RvOctreeNode node : m_octreeNodes) {
        node.removeModel(this);
      }
    }
    m_octreeNodes = null;
  }

  @Override
  public Object invoke(String name, String... params) {
    switch (name) {
      case "name":
        return getName();
      case "type":
        return type();
      case "contextDependentType":
        return contextDependentType();

      case "dateCreationString":
        // Falls back to "YYYY/MM/DD" when no format parameter is given.
        return dateCreationString(params.length > 0 ? params[0] : "YYYY/MM/DD");
      case "dateLastModifiedString":
        return dateLastModifiedString(params.length > 0 ? params[0] : "YYYY/MM/DD");

      case "id":
        return id();
      case "userName":
        return userName();
      case "comments":
        return comments();
      case "isLockedStr":
        return isLockedStr();

      case "getBestVisibleLocatorName":
        return getBestVisibleLocatorName();
      case "getBestVisibleLocatorStatus":
        return getBestVisibleLocatorStatus();

      case "getTranslatedName":
        return getTranslatedName();
      case "nbPoints3DHR":
        return nbPoints3DHR();
      case "getSharedStatus":
        // Always empty for items.
        return "";

      case "getAttributeString":
      case "getAttribute":
        // Forwards the parameters themselves to invoke, so params[0] becomes the name and the rest
        // become its parameters. Without parameters this falls through to the log and returns
        // null.
        if (params.length > 0)
          return invoke(params);
    }

    // Unknown names are logged at debug level only and return null.
    Rvlog.logger.debug(String.format("method %s of item is invoked through reflection, it'd be better to add a case in invoke()", name + "[" + String.join(", ", params) + "]"));
    return null;
  }

}
