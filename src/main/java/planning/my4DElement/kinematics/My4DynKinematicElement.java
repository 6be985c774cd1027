/*
 * Holds one step of a kinematic: an id and name, a rotation angle in radians about an axis chosen
 * by a letter, a motor trajectory of 4D points whose w holds a progress ratio, a duration and a
 * comment, plus links to a parent kinematic and to neighbouring steps. The @Reflect getters give
 * string values that getAttribute can fetch by method name. getRelativePosition and
 * getRotationMatrix turn a ratio into an interpolated offset and a partial rotation. writeBinary
 * and readBinary store and restore the fields in one fixed order, and elements sort by id.
 */
package planning.my4DElement.kinematics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;

import org.jogamp.vecmath.AxisAngle4d;

import planning.helper.RvMy4DHelper;

import rv3D.Reflect;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.components.treeTable.IRvTreeTableComponent;
import util.logging.Rvlog;
import util.orga.RvMethodHandler;

public class My4DynKinematicElement implements Comparable<My4DynKinematicElement>, IRvTreeTableComponent
{
  /**
   * Stays -1 until setId, the full constructor or readBinary sets it.
   */
  private int    m_id  = -1;
  public  int    getId() { return m_id; }
  /**
   * Setting the id also overwrites the name with "Elt" followed by the id, so a name set earlier
   * is lost; id 7 gives "Elt7".
   */
  public  void   setId(int _id) { m_id = _id; m_name = "Elt" + _id; }

  private String m_name = "";
  @Reflect
  public  String getName() { return m_name; }
  public  void   setName(String _name) { m_name = _name; }

  @Reflect
  public  String type() {return "GEAR";}

  private My4DynKinematic m_parent = null;
  public  void setParent(My4DynKinematic _parent) { m_parent = _parent; }
  public  My4DynKinematic getParent() { return m_parent; }

  public   String m_rotationAxisType_real = "";
  @Reflect
  public   String getRotationAxisType() { return m_rotationAxisType_real; }
  public   void   setRotationAxisType(String _rotationAxisType) { m_rotationAxisType_real = _rotationAxisType; }

  private double m_angleValue = 0.0;
  public  double getAngleValue() {return m_angleValue;}
  /**
   * Converts the stored radians to degrees for display, so an angle of Math.PI/2 shows as about
   * 90.
   */
  @Reflect
  public  String getAngleValueString() 
  { return ""+m_angleValue*180.0/Math.PI; }
  public  void   setAngleValue(double _angleValue){m_angleValue=_angleValue;}

  private ArrayList<Points.Point4f> m_trajectory = new ArrayList<Points.Point4f>();
  public  ArrayList<Points.Point4f> getTrajectory() { return m_trajectory; }
  /**
   * Throws when the trajectory is empty, which is the state the parent-only constructor leaves;
   * the three translation getters below all go through it.
   */
  public  Points.Point4f            getTrajectoryLastPoint()  { return m_trajectory.get(m_trajectory.size()-1); }

    /**
     * The translation strings remap axes: X shows the negated x, Y shows z and Z shows y, the same
     * remapping getRotationAxis applies to rotation letters.
     */
    @Reflect   public  String getXtranslation()
  {  return ""+ (-getTrajectoryLastPoint().x ); }

  @Reflect   public  String getYtranslation()
  {  return ""+ ( getTrajectoryLastPoint().z ); }

  @Reflect   public  String getZtranslation()
  {  return ""+ ( getTrajectoryLastPoint().y ); }


  private long m_duration = 0;
  public  long getDuration() {return m_duration;}
  public  void setDuration(long _duration){ m_duration = _duration; }
  @Reflect
  public  String getDurationSmartString() { return RvMy4DHelper.getDurationSmartString(m_duration); }

  private My4DynKinematicElement m_predecessor = null;
  public  My4DynKinematicElement getPredecessor() { return m_predecessor; }
  public  void setPredecessor(My4DynKinematicElement _predecessor){ m_predecessor = _predecessor; }
  private My4DynKinematicElement m_successor = null;
  public  My4DynKinematicElement getSuccessor() { return m_successor; }
  public  void setSuccessor(My4DynKinematicElement _successor){ m_successor = _successor; }

