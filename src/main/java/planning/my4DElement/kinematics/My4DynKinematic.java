package planning.my4DElement.kinematics;

import app.appstate.RvAppState;

import io.CountingDataInputStream;
import io.CountingDataOutputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import main.MySurveyAppState;

import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.helper.RvMy4DHelper;

import rv3D.Reflect;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Matrices.Matd;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvPopupMenu;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;

import view.pov.IRvMenuProvider;

/**
 * 
 * A Kinematic contains a list of My4DynKinematicElement.
 * <p>
 * The attached functionalities are
 * <ul>
 * <li>visualization</li>
 * <li>edition</li>
 * <li>copy</li>
 * <li>export</li>
 * <li>deletion</li>
 * </ul>
 *
 */
public class My4DynKinematic implements IRvMenuProvider
{

  /** the id */
  private int m_id = -1;

  public int getId()
  {
    return m_id;
  }

  public void setId(int id)
  {
    this.m_id = id;
  }

  /** a numeric identifier */
  private int m_counter = 0;

  public int getCounter()
  {
    return m_counter;
  }

  public void setCounter(int id)
  {
    this.m_counter = id;
  }

  /** the kinematic name */
  private String m_name = "";

  /** a reference to module instance */
  protected RvMy4DPlanning m_my4DPlanning;

  /** a reference to appli instance */
  protected RvAppState m_appState;

  /** get kinematic name */
  @Reflect
  public String getName()
  {
    return m_name;
  }

  /**
   * set kinematic name
   * 
   * @param name : the name to set
   */
  public void setName(String name)
  {
    this.m_name = name;
  }

  /**
   * get my4DPlanning reference
   * 
   * @return my4DPlanning reference
   */
  public RvMy4DPlanning getMy4DPlanning()
  {
    return m_my4DPlanning;
  }

  /**
   * set my4DPlanning reference
   * 
   * @param root : the reference to set
   */
  public void setMy4DPlanning(RvMy4DPlanning root)
  {
    this.m_my4DPlanning = root;
  }

  /**
   * get homogene method to receive appState (returns null if myplanning is null)
   * 
   * @return appState
   */
  public MySurveyAppState getAppState()
  {
    return m_my4DPlanning != null ? m_my4DPlanning.getAppState() : null;
  }

  /** the duration */
  private long m_duration = 0;

  /**
   * set kinematic duration
   * 
   * @param duration: the time in ms
   */
  public void setDuration(long duration)
  {
    this.m_duration = duration;
  }

  /**
   * get kinematic duration in ms
   * 
   * @return duration in ms
   */
  public long getDuration()
  {
    return m_duration;
  }

  /**
   * get kinematic duration
   * 
   * @return duration
   */
  public String getDurationString()
  {
    // The value is the raw millisecond count, with no unit.
    return "" + m_duration;
  }

  /**
   * get kinematic duration
   * 
   * @return duration
   */
  @Reflect
  public String getDurationSmartString()
  {
    return RvMy4DHelper.getDurationSmartString(m_duration);
  }

  /**
   * get kinematic Xtranslation
   * 
   * @return Xtranslation
   */
  @Reflect
  public String getXtranslation()
  {
    return "";
  }

  /**
   * get kinematic Ytranslation
   * 
   * @return Ytranslation
   */
  @Reflect
  public String getYtranslation()
  {
    return "";
  }

  /**
   * get kinematic Ztranslation
   * 
   * @return Ztranslation
   */
  @Reflect
  public String getZtranslation()
  {
    return "";
  }

  /**
   * get kinematic comment
   * 
   * @return comment
   */
  @Reflect
  public String getComment()
  {
    return "";
  }

  /**
   * get kinematic rotation axis type
   * 
   * @return rotation axis type
   */
  @Reflect
  public String getRotationAxisType()
  {
    return "";
  }

  /**
   * get kinematic angle
   * 
   * @return angle in string form
   */
  @Reflect
  public String getAngleValueString()
  {
    return "";
  }

  /**
   * get type
   * 
   * @return the associated getter for this attribute
   */
  @Reflect
  public String type()
  {
    return "ICON_KINEMATIC";
  }

  /** the KinematicElement list */
  public ArrayList<My4DynKinematicElement> m_kinematicElementList = new ArrayList<My4DynKinematicElement>();

  /**
   * get kinematic element list
   * 
   * @return the associated list
   */
  public ArrayList<My4DynKinematicElement> getKinematicElementList()
  {
    // This returns the live list, so changes made by callers affect this kinematic.
    return m_kinematicElementList;
  }

  /** the ratio within the current KinematicElt */
  private float m_currentKinematicEltRatio = 0.0f;

  /**
   * m_currentKinematicEltRatio getter
   * 
   * @return the associated member
   */
  public float getCurrentKinematicEltRatio()
  {
    // The ratio is the value from the last time-based matrix computation, and 0 before any call.
    return m_currentKinematicEltRatio;
  }

  /** the index of the last accessed KinematicElement */
  private int m_indexLastKinematicElt = -1;

  /**
   * the constructor
   */
  public My4DynKinematic()
  {
    super();
  }

  /**
   * the constructor
   * 
   * @param my4DPlanning : RvMy4DPlanning reference
   */
  public My4DynKinematic(RvMy4DPlanning my4DPlanning)
  {
    m_my4DPlanning = my4DPlanning;
  }

  /**
   * the constructor
   * 
   * @param my4DPlanning : RvMy4DPlanning reference
   * @param id           : id to set
   * @param name         : name
   */
  public My4DynKinematic(RvMy4DPlanning my4DPlanning, int id, String name)
  {
    m_my4DPlanning = my4DPlanning;
    m_id = id;
    m_name = name;
  }

  /**
   * add a KinematicElement to the list
   * 
   * @param kinematicElement : the My4DynKinematicElement to add to the list
   */
  public void addKinematicElement(My4DynKinematicElement kinematicElement)
  {
    // Equality is decided by the element's equals, which keeps the same element out of the list
    // twice.
    if (!m_kinematicElementList.contains(kinematicElement))
    {
      m_kinematicElementList.add(kinematicElement);
    }
  }

  /**
   * add a KinematicElement list to the list
   * 
   * @param kinematicElementList : the My4DynKinematicElement list
   */
  public void addKinematicElements(ArrayList<My4DynKinematicElement> kinematicElementList)
  {
    // Only the elements not yet present are appended, in the given order.
    if (!m_kinematicElementList.containsAll(kinematicElementList))
    {
      for (My4DynKinematicElement kinematicElement : kinematicElementList)
      {
        addKinematicElement(kinematicElement);
      }
    }
  }

  /**
   * remove a KinematicElement from the list
   * 
   * @param kinematicElement : the My4DynKinematicElement to remove from the list
   */
  public void removeKinematicElement(My4DynKinematicElement kinematicElement)
  {
    if (m_kinematicElementList.contains(kinematicElement))
    {
      m_kinematicElementList.remove(kinematicElement);
    }
  }

  /**
   * remove a KinematicElement list from the list
   * 
   * @param kinematicElementList : the My4DynKinematicElement list to remove from
   *                             the list
   */
  public void removeKinematicElements(ArrayList<My4DynKinematicElement> kinematicElementList)
  {
    // Nothing is removed unless every given element is present.
    if (m_kinematicElementList.containsAll(kinematicElementList))
    {
      m_kinematicElementList.removeAll(kinematicElementList);
    }
  }

  /**
   * retrieve a KinematicElement given its id
   * 
   * @param id : id
   * @return the found KinematicElement
   */
  public My4DynKinematicElement getKinematicElementById(int id)
  {
    for (My4DynKinematicElement kinematicElement : m_kinematicElementList)
    {
      // The first element with this id is returned, or null if there is none.
      if (kinematicElement.getId() == id)
      {
        return kinematicElement;
      }
    }
    return null;
  }