  private String m_comment = "";
  @Reflect
  public  String getComment(){ return m_comment; }
  public  void   setComment(String _comment){ m_comment = _comment;    }

  public Object getAttribute(String methodNameWithPossibleStringArgument)
  {
    // Invokes the method named by the argument on this element through RvMethodHandler and returns
    // its result as is.
    Object attrib = RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
    return attrib;
  }

  public String getAttributeString(String methodNameWithPossibleStringArgument)
  {
    Object attrib = getAttribute(methodNameWithPossibleStringArgument);
    // A null result becomes an empty string rather than the text "null".
    if (attrib == null)
      return "";
    else
      return attrib.toString();
  }

  public My4DynKinematicElement(My4DynKinematic _parent)
  { m_parent = _parent; }

  /**
   * The motor offset becomes the second trajectory point with w 1.0, after a default point that
   * opens the trajectory, so interpolation runs from the first point's w up to ratio 1.
   */
  public My4DynKinematicElement(final int _id, My4DynKinematic _parent, final float _xMotor, final float _yMotor, final float _zMotor
  , final float _angle, final String _angleAxisType, final long _duration, final String _comment)
  { 
    m_name  = "Elt" + _id;
    m_parent = _parent;
    m_id    = _id;
    m_rotationAxisType_real = _angleAxisType;
    m_angleValue = _angle;
    m_duration = _duration;
    m_comment  = _comment;

    m_trajectory.add(new Points.Point4f());

    m_trajectory.add(new Points.Point4f(_xMotor,_yMotor, _zMotor, 1.0f));
  }
  
  public Points.Point3f getRelativeLastPosition()
  {
    // An empty trajectory gives a default point rather than an exception; otherwise the last
    // point's x, y and z are copied and w is dropped.
    if (m_trajectory.size() == 0)
      return new Points.Point3f();
    Points.Point4f point4f = m_trajectory.get(m_trajectory.size()-1);
    return new Points.Point3f(point4f.x,point4f.y,point4f.z);
  }

  public Points.Point3f getRelativePosition(float ratio)
  {
    // Ratio 0 returns a default point at once, without reading the trajectory.
    if (m_trajectory.size() == 0 || ratio == 0)
      return new Points.Point3f();

    // linear interpolation between the two trajectory points framing the ratio (w holds the ratio)
    Points.Point4f previousP = null;
    for (Points.Point4f P: m_trajectory)
    {
      final float nextRatio     = P.w;
      // The first point whose w reaches the ratio closes the segment and the point before it opens
      // it. Example: points (0,0,0) at w 0 and (10,4,0) at w 1 with ratio 0.25 give lambda 0.25
      // and the point (2.5,1,0).
      if (ratio <= nextRatio)
      {
        final float previousRatio = previousP.w;
        final float resteRatio    = ratio - previousRatio;
        final float deltaRatio    = nextRatio - previousRatio;
        final float lambda        = resteRatio / deltaRatio; 
        final float x             = previousP.x + lambda*(P.x-previousP.x);
        final float y             = previousP.y + lambda*(P.y-previousP.y);
        final float z             = previousP.z + lambda*(P.z-previousP.z);
        return new Points.Point3f(x,y,z);
      }
      previousP = P;
    }
    // A ratio above every w ends at the last point.
    return getRelativeLastPosition();
  }

  /**
   * Maps the axis letter, compared ignoring case, to a direction: X to (-1,0,0), Y to (0,0,1), and
   * Z or any other text to (0,1,0).
   */
  private static Vectors.Vector3d getRotationAxis(String axeXYZ_real)
  { Vectors.Vector3d axis = new Vectors.Vector3d(0,1,0);
    if (axeXYZ_real.equalsIgnoreCase("X"))
      axis.set(-1,0,0);
    else if (axeXYZ_real.equalsIgnoreCase("Y"))
      axis.set(0,0,1);
    else if (axeXYZ_real.equalsIgnoreCase("Z"))
      axis.set(0,1,0);
    return axis;
  }