  /**
   * do the linkage between KinematicElement and their successors and predecessors
   */
  public void successorAndPredecessorLinkage()
  {
    // With fewer than two elements there is nothing to link. Links are only set, never cleared, so
    // the first element gets no predecessor and the last gets no successor from this method.
    if (m_kinematicElementList.size() < 2)
    {
      return;
    }
    for (int i = 0; i < m_kinematicElementList.size(); i++)
    {
      My4DynKinematicElement kinematicElt = m_kinematicElementList.get(i);
      if (i == 0)
      {
        My4DynKinematicElement successor = m_kinematicElementList.get(i + 1);
        kinematicElt.setSuccessor(successor);
      }
      else if (i == m_kinematicElementList.size() - 1)
      {
        My4DynKinematicElement predecessor = m_kinematicElementList.get(i - 1);
        kinematicElt.setPredecessor(predecessor);
      }
      else
      {
        My4DynKinematicElement predecessor = m_kinematicElementList.get(i - 1);
        My4DynKinematicElement successor = m_kinematicElementList.get(i + 1);
        kinematicElt.setPredecessor(predecessor);
        kinematicElt.setSuccessor(successor);
      }
    }
  }

  /**
   * establish the associated Matrix for this kinematic
   * 
   * @param startScenarioElt          : T0 date of the entire scenario
   * @param currentGamePlayDate       : the date of current mouse selected event
   * @param timeList                  : list of time to consider
   * @param m_rotCumulMatrixList      : list of Rj
   * @param translationCumulList      : list of Hj
   * @param relativePivot             : relative position of Q in the local frame
   * @param currentlyInsideKineFlag   : inside the bound flag
   * @return the matrix of the kinematic
   */
  public Mat4d getCurrentKinematicElementMatrix(long startScenarioElt, long currentGamePlayDate,
      ArrayList<Long> timeList, ArrayList<Matd> m_rotCumulMatrixList, ArrayList<Point3f> translationCumulList,
      Mat4f relativePivot, boolean[] currentlyInsideKineFlag)
  {
    int indexCurrentKinematicElt = 0;
    long currentGamePlayDateToConsider = currentGamePlayDate;
    // currentlyInsideKineFlag is a one-element in/out flag kept by the caller between calls. A
    // date before the start always yields null. The first date past the end is clamped to the end,
    // so the final pose is shown once and the flag is cleared. Later dates then return null until
    // the date is back inside the range.
    if (currentGamePlayDateToConsider < startScenarioElt)
    {
      return null;
    }
    else if (currentGamePlayDateToConsider > startScenarioElt + m_duration)
    {
      if (currentlyInsideKineFlag[0] == false)
      {
        return null;
      }
      else
      {
        currentGamePlayDateToConsider = startScenarioElt + m_duration;
        currentlyInsideKineFlag[0] = false;
      }
    }
    else
    {
      currentlyInsideKineFlag[0] = true;
    }

    // timeList holds offsets from startScenarioElt, and element i spans timeList[i] to
    // timeList[i+1]. The first segment whose end is not before the date wins. If none matches, the
    // index stays 0. timeList needs at least two entries, because index + 1 is read below.
    for (int i = 0; i < (timeList.size() - 1); i++)
    {
      if (currentGamePlayDateToConsider <= startScenarioElt + timeList.get(i + 1))
      {
        indexCurrentKinematicElt = i;
        break;
      }
    }

    if (m_indexLastKinematicElt != indexCurrentKinematicElt)
    {
      m_indexLastKinematicElt = indexCurrentKinematicElt;
    }

    long timeBefore = startScenarioElt + timeList.get(indexCurrentKinematicElt);
    long timeAfter = startScenarioElt + timeList.get(indexCurrentKinematicElt + 1);
    long deltaTime = timeAfter - timeBefore;
    long ratioTime = currentGamePlayDateToConsider - timeBefore;

    // For example, with timeList {0, 1000, 3000}, a start of 10000 and a date of 11500, the index
    // is 1, timeBefore is 11000 and deltaTime is 2000, so the ratio is 500 / 2000 = 0.25. A
    // segment of zero length makes this float division give NaN or Infinity rather than throwing.
    float ratio = ((float) ratioTime) / ((float) deltaTime);

    // A negative ratio is only logged. It is still stored and passed on.
    if (ratio < 0)
    {
      Rvlog.logger.error("Ratio = " + ratio);
    }
    m_currentKinematicEltRatio = ratio;
    return getCurrentKinematicElementMatrix(indexCurrentKinematicElt, m_rotCumulMatrixList, translationCumulList,
        relativePivot, ratio);

  }

  /**
   * establish the associated Matrix for this kinematic
   * 
   * @param indexCurrentKinematicElt : index within the kinematic elementlist
   * @param m_rotCumulMatrixList     : list of Rj
   * @param translationCumulList     : list of Hj
   * @param relativePivot            : relative position of Q in the local frame
   * @param ratio                    : ratio between the 2 KE to consider
   * @return the matrix of the kinematic
   */
  public Mat4d getCurrentKinematicElementMatrix(int indexCurrentKinematicElt, ArrayList<Matd> m_rotCumulMatrixList,
      ArrayList<Point3f> translationCumulList, Mat4f relativePivot, float ratio)
  {
    // The three lists are indexed together, so rotation, translation and element at the same index
    // must describe the same step.
    Matd lambdaiMinus1 = m_rotCumulMatrixList.get(indexCurrentKinematicElt);
    Point3f hiMinus1 = new Point3f(translationCumulList.get(indexCurrentKinematicElt));
    My4DynKinematicElement currentElt = m_kinematicElementList.get(indexCurrentKinematicElt);
    // getT_i is the translation that makes the local rotation R_i turn about the pivot q placed in
    // the global frame by lambda and h. Without it the rotation would turn about the origin.
    Point3d pointTis = My4DynKinematic.getT_i(lambdaiMinus1, hiMinus1, relativePivot, currentElt, ratio);
    Matd pointRis = currentElt.getRotationMatrix(ratio);
    Mat4d pIiMinus1 = new Mat4d();
    pIiMinus1.setIdentity();
    // Set rotation
    pIiMinus1.setRotation(lambdaiMinus1);
    // Set t translation
    pIiMinus1.setTranslation(new Vector3d(hiMinus1));
    Mat4d matrixMis = new Mat4d();
    matrixMis.setIdentity();
    // Set local rotation
    matrixMis.setRotation(pointRis);
    // Set local translation
    matrixMis.setTranslation(new Vector3d(pointTis));
    Mat4d mtxResult = new Mat4d();
    mtxResult.setIdentity();
    // The order of the two mul calls matters, because matrix products do not commute. The
    // cumulative pose pIiMinus1 and the local move matrixMis must not be swapped.
    mtxResult.mul(matrixMis);
    mtxResult.mul(pIiMinus1);
    return mtxResult;

  }

  /**
   * updates the kinematic duration according to internal elements
   * 
   * @return the updated duration
   */
  public long getKinematicDuration()
  {
    // This recomputes the duration as the sum of element durations in ms and overwrites
    // m_duration. An empty list gives 0.
    long duration = 0;
    for (int i = 0; i < m_kinematicElementList.size(); i++)
    {
      My4DynKinematicElement kinematicElt = m_kinematicElementList.get(i);
      duration = duration + kinematicElt.getDuration();
    }
    m_duration = duration;
    return m_duration;
  }

  /**
   * get the start date as string
   * 
   * @param format : date format
   * @return result date
   */
  public String getStartDateString(String format)
  {
    return "";
  }

  /**
   * get the end date as string
   * 
   * @param format : date format
   * @return result date
   */
  public String getEndDateString(String format)
  {
    return "";
  }

  /**
   * compute T_i point relative to Q in the global frame
   * 
   * @param lambdaiMinus1 : rotation matrix R_j{i-1}
   * @param hiMinus1      : the point h_{i-1} in the global frame
   * @param relativePivot : the point q_i in homogeneous coordinates
   * @param currentElt    : the target kinematic element K_i
   * @param ratio         : between the two KE for the interpolation
   * @return the associated point T_i-Q in the global frame
   */
  public static Point3d getT_i(Matd lambdaiMinus1, Point3f hiMinus1, Mat4f relativePivot,
      My4DynKinematicElement currentElt, float ratio)
  {
    // The pivot q is taken from the translation column of relativePivot. Its rotation part is
    // ignored.
    Point3f pointQi = new Point3f(relativePivot.m03, relativePivot.m13, relativePivot.m23);
    Matd maxtrixRi = currentElt.getRotationMatrix(ratio);
    Point3f tRel = currentElt.getRelativePosition(ratio);
    Matd matrixIminusRi = new Matd();
    matrixIminusRi.setIdentity();
    matrixIminusRi.sub(maxtrixRi);
    // The result is (I - R_i)(lambda * q + h) + lambda * tRel. If R_i is the identity, the first
    // term vanishes and the result is just lambda * tRel. The first term keeps the pivot point
    // fixed under R_i.
    Point3d pointTi = new Point3d(pointQi);
    lambdaiMinus1.transform(pointTi);
    pointTi.add(new Point3d(hiMinus1));
    matrixIminusRi.transform(pointTi);
    Point3d t = new Point3d(tRel);
    lambdaiMinus1.transform(t);
    pointTi.add(t);
    return pointTi;
  }