  public Matrices.Matd getRotationMatrix(float ratio)
  {
    // The rotation grows linearly with the ratio: an angle of Math.PI at ratio 0.5 gives
    // Math.PI/2. The product is narrowed to float before use.
    final float theta_s = (float) (ratio*m_angleValue);

    Vectors.Vector3d axis = getRotationAxis(getRotationAxisType());

    final Matrices.Matd matrixRs = new Matrices.Matd();
    {
      final AxisAngle4d axisAngle  = new AxisAngle4d();
      // A fresh vector is built from the axis components for the axis-angle, and the matrix is
      // then set from that axis-angle.
      axisAngle.set(new Vectors.Vector3d(axis.x, axis.y, axis.z), theta_s);
      matrixRs.set(axisAngle);
    }
    return matrixRs;
  }

  public String getStartDateString(String format)
  { return ""; }

  public String getEndDateString(String format)
  { return ""; }

  /**
   * Field order must stay identical to readBinary. A failure is logged and rethrown, as readBinary
   * does, and a null name or comment makes writeUTF throw, leaving the record partly written.
   */
  public void writeBinary(DataOutputStream data_out, String versionId, boolean bCopyAttachedData, Path outputDirectory)
  {
    String version = (versionId != null ? versionId : "V1.0").trim().toLowerCase();

    try
    {
      data_out.writeInt(m_id);
      data_out.writeUTF(m_name);

      data_out.writeUTF(m_rotationAxisType_real);

      data_out.writeDouble(m_angleValue);

      // A null trajectory is written as count 0 with no points, which readBinary reads back as no
      // points added.
      data_out.writeInt((m_trajectory != null) ? m_trajectory.size() : 0); 
      if (m_trajectory != null)
      {
        // Each point takes four floats in x, y, z, w order, 16 bytes per point.
        for (Points.Point4f point : m_trajectory)
        {
          data_out.writeFloat(point.x);
          data_out.writeFloat(point.y);
          data_out.writeFloat(point.z);
          data_out.writeFloat(point.w);
        }
      }
      
      data_out.writeUTF(m_comment);

      data_out.writeLong(m_duration);
    }
    catch (Exception e)
    { Rvlog.logger.error(Rvlog.toString(e)); throw new RuntimeException(e); }
  }

  public void readBinary(DataInputStream dis, String versionId)
  {
    // A null stream leaves the element unchanged.
    if (dis == null)
      return;
    String version = (versionId != null ? versionId : "V1.0").trim().toLowerCase();
    
    try
    {
      m_id  = dis.readInt();
      m_name  = dis.readUTF();

      m_rotationAxisType_real = dis.readUTF();

      m_angleValue = dis.readDouble();
 
      int nbTrajectoryPoints = dis.readInt();
      for (int i=0;i<nbTrajectoryPoints;i++)
      {
        Points.Point4f point4f = new Points.Point4f();
        point4f.x = dis.readFloat();
        point4f.y = dis.readFloat();
        point4f.z = dis.readFloat();
        point4f.w = dis.readFloat();

        // Points are appended to the existing list, not put in its place, so reading into an
        // element built with the full constructor keeps its two initial points ahead of the read
        // ones.
        m_trajectory.add(point4f);
      }
      
      m_comment = dis.readUTF();

      m_duration = dis.readLong();
    }
    catch (Exception e)
    { Rvlog.logger.error(Rvlog.toString(e)); throw new RuntimeException(e); }
  }

  @Override
  public int compareTo(My4DynKinematicElement kinematicElt) 
  {
    // Orders by id alone; Integer.compare avoids the overflow a subtraction of ids could hit, and
    // equal ids compare as 0 whatever else differs.
    return Integer.compare(m_id,kinematicElt.getId());
  }

  @Override
  public boolean allowsDelete()
  { return false; }

}