  /**
   * add menu items associated to the kinematic
   * 
   * @param fromThisComponent : the context from which calling this method
   * @return list of menu items associated to the element
   */
  @Override
  public List<IRvMenuItem> getContextualMenuItems(Object fromThisComponent)
  {
    ArrayList<IRvMenuItem> contextualMenuItems = new ArrayList<IRvMenuItem>();
    RvPopupMenu.RvMenuItem item;
    Runnable r;
    String itemText;

    // This requires m_my4DPlanning to be set, since getAppState returns null without it.
    RvMy4DModule my4dModule = getAppState().getMy4DModule();
    RvMy4DPlanning my4DPlanning = my4dModule.getMy4DPlanning();

    // 1 - Visualiser {kinépict}
    itemText = "Visualisation de la cin\u00e9matique";
    // The lambdas capture the planning and module as they were when the menu was built.
    r = () -> My4DynKinematicHelper.kinematicVisualization(my4DPlanning, this);
    item = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r);
    contextualMenuItems.add(item);

    // 2 - Editer {kinépict}
    itemText = "Editer";
    r = () -> My4DynKinematicHelper.editKinematic(my4dModule, this);
    item = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r);
    contextualMenuItems.add(item);

    // 3 - Copier {kinépict}
    if (Feature.MY4D_EXTENDED.isAvailable())
    {

      itemText = "Copier";
      r = () -> My4DynKinematicHelper.copyKinematic(my4DPlanning, this);
      item = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r);
      contextualMenuItems.add(item);

      // 4 - Exporter {kinépict}
      itemText = "Exporter";
      r = () -> My4DynKinematicHelper.exportKinematic(my4dModule, this);
      item = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r);
      contextualMenuItems.add(item);

    }
    // 5 - Supprimer {kinépict}
    itemText = "Supprimer";
    r = () -> My4DynKinematicHelper.deleteKinematic(my4dModule, this);
    item = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r);
    contextualMenuItems.add(item);

    return contextualMenuItems;
  }

  /// BINARY IMPORT EXPORT ////////////////////////////////////////////////////////////////////////////

  /**
   * export kinematic
   * 
   * @param data_out          : data output stream
   * @param mySurveyVersionId : survey format version
   * @param my4DVersionId     : 4D format version
   * @param format            : format
   * @param bCopyAttachedData : attachment flag
   * @param outputDirectory   : output directory
   */
  public void exportBinary(CountingDataOutputStream data_out, String mySurveyVersionId, String my4DVersionId,
      String format, boolean bCopyAttachedData, Path outputDirectory)
  {

    // covert version string...to lower case
    String mySurveyFormatVersion = (mySurveyVersionId != null ? mySurveyVersionId : "V1.0").trim().toLowerCase();
    String my4DFormatVersion = (my4DVersionId != null ? my4DVersionId : "V1.0").trim().toLowerCase();

    try
    {

      // Only these versions get a leading version string, so the header length depends on the
      // version. importBinary must read the same layout.
      if (my4DFormatVersion.equals("v1.2") || my4DFormatVersion.equals("v1.3") || my4DFormatVersion.equals("v1.4"))
        data_out.writeUTF(my4DFormatVersion);

      data_out.writeUTF(mySurveyFormatVersion);
      // The additional-information field is always written empty, but it still occupies a UTF slot
      // that the reader consumes.
      data_out.writeUTF("");

      writeBinary(data_out, my4DFormatVersion, bCopyAttachedData, outputDirectory);

    }
    catch (Exception ex)
    {
      Rvlog.logger.debug(Rvlog.toString(ex));
      throw new RuntimeException(ex);
    }
  }

  /**
   * import a kinematic
   * 
   * @param dis    : data input stream
   * @param format : format
   */
  public void importBinary(CountingDataInputStream dis, String format)
  {

    // create holder for header information
    RvConfigurationManager header = new RvConfigurationManager();

    try
    {
      // read and store the file identifier version
      String my4DFormatVersion = dis.readUTF();
      header.setConfigurationItem("MY4D_VERSIONID", my4DFormatVersion);

      String mySurveyFormatVersion = "";
      // For other versions no survey version is read from the stream, and v1.1 is assumed.
      if (my4DFormatVersion.equals("v1.2") || my4DFormatVersion.equals("v1.3") || my4DFormatVersion.equals("v1.4"))
      {
        mySurveyFormatVersion = dis.readUTF();
      }
      else
      {
        mySurveyFormatVersion = "v1.1";
      }
      header.setConfigurationItem("MYSURVEY_VERSIONID", mySurveyFormatVersion);

      String additionalInformation = dis.readUTF();
      header.setConfigurationItem("ADDITIONAL INFO", additionalInformation);

    }
    catch (Exception ex)
    {
      Rvlog.logger.debug(Rvlog.toString(ex));
    }

    // determine file format from header
    String my4DVersionId = (String) header.getConfigurationItem("MY4D_VERSIONID");
    String mySurveyVersionId = (String) header.getConfigurationItem("MYSURVEY_VERSIONID");

    // covert version string...to lower case
    String my4DFormatVersion = (my4DVersionId != null ? my4DVersionId : "V1.0").trim().toLowerCase();
    String mySurveyFormatVersion = (mySurveyVersionId != null ? mySurveyVersionId : "V1.0").trim().toLowerCase();

    // The body is read even when the header read failed, with a missing version falling back to
    // v1.0.
    try
    {

      readBinary(dis, my4DFormatVersion);

    }
    catch (Exception ex)
    {
      Rvlog.logger.debug(Rvlog.toString(ex));
      throw new RuntimeException(ex);
    }
  }

  /**
   * export binary method for kinematic
   * 
   * @param data_out          : the data output stream to write in
   * @param versionId         : the format version
   * @param bCopyAttachedData : attachment flag
   * @param outputDirectory   : output directory
   */
  public void writeBinary(DataOutputStream data_out, String versionId, boolean bCopyAttachedData,
      Path outputDirectory)
  {
    // covert version string...to lower case
    String formatVersion = (versionId != null ? versionId : "V1.0").trim().toLowerCase();
    try
    {
      // Field order here is the file format. readBinary reads id, counter, name, duration, element
      // count and then the elements in exactly this sequence.
      data_out.writeInt(m_id);
      data_out.writeInt(m_counter);
      data_out.writeUTF(m_name);
      data_out.writeLong(m_duration);
      data_out.writeInt(m_kinematicElementList != null ? m_kinematicElementList.size() : 0);

      if (m_kinematicElementList != null)
      {
        for (My4DynKinematicElement kinematicElt : m_kinematicElementList)
        {
          // The element receives versionId as passed in, not the normalised formatVersion.
          kinematicElt.writeBinary(data_out, versionId, bCopyAttachedData, outputDirectory);
        }
      }

    }
    catch (Exception ex)
    {
      Rvlog.logger.error(Rvlog.toString(ex));
      throw new RuntimeException(ex);
    }
  }

  /**
   * read binary method for kinematic
   * 
   * @param dis       : the data input stream to read in
   * @param versionId : the format version
   */
  public void readBinary(DataInputStream dis, String versionId)
  {
    if (dis == null)
      return;

    // covert version string...to lower case
    String formatVersion = (versionId != null ? versionId : "V1.0").trim().toLowerCase();
    try
    {
      // This must mirror the write order in writeBinary. Any exception is logged as an error
      // and thrown again.
      m_id = dis.readInt();
      m_counter = dis.readInt();
      m_name = dis.readUTF();
      m_duration = dis.readLong();
      int nbKinematicElements = dis.readInt();
      for (int i = 0; i < nbKinematicElements; i++)
      {
        My4DynKinematicElement kinematicElt = new My4DynKinematicElement(this);
        kinematicElt.readBinary(dis, versionId);
        // Elements are appended to the existing list, which is not cleared first.
        m_kinematicElementList.add(kinematicElt);
      }

    }
    catch (Exception ex)
    {
      Rvlog.logger.error(Rvlog.toString(ex));
      throw new RuntimeException(ex);
    }
  }

}
