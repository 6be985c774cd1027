/*
 * Static helpers for 2D and 3D geometry on float and double points and vectors. They cover cross,
 * dot and triple products, norms, distances to points, lines and planes, orthogonal and central
 * projections, and line, plane, sphere and cylinder intersections, plus a few list and array
 * conversions. Most typed overloads only unpack coordinates, sometimes after a null check, and
 * forward to a version taking plain doubles where the arithmetic lives, so a change to a formula
 * belongs in that scalar version. Line directions and plane normals are generally expected to have
 * unit length unless a normalization flag asks for it. Tolerances come from RvAlgoSettings, and
 * the class keeps no changing state of its own apart from the public ORIGIN points, which any
 * caller can mutate.
 */
package util.geom;

import app.deitem.RvDEItem;

import java.util.ArrayList;

import object.misc.RvTrihedronItem;

import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

import properties.IProperty;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point2f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vector3;
import tuples.Vectors.Vector2d;
import tuples.Vectors.Vector2f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;
import tuples.Vectors.Vector4d;

// Cette classe contient des fonctions uniquement relatives à la géométrie

public class RvUtilGeom {

    public static final float sliceAngle = 0.1308997f;
    /**
     * Scale factors kept as float constants; milli is the float nearest to 0.001 rather than an
     * exact thousandth, so products with it carry float rounding.
     */
    public static final float thousand = 1000;
    public static final float million = 1000000;
    public static final float milli = .001f;

    /**
     * Axis index convention read by getCoord. axisXYZ and axisXYZf test the literals 0 and 1
     * instead of these constants, so the values here must stay 0, 1 and 2 for both to agree.
     */
    public static final int indexAxisX = 0;
    public static final int indexAxisY = 1;
    public static final int indexAxisZ = 2;

    /**
     * Each accessor builds a fresh vector on every call, so a caller may normalize, negate or
     * scale the result without affecting any other caller.
     */
    public static Vector3d axisX() {return new Vector3d(1, 0, 0);}
    public static Vector3d axisY() {return new Vector3d(0, 1, 0);}
    public static Vector3d axisZ() {return new Vector3d(0, 0, 1);}
    public static Vector3f axisXf() {return new Vector3f(1, 0, 0);}
    public static Vector3f axisYf() {return new Vector3f(0, 1, 0);}
    public static Vector3f axisZf() {return new Vector3f(0, 0, 1);}
    /**
     * Any index other than 0 or 1, including negative or out-of-range values, falls through to the
     * Z axis; for example axisXYZf(5) returns (0,0,1) rather than failing.
     */
    public static Vector3f axisXYZf(int iAxis) {return (iAxis == 0) ? axisXf() : ((iAxis == 1) ? axisYf() : axisZf());}
    public static Vector3d axisXYZ(int iAxis) {return (iAxis == 0) ? axisX() : ((iAxis == 1) ? axisY() : axisZ());}

    public static Vector3d axisNegativeX() {return new Vector3d(-1, 0, 0);}
    public static Vector3d axisNegativeY() {return new Vector3d(0, -1, 0);}
    public static Vector3d axisNegativeZ() {return new Vector3d(0, 0, -1);}

    /**
     * Computed once at class initialization. HALF_SQRT2 equals 1/sqrt(2), the component of a unit
     * vector lying at 45 degrees between two axes.
     */
    public final static double SQRT2 = Math.sqrt(2);
    public final static double SQRT3 = Math.sqrt(3);
    public final static double HALF_SQRT2 = 0.5*SQRT2;

    /**
     * These are final references to mutable points: writing ORIGIN.x changes the origin seen by
     * every other user of the constant. zero() and zerof() return a fresh copy instead.
     */
    public static final Point3d ORIGIN = new Point3d(0, 0, 0);
    public static final Point3f ORIGINf = new Point3f(0, 0, 0);

    /**
     * Natural log of 2, which converts natural logarithms to base 2: log2(x) = Math.log(x)/LN2.
     */
    public final static double LN2 = Math.log(2);

    public static final double PI= Math.PI;
    /**
     * PI2 is PI squared, not two PI; TWO_PI is the one holding 2*PI.
     */
    public static final double PI2= PI*PI;
    public static final double TWO_PI = (2*PI);
    public static final double HALF_PI = (PI/2);
    public static final double THREE_PI_OVER_TWO = (3*PI/2);
    public static final double PI_OVER_FOUR = (PI/4);
    public static final double DEG2RAD = (PI/180);
    public static final double RAD2DEG =  (180/PI);

    /**
     * Multiplies by the precomputed factor; for example deg2rad(90) = 90*PI/180 = HALF_PI.
     */
    public static double deg2rad(double deg) {
        return (DEG2RAD*deg);
    }

    public static double rad2deg(double rad) {
        return (RAD2DEG*rad);
    }

    /**
     * The float overloads multiply in double through DEG2RAD and narrow only the final value, so
     * deg2rad(180f) gives (float)PI.
     */
    public static float deg2rad(float deg) {
        return (float) (DEG2RAD*deg);
    }

    public static float rad2deg(float rad) {
        return (float) (RAD2DEG*rad);
    }

    /**
     * Entry i holds ten to the power i, for i from 0 to 9, and power reads it directly.
     */
    private static final float[] powersOfTen = {
            1f, 10f, 100f, 1000f, 10000f, 100000f, 1000000f, 10000000f, 100000000f, 1000000000f
    };
    /**
     * Initialized through the static factory methods. Calling a static method from a static
     * initializer works whatever order the two are declared in.
     */
    static final Point3f ZERO_F = zerof();
    public static Point3f zerof() {return new Point3f(0, 0, 0);}
    static final Point3d ZERO_D = zero();
    public static Point3d zero() {return new Point3d(0., 0., 0.);}

    /**
     * Table lookup with no bounds check: power(3) returns 1000f, and any argument outside 0..9
     * throws ArrayIndexOutOfBoundsException.
     */
    public static float power(int power) {
        return powersOfTen[power];
    }

    /**
     * Both operands are converted with toVector3d, so any Vector3 implementation is accepted, and
     * the result is always a new double-precision vector.
     */
    public static Vector3d produitVectoriel(Vector3 V1, Vector3 V2) {
        Vector3d res = new Vector3d();
        res.cross(V1.toVector3d(), V2.toVector3d());
        return res;
    }

    public static Vector3d produitVectoriel(Vector3d V1, Vector3d V2) {
        Vector3d res = new Vector3d();
        res.cross(V1, V2);
        return res;
    }

    public static Vector3d produitVectoriel(Vector3d V1, Vector3f V2) {
        return produitVectoriel(V1.x, V1.y, V1.z, V2.x, V2.y, V2.z);
    }

    public static Vector3d produitVectoriel(Vector3f V1, Vector3d V2) {
        return produitVectoriel(V1.x, V1.y, V1.z, V2.x, V2.y, V2.z);
    }

    /**
     * Expanded form of u x v. For example (1,0,0) x (0,1,0) gives (0*0-0*1, 0*0-1*0, 1*1-0*0) =
     * (0,0,1). The mixed float/double overloads route here, so a float operand is widened before
     * any product.
     */
    public static Vector3d produitVectoriel(double u1, double u2, double u3, double v1, double v2, double v3) {
        Vector3d res = new Vector3d(u2*v3-u3*v2, u3*v1-u1*v3, u1*v2-u2*v1);
        return res;
    }

    /**
     * The point is treated as its position vector from the origin, so the result is OP x V.
     */
    public static Vector3d produitVectoriel(Point3d P, Vector3d V) {
        Vector3d res = new Vector3d();
        res.cross(new Vector3d(P), V);
        return res;
    }

    public static Vector3d produitVectoriel(Point3f P, Vector3f V) {
        Vector3d res = new Vector3d();
        res.cross(new Vector3d(P), new Vector3d(V));
        return res;
    }

    public static Vector3f produitVectoriel(Vector3f V1, Vector3f V2) {
        Vector3f res = new Vector3f();
        res.cross(V1, V2);
        return res;
    }

    /**
     * Both 2D operands are lifted to z = 0, so only the z component of the result can be non-zero.
     * It equals V1.x*V2.y - V1.y*V2.x, and its sign tells whether V2 turns counter-clockwise from
     * V1; for example (1,0) and (0,1) give (0,0,1).
     */
    public static Vector3d produitVectoriel(Vector2d V1, Vector2d V2) {
        Vector3d V1_3D = new Vector3d(V1.x, V1.y, 0.);
        Vector3d V2_3D = new Vector3d(V2.x, V2.y, 0.);
        Vector3d res = new Vector3d();
        res.cross(V1_3D, V2_3D);
        return res;
    }

    public static Vector3d produitVectoriel(Point2d P, Vector2d V) {
        Vector3d V1_3D = new Vector3d(P.x, P.y, 0.);
        Vector3d V2_3D = new Vector3d(V.x, V.y, 0.);
        Vector3d res = new Vector3d();
        res.cross(V1_3D, V2_3D);
        return res;
    }

    public static Vector3f produitVectoriel(Vector2f V1, Vector2f V2) {
        Vector3f V1_3D = new Vector3f(V1.x, V1.y, 0.f);
        Vector3f V2_3D = new Vector3f(V2.x, V2.y, 0.f);
        Vector3f res = new Vector3f();
        res.cross(V1_3D, V2_3D);
        return res;
    }

    public static float produitScalaire(Vector3f V1, Vector3f V2) {return V1.dot(V2);}
    /**
     * In the mixed-precision overloads each float component is widened to double before it is
     * multiplied, so the sum and the result are double.
     */
    public static double produitScalaire(Vector3f V1, Vector3d V2) {return (V1.x * V2.x + V1.y * V2.y + V1.z * V2.z);}
    public static double produitScalaire(Vector3d V1, Vector3f V2) {return (V1.x * V2.x + V1.y * V2.y + V1.z * V2.z);}
    public static double produitScalaire(Vector3d V1, Vector3d V2) {return V1.dot(V2);}
    /**
     * The point is read as the position vector from the origin, so the result is OP.V.
     */
    public static double produitScalaire(Point3d P, Vector3d V) {return P.x*V.x+P.y*V.y+P.z*V.z;}
    public static double produitScalaire(Point3d P, Vector3f V) {return P.x*V.x+P.y*V.y+P.z*V.z;}
    public static double produitScalaire(Point3f P, Vector3d V) {return P.x*V.x+P.y*V.y+P.z*V.z;}
    public static double produitScalaire(Point3f P, Vector3f V) {return P.x*V.x+P.y*V.y+P.z*V.z;}
    public static float produitScalaire(Vector2f V1, Vector2f V2) {return V1.dot(V2);}
    public static double produitScalaire(Vector2d V1, Vector2d V2) {return V1.dot(V2);}
    public static double produitScalaire(Point2d P, Vector2d V) {return P.x*V.x+P.y*V.y;}
    public static double produitScalaire(double x1, double y1, double z1, double x2, double y2, double z2) {return x1*x2+y1*y2+z1*z2;}
    public static double produitScalaire(double x1, double y1, double x2, double y2) {return x1*x2+y1*y2;}

    /**
     * Triple product (V1 x V2).V3: the signed volume of the parallelepiped on the three vectors,
     * zero when they are coplanar. For example the X, Y and Z axes give 1, and swapping any two
     * operands flips the sign.
     */
    public static double produitMixte(Vector3d V1, Vector3d V2, Vector3d V3) {return RvUtilGeom.produitScalaire(RvUtilGeom.produitVectoriel(V1, V2), V3);}
    public static double produitMixte(Vector3d V1, Vector3d V2, Vector3f V3) {return RvUtilGeom.produitScalaire(RvUtilGeom.produitVectoriel(V1, V2), V3);}
    public static float produitMixte(Vector3f V1, Vector3f V2, Vector3f V3) {return RvUtilGeom.produitScalaire(RvUtilGeom.produitVectoriel(V1, V2), V3);}

    /**
     * Squared length from the dot product of the vector with itself. It avoids a square root when
     * only comparisons are needed.
     */
    public static float norme2(Vector3f V1) {
        float res = RvUtilGeom.produitScalaire(V1, V1);
        return res;
    }

    public static double norme2(Vector3d V1) {
        double res = RvUtilGeom.produitScalaire(V1, V1);
        return res;
    }

    /**
     * The square root is taken in double and then narrowed back to float.
     */
    public static float norme(Vector3f V1) {
        float res = (float)Math.sqrt(RvUtilGeom.norme2(V1));
        return res;
    }

    public static double norme(Vector3d V1) {
        double res = Math.sqrt(RvUtilGeom.norme2(V1));
        return res;
    }

    public static float norme2(Vector2f V1) {
        float res = RvUtilGeom.produitScalaire(V1, V1);
        return res;
    }

    public static double norme2(Vector2d V1) {
        double res = RvUtilGeom.produitScalaire(V1, V1);
        return res;
    }

    public static float norme(Vector2f V1) {
        float res = (float)Math.sqrt(RvUtilGeom.norme2(V1));
        return res;
    }

    public static double norme(Vector2d V1) {
        double res = Math.sqrt(RvUtilGeom.norme2(V1));
        return res;
    }

    /**
     * Both points are dereferenced with no null check, so a null argument fails here whatever the
     * annotation says.
     */
    public static float distance(@NotNull Point3f P1, @NotNull Point3f P2) {
        return (P1.distance(P2));
    }

    /**
     * The mixed-precision distances compute the squared sum in double and narrow only the final
     * root to float.
     */
    public static float distance(@NotNull Point3d P1, @NotNull Point3f P2) {
        return (float)Math.sqrt((P2.x-P1.x)*(P2.x-P1.x)+(P2.y-P1.y)*(P2.y-P1.y)+(P2.z-P1.z)*(P2.z-P1.z));
    }

    public static float distance(@NotNull Point3f P1, @NotNull Point3d P2) {
        return (float)Math.sqrt((P2.x-P1.x)*(P2.x-P1.x)+(P2.y-P1.y)*(P2.y-P1.y)+(P2.z-P1.z)*(P2.z-P1.z));
    }

    public static double distance(@NotNull Point3d P1, @NotNull Point3d P2) {
        return (P1.distance(P2));
    }

    public static float distance(@NotNull Point2f P1, @NotNull Point2f P2) {
        return (P1.distance(P2));
    }

    public static double distance(@NotNull Point2d P1, @NotNull Point2d P2) {
        return (P1.distance(P2));
    }

    public static float distanceCarree(@NotNull Point3f P1, @NotNull Point3f P2) {
        return (P1.distanceSquared(P2));
    }

    /**
     * These overloads take any vecmath Tuple3d or Tuple3f, points and vectors alike, and forward
     * to the six-double version below.
     */
    public static double distanceCarree(@NotNull Tuple3d p1, @NotNull Tuple3d p2) { return distanceCarree(p1.x, p1.y, p1.z, p2.x, p2.y, p2.z);}
    public static double distanceCarree(@NotNull Tuple3f p1, @NotNull Tuple3f p2) { return distanceCarree(p1.x, p1.y, p1.z, p2.x, p2.y, p2.z);}
    public static double distanceCarree(@NotNull Tuple3d p1, @NotNull Tuple3f p2) { return distanceCarree(p1.x, p1.y, p1.z, p2.x, p2.y, p2.z);}
    public static double distanceCarree(@NotNull Tuple3f p1, @NotNull Tuple3d p2) { return distanceCarree(p1.x, p1.y, p1.z, p2.x, p2.y, p2.z);}

    public static float distanceCarree(Point2f P1, Point2f P2) {
        return (P1.distanceSquared(P2));
    }

    public static double distanceCarree(Point2d P1, Point2d P2) {
        return (P1.distanceSquared(P2));
    }

    /**
     * Squared Euclidean distance; for example (0,0,0) to (1,2,2) gives 1+4+4 = 9, and distance
     * then returns 3.
     */
    public static double distanceCarree(double x1, double y1, double z1, double x2, double y2, double z2) {
        return ((x2-x1)*(x2-x1)+(y2-y1)*(y2-y1)+(z2-z1)*(z2-z1));
    }

    public static double distance(double x1, double y1, double z1, double x2, double y2, double z2) {
        return (Math.sqrt(distanceCarree(x1, y1, z1, x2, y2, z2)));
    }

    /**
     * Same as above in 2D; for example (0,0) to (3,4) gives 25, and distance gives 5.
     */
    public static double distanceCarree(double x1, double y1, double x2, double y2) {
        return ((x2-x1)*(x2-x1)+(y2-y1)*(y2-y1));
    }

    public static double distance(double x1, double y1, double x2, double y2) {
        return (Math.sqrt(distanceCarree(x1, y1, x2, y2)));
    }

    /**
     * Returns positive infinity instead of throwing when any argument is null. A minimum taken
     * over several lines therefore passes over a missing one.
     */
    public static double distanceALaDroite(Point3d p, Point3d ptLine, Vector3d line) {
        if (p == null || ptLine == null || line == null)
            return Double.POSITIVE_INFINITY;
        return distanceALaDroite(p.x, p.y, p.z, ptLine.x, ptLine.y, ptLine.z, line.x, line.y, line.z);
    }

    /**
     * Same null guard and forwarding for mixed float/double arguments. The direction must already
     * have unit length, as the squared-distance formula below assumes.
     */
    public static double distanceALaDroite(Point3d P, Point3f unPointSurLaDroite, Vector3d directionNormalisee)
    {
        if (P == null || unPointSurLaDroite == null || directionNormalisee == null)
            return Double.POSITIVE_INFINITY;
        return distanceALaDroite(P.x, P.y, P.z,
                unPointSurLaDroite.x, unPointSurLaDroite.y, unPointSurLaDroite.z,
                directionNormalisee.x, directionNormalisee.y, directionNormalisee.z);
    }

    public static double distanceALaDroite(Point3d P, Point3f unPointSurLaDroite, Vector3f directionNormalisee)
    {
        if (P == null || unPointSurLaDroite == null || directionNormalisee == null)
            return Double.POSITIVE_INFINITY;
        return distanceALaDroite(P.x, P.y, P.z,
                unPointSurLaDroite.x, unPointSurLaDroite.y, unPointSurLaDroite.z,
                directionNormalisee.x, directionNormalisee.y, directionNormalisee.z);
    }

    public static double distanceALaDroite(Point3d P, Point3d unPointSurLaDroite, Vector3f directionNormalisee)
    {
        if (P == null || unPointSurLaDroite == null || directionNormalisee == null)
            return Double.POSITIVE_INFINITY;
        return distanceALaDroite(P.x, P.y, P.z,
                unPointSurLaDroite.x, unPointSurLaDroite.y, unPointSurLaDroite.z,
                directionNormalisee.x, directionNormalisee.y, directionNormalisee.z);
    }

    public static double distanceALaDroite(Point3f P, Point3f unPointSurLaDroite, Vector3f directionNormalisee)
    {
        if (P == null || unPointSurLaDroite == null || directionNormalisee == null)
            return Double.POSITIVE_INFINITY;
        return distanceALaDroite(P.x, P.y, P.z,
                unPointSurLaDroite.x, unPointSurLaDroite.y, unPointSurLaDroite.z,
                directionNormalisee.x, directionNormalisee.y, directionNormalisee.z);
    }

    public static double distanceALaDroite(Point3f P, Point3f unPointSurLaDroite, Vector3d directionNormalisee)
    {
        if (P == null || unPointSurLaDroite == null || directionNormalisee == null)
            return Double.POSITIVE_INFINITY;
        return distanceALaDroite(P.x, P.y, P.z,
                unPointSurLaDroite.x, unPointSurLaDroite.y, unPointSurLaDroite.z,
                directionNormalisee.x, directionNormalisee.y, directionNormalisee.z);
    }

    public static double distanceALaDroite(Point3f P, Point3d unPointSurLaDroite, Vector3d directionNormalisee)
    {
        if (P == null || unPointSurLaDroite == null || directionNormalisee == null)
            return Double.POSITIVE_INFINITY;
        return distanceALaDroite(P.x, P.y, P.z,
                unPointSurLaDroite.x, unPointSurLaDroite.y, unPointSurLaDroite.z,
                directionNormalisee.x, directionNormalisee.y, directionNormalisee.z);
    }

    public static double distanceALaDroite(Point3f P, Point3d unPointSurLaDroite, Vector3f directionNormalisee)
    {
        if (P == null || unPointSurLaDroite == null || directionNormalisee == null)
            return Double.POSITIVE_INFINITY;
        return distanceALaDroite(P.x, P.y, P.z,
                unPointSurLaDroite.x, unPointSurLaDroite.y, unPointSurLaDroite.z,
                directionNormalisee.x, directionNormalisee.y, directionNormalisee.z);
    }

    /**
     * Square root of distanceCarreALaDroite. The line is given by one of its points and a
     * direction of unit length.
     */
    public static double distanceALaDroite(double x, double y, double z,
                                           double unPointSurLaDroiteX, double unPointSurLaDroiteY, double unPointSurLaDroiteZ,
                                           double directionNormaliseeX, double directionNormaliseeY, double directionNormaliseeZ)
    {
        return Math.sqrt(distanceCarreALaDroite(x, y, z,
                unPointSurLaDroiteX, unPointSurLaDroiteY, unPointSurLaDroiteZ,
                directionNormaliseeX, directionNormaliseeY, directionNormaliseeZ));
    }

    /**
     * Unlike the distanceALaDroite overloads, these forward without any null check.
     */
    public static double distanceCarreALaDroite(Point3d P, Point3d unPointSurLaDroite, Vector3d directionNormalisee) {
        return distanceCarreALaDroite(P.x, P.y, P.z,
                unPointSurLaDroite.x, unPointSurLaDroite.y, unPointSurLaDroite.z,
                directionNormalisee.x, directionNormalisee.y, directionNormalisee.z);
    }

    public static double distanceCarreALaDroite(Point3f P, Point3f unPointSurLaDroite, Vector3f directionNormalisee) {
        return distanceCarreALaDroite(P.x, P.y, P.z,
                unPointSurLaDroite.x, unPointSurLaDroite.y, unPointSurLaDroite.z,
                directionNormalisee.x, directionNormalisee.y, directionNormalisee.z);
    }

    public static double distanceCarreALaDroite(double x, double y, double z,
                                                double unPointSurLaDroiteX, double unPointSurLaDroiteY, double unPointSurLaDroiteZ,
                                                double directionNormaliseeX,double directionNormaliseeY, double directionNormaliseeZ) {
        // MP runs from the point on the line to the queried point. Subtracting its part along the
        // direction leaves the perpendicular part, whose squared length is returned.
        double MPx = x - unPointSurLaDroiteX;
        double MPy = y - unPointSurLaDroiteY;
        double MPz = z - unPointSurLaDroiteZ;
        // scal*direction is the true projection of MP on the line only when the direction has unit
        // length. With another length the returned value is not the squared distance.
        double scal = RvUtilGeom.produitScalaire(MPx, MPy, MPz, directionNormaliseeX, directionNormaliseeY, directionNormaliseeZ);
        double composanteOrthoX = MPx-scal*directionNormaliseeX;
        double composanteOrthoY = MPy-scal*directionNormaliseeY;
        double composanteOrthoZ = MPz-scal*directionNormaliseeZ;
        // For example P=(1,2,0), line through the origin along (1,0,0): MP=(1,2,0), scal=1, the
        // perpendicular part is (0,2,0), and the method returns 4, so distanceALaDroite gives 2.
        double dist=composanteOrthoX*composanteOrthoX+composanteOrthoY*composanteOrthoY+composanteOrthoZ*composanteOrthoZ;
        return dist;
    }

    /**
     * Uses the configured cosine threshold and requires the same orientation, so opposite vectors
     * are not similar.
     */
    public static boolean areSimilar(Vector3d a, Vector3d b)
    {
        return areSimilar(a, b, RvAlgoSettings.colinearityAngularThresholdCos, false);
    }

    /**
     * Renvoie si deux vecteurs sont colinéaires (en signé ou non) selon le seuil angulaire donné, et si leur longueur est pratiquement égale
     */
    public static boolean areSimilar(Vector3d a, Vector3d b, double angularThresholdCos, boolean bIgnoreSign)
    {
        // A null vector is never similar to anything, including another null.
        if (a == null || b == null)
            return false;
        return areSimilar(a.x, a.y, a.z, b.x, b.y, b.z, angularThresholdCos, bIgnoreSign);
    }

    public static boolean areSimilar(double ux, double uy, double uz,
                                     double vx, double vy, double vz,
                                     double angularThresholdCos, boolean bIgnoreSign)
    {
        // The test runs in two steps: first the lengths must be close, then the angle must be
        // small. The cosine test scales the threshold by normU*normV instead of dividing the dot
        // product, so zero lengths never cause a division.
        double scal = ux*vx+uy*vy+uz*vz;
        double normU = Math.sqrt(ux*ux+uy*uy+uz*uz);
        double normV = Math.sqrt(vx*vx+vy*vy+vz*vz);
        double normMax = Math.max(normU, normV);
        // Relative length test: it fails when the lengths differ by more than geometryEpsilon
        // times the longer one. Two zero vectors pass it, but then fail the strict angle test
        // below because 0 > 0 is false.
        if (Math.abs(normU-normV) > RvAlgoSettings.geometryEpsilon*normMax)
            return false;
        // For example u=(1,0,0) and v=(0.99,0.14,0), of length about 0.9998, give scal = 0.99,
        // which is compared with angularThresholdCos*normU*normV. With bIgnoreSign the absolute
        // value is used, so (1,0,0) and (-1,0,0) count as similar.
        double threshold = angularThresholdCos*normU*normV;
        return bIgnoreSign ? Math.abs(scal) > threshold : scal > threshold;
    }

    /**
     * Magnétise la normale sur un axe si elle en est suffisamment proche ; sinon annule ses composantes trop faibles
     * et la renormalise dans ce cas.
     * Renvoie true si la normale a été alignée sur un axe.
     */
    public static boolean magnetizeNormal(Vector3d n)
    {
        // Uses the configured magnet threshold, a cosine of the tolerated angle.
        return magnetizeNormal(n, RvAlgoSettings.magnetAngularThresholdCos);
    }

    public static boolean magnetizeNormal(Vector3d n, double cosAcceptableAngularDeviation)
    {
        // Assumes n has unit length, because each raw component is compared with the cosine and
        // sine of the angle. Snapping to an axis takes priority, and the axes are tried in the
        // order X, Y, Z, so the first component above cosTheta wins.
        double cosTheta = cosAcceptableAngularDeviation;
        // A component smaller than sinTheta means n lies within the angle of the coordinate plane
        // perpendicular to that axis.
        double sinTheta = Math.sqrt(1 - cosTheta*cosTheta);

        // For example with cosTheta 0.99, n=(0.995, 0.0998, 0) has |n.x| > 0.99 and becomes
        // (1,0,0). The sign is kept, and a component of exactly zero counts as positive.
        if (Math.abs(n.x) > cosTheta) {
            n.set(n.x >= 0. ? 1 : -1, 0f, 0f);
            return true;
        }
        if (Math.abs(n.y) > cosTheta) {
            n.set(0f, n.y >= 0. ? 1 : -1, 0f);
            return true;
        }
        if (Math.abs(n.z) > cosTheta) {
            n.set(0f, 0f, n.z >= 0. ? 1 : -1);
            return true;
        }

        // Second pass, reached only when no axis matched. Each small enough component is zeroed,
        // which pulls n into the matching coordinate plane; several components can be zeroed in
        // one call.
        boolean bMagnetized = false;
        if (Math.abs(n.x) < sinTheta) {
            n.x = 0.;
            bMagnetized = true;
        }
        if (Math.abs(n.y) < sinTheta) {
            n.y = 0.;
            bMagnetized = true;
        }
        if (Math.abs(n.z) < sinTheta) {
            n.z = 0.;
            bMagnetized = true;
        }
        // The vector is renormalized only when something was zeroed. The method still returns
        // false here, so true means snapped onto an axis, not merely changed. For example with
        // cosTheta 0.99 (sinTheta about 0.141), n=(0.7,0.7,0.1) becomes about (0.707,0.707,0) and
        // the result is false.
        if (bMagnetized)
            n.normalize();
        return false;
    }

    public static boolean epsilonEqual(double a, double b) { return epsilonEqual(a, b, RvAlgoSettings.geometryEpsilon); }
    /**
     * The bound is inclusive: a difference exactly equal to epsilon counts as equal, and a zero
     * epsilon requires exact equality.
     */
    public static boolean epsilonEqual(double a, double b, double epsilon)
    {
        if (Math.abs(a - b) <= epsilon)
            return true;
        return false;
    }

    /**
     * This default passes colinearityAngularThreshold, an angle in the units Math.sin expects, not
     * a cosine as areSimilar takes.
     */
    public static boolean areAlmostOrthogonal(Vector3d a, Vector3d b) {
        return areAlmostOrthogonal(a, b, RvAlgoSettings.colinearityAngularThreshold);
    }

    public static boolean areAlmostOrthogonal(Vector3d a, Vector3d b, double angleThreshold)
    {
        if (a == null || b == null)
            return false;
        return areAlmostOrthogonal(a.x, a.y, a.z, b.x, b.y, b.z, angleThreshold);
    }

    public static boolean areAlmostOrthogonal(double ux, double uy, double uz,
                                              double vx, double vy, double vz,
                                              double angleThreshold)
    {
        // The normalized dot product is the cosine of the angle between the vectors. Comparing it
        // with sin(angleThreshold) accepts angles within angleThreshold of a right angle, since
        // cos(90° - a) = sin(a).
        double scal = ux*vx+uy*vy+uz*vz;
        double normU = Math.sqrt(ux*ux+uy*uy+uz*uz);
        double normV = Math.sqrt(vx*vx+vy*vy+vz*vz);
        // Vectors shorter than EPSILON have no usable direction and are rejected before the
        // division that follows.
        if (normU < RvAlgoSettings.EPSILON || normV < RvAlgoSettings.EPSILON)
            return false;
        scal /= (normU*normV);
        // For example with threshold 0.1 (sin about 0.0998), u=(1,0,0) and v=(0.05,1,0) give a
        // normalized dot of about 0.0499, so they count as orthogonal.
        if (Math.abs(scal) < Math.abs(Math.sin(angleThreshold)))
            return true;
        return false;
    }

    /**
     * Computed in double by the scalar version, then narrowed to float.
     */
    public static float distanceAuPlan(Point3f unPoint, Point3f unPointDuPlan, Vector3f laNormaleAuPlan)
    {
        return (float) distanceAuPlan(unPoint.x, unPoint.y, unPoint.z,
                unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z, laNormaleAuPlan.x, laNormaleAuPlan.y, laNormaleAuPlan.z);
    }

    public static double distanceAuPlan(Point3d unPoint, Point3d unPointDuPlan, Vector3d laNormaleAuPlan)
    {
        return distanceAuPlan(unPoint.x, unPoint.y, unPoint.z,
                unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z, laNormaleAuPlan.x, laNormaleAuPlan.y, laNormaleAuPlan.z);
    }

    public static double distanceAuPlan(Point3d unPoint, Point3f unPointDuPlan, Vector3f laNormaleAuPlan)
    {
        return distanceAuPlan(unPoint.x, unPoint.y, unPoint.z,
                unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z, laNormaleAuPlan.x, laNormaleAuPlan.y, laNormaleAuPlan.z);
    }

    public static double distanceAuPlan(Point3d unPoint, Point3d unPointDuPlan, Vector3f laNormaleAuPlan)
    {
        return distanceAuPlan(unPoint.x, unPoint.y, unPoint.z,
                unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z, laNormaleAuPlan.x, laNormaleAuPlan.y, laNormaleAuPlan.z);
    }

    public static double distanceAuPlan(Point3d unPoint, Point3f unPointDuPlan, Vector3d laNormaleAuPlan)
    {
        return distanceAuPlan(unPoint.x, unPoint.y, unPoint.z,
                unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z, laNormaleAuPlan.x, laNormaleAuPlan.y, laNormaleAuPlan.z);
    }

    public static double distanceAuPlan(double x, double y, double z,
                                        Point3d unPointDuPlan, Vector3d laNormaleAuPlan)
    {
        return distanceAuPlan(x, y, z, unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z, laNormaleAuPlan.x, laNormaleAuPlan.y, laNormaleAuPlan.z);
    }

    /**
     * Absolute dot product of (point minus plane point) with the normal. This is a true distance
     * only for a unit normal, otherwise it is scaled by the normal's length. For example the point
     * (0,0,5), the plane through the origin and normal (0,0,1) give 5; normal (0,0,2) gives 10.
     */
    public static double distanceAuPlan(double x, double y, double z,
                                        double unPointDuPlanX, double unPointDuPlanY, double unPointDuPlanZ,
                                        double laNormaleAuPlanX, double laNormaleAuPlanY, double laNormaleAuPlanZ)
    {
        return Math.abs(produitScalaire(x - unPointDuPlanX, y - unPointDuPlanY, z - unPointDuPlanZ,
                laNormaleAuPlanX, laNormaleAuPlanY, laNormaleAuPlanZ));
    }

    public static float distanceAuPlanSignee(Point3f unPoint, Point3f unPointDuPlan, Vector3f laNormaleAuPlan)
    {
        // The magnitude comes from the float-narrowed absolute value, and the sign from a second
        // evaluation of the same dot product. A point on the plane or on the side the normal
        // points to gets a non-negative result.
        float dist=distanceAuPlan(unPoint, unPointDuPlan, laNormaleAuPlan);
        float scal=(float)produitScalaire(unPoint.x-unPointDuPlan.x, unPoint.y-unPointDuPlan.y, unPoint.z-unPointDuPlan.z,
                laNormaleAuPlan.x, laNormaleAuPlan.y, laNormaleAuPlan.z);
        float distSignee;
        if (scal>=0f) distSignee=dist; else distSignee=-dist;
        return distSignee;
    }

    /**
     * Returns the signed distance from a point to a plane defined by 4D coordinates.
     * The result is a true distance only if the plane normal is a unit vector.
     *
     * @param x coordinate X of point
     * @param y coordinate Y of point
     * @param z coordinate Z of point
     * @param plane coordinates of the plane as 4D vector
     * @return signed distance from the point to the plane
     */
    public static double signedDistanceToPlane(double x, double y, double z, Vector4d plane)
    {
        // For example the plane z = 3 written as (0,0,1,-3) gives, for the point (1,1,5), 5 - 3 =
        // 2, and for (1,1,0) it gives -3.
        return x*plane.x + y*plane.y + z*plane.z + plane.w;
    }

    /**
     * Returns the component of a vector along the normal of a plane defined by 4D coordinates
     * (the W coordinate of the plane is ignored)
     * @param vx coordinate X of vector
     * @param vy coordinate Y of vector
     * @param vz coordinate Z of vector
     * @param plane coordinates of the plane as 4D vector
     * @return signed component of the vector along the plane normal
     */
    public static double signedDistanceToPlane_Vector(double vx, double vy, double vz, Vector4d plane)
    {
        return vx*plane.x + vy*plane.y + vz*plane.z;
    }

    public static double distanceEntreDeuxDroites(Point3d P1, Vector3d u1norm, Point3d P2, Vector3d u2norm)
    {
        Vector3d P1P2 = new Vector3d(P2.x - P1.x, P2.y - P1.y, P2.z - P1.z);
        double prodMixte = produitMixte(P1P2, u1norm, u2norm);
        Vector3d U1VectU2 = produitVectoriel(u1norm, u2norm);
        double norm = RvUtilGeom.norme(U1VectU2);
        double d;
        if (norm < RvAlgoSettings.EPSILON)
            d = distanceALaDroite(P2, P1, u1norm);
        else
            d = Math.abs(prodMixte)/norm;
        return d;
    }

    public static double distanceEntreDeuxDroites(Point3d P1, Vector3d u1norm, Point3f P2, Vector3f u2norm)
    {
        Vector3d P1P2 = new Vector3d(P2.x - P1.x, P2.y - P1.y, P2.z - P1.z);
        double prodMixte = produitMixte(P1P2, u1norm, u2norm);
        Vector3d U1VectU2 = produitVectoriel(u1norm, u2norm);
        double norm = RvUtilGeom.norme(U1VectU2);
        double d;
        if (norm < RvAlgoSettings.EPSILON)
            d = distanceALaDroite(P2, P1, u1norm);
        else
            d = Math.abs(prodMixte)/norm;
        return d;
    }

    public static Point3d centre(Point3d P1, Point3d P2)
    {
        // Midpoint of the two points; a null argument gives null instead of an exception.
        if (P1==null || P2==null) return null;
        return new Point3d(0.5*(P1.x+P2.x), 0.5*(P1.y+P2.y), 0.5*(P1.z+P2.z));
    }

    public static Point3d centre(Point3d P1, Point3f P2)
    {
        if (P1==null || P2==null) return null;
        return new Point3d(0.5*(P1.x+P2.x), 0.5*(P1.y+P2.y), 0.5*(P1.z+P2.z));
    }

    public static Point3d centre(Point3f P1, Point3d P2)
    {
        if (P1==null || P2==null) return null;
        return new Point3d(0.5*(P1.x+P2.x), 0.5*(P1.y+P2.y), 0.5*(P1.z+P2.z));
    }

    /**
     * Midpoint from raw coordinates; always allocates a new point.
     */
    public static Point3d centre(double x1, double y1, double z1, double x2, double y2, double z2)
    {
        return new Point3d(0.5*(x1+x2), 0.5*(y1+y2), 0.5*(z1+z2));
    }

    public static Point3f centre(Point3f P1, Point3f P2)
    {
        if (P1==null || P2==null) return null;
        return new Point3f(0.5f*(P1.x+P2.x), 0.5f*(P1.y+P2.y), 0.5f*(P1.z+P2.z));
    }

    /**
     * Index 0 gives x, 1 gives y, and every other value, including negatives, gives z.
     */
    public static double getCoord(Point3d P, int i) {
        return i == indexAxisX ? P.x : i == indexAxisY ? P.y : P.z;
    }

    public static float getCoord(Point3f P, int i) {
        return i == indexAxisX ? P.x : i == indexAxisY ? P.y : P.z;
    }

    /**
     * Unlike the 3D midpoint overloads, this one has no null guard.
     */
    public static Point2d centre(Point2d P1, Point2d P2)
    {
        return new Point2d(0.5*(P1.x+P2.x), 0.5*(P1.y+P2.y));
    }

    public static Vector3d projectionSurPlan(Vector3d vecteurAProjeter, Vector3d normaleDuPlan, boolean bForceNormalization)
    {
        // Projects a direction, not a point: the component along the normal is removed and no
        // plane position is involved. Null arguments give null.
        if (vecteurAProjeter==null || normaleDuPlan==null) return null;
        return projectionSurPlan_Vector(vecteurAProjeter.x, vecteurAProjeter.y, vecteurAProjeter.z,
                normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z, bForceNormalization);
    }

    public static Vector3d projectionSurPlan(Vector3d vecteurAProjeter, Vector3f normaleDuPlan, boolean bForceNormalization)
    {
        if (vecteurAProjeter==null || normaleDuPlan==null) return null;
        return projectionSurPlan_Vector(vecteurAProjeter.x, vecteurAProjeter.y, vecteurAProjeter.z,
                normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z, bForceNormalization);
    }

    public static Vector3d projectionSurPlan(Vector3f vecteurAProjeter, Vector3d normaleDuPlan, boolean bForceNormalization)
    {
        if (vecteurAProjeter==null || normaleDuPlan==null) return null;
        return projectionSurPlan_Vector(vecteurAProjeter.x, vecteurAProjeter.y, vecteurAProjeter.z,
                normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z, bForceNormalization);
    }

    public static Vector3d projectionSurPlan(Point3f vecteurAProjeter, Vector3f normaleDuPlan, boolean bForceNormalization)
    {
        if (vecteurAProjeter==null || normaleDuPlan==null) return null;
        return projectionSurPlan_Vector(vecteurAProjeter.x, vecteurAProjeter.y, vecteurAProjeter.z,
                normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z, bForceNormalization);
    }

    /**
     * Projeté sur le plan, donne la valeur du vecteur résultant
     * @param vx X coordinate of vector to project
     * @param vy Y coordinate of vector to project
     * @param vz Z coordinate of vector to project
     * @param nx X coordinate of projection plane normal
     * @param ny Y coordinate of projection plan normal
     * @param nz Z coordinate of projection plan normal
     * @param bForceNormalization true to force the normal to be normalized
     * @return result vector projected on plane, or null if the normal to normalize is null
     */
    public static Vector3d projectionSurPlan_Vector(double vx, double vy, double vz,
                                             double nx, double ny, double nz,
                                             boolean bForceNormalization)
    {
        // Without normalization the normal must already have unit length. For example v=(1,2,3)
        // and n=(0,0,1) give scal=3 and the result (1,2,0); with n=(0,0,2) and no normalization,
        // scal=6 and the result is (1,2,-9).
        double nx_unit = nx;
        double ny_unit = ny;
        double nz_unit = nz;
        if (bForceNormalization)
        {
            double norm = Math.sqrt(nx*nx+ny*ny+nz*nz);
            // A zero normal has no direction to normalize, so null is returned. The check runs
            // only when normalization is requested.
            if (norm == 0.)
                return null;
            nx_unit /= norm;
            ny_unit /= norm;
            nz_unit /= norm;
        }
        double scal = RvUtilGeom.produitScalaire(vx, vy, vz, nx_unit, ny_unit, nz_unit);
        Vector3d res = new Vector3d(vx-scal*nx_unit,vy-scal*ny_unit, vz-scal*nz_unit);
        return res;
    }

    public static Vector3d projectionSurPlan(Vector3f vecteurAProjeter, Vector3f normaleDuPlan, boolean bForceNormalization)
    {
        if (vecteurAProjeter==null || normaleDuPlan==null) return null;
        return projectionSurPlan_Vector(vecteurAProjeter.x, vecteurAProjeter.y, vecteurAProjeter.z,
                normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z, bForceNormalization);
    }

    public static Point3d projectionSurPlan(Point3d pointAProjeter, Point3d unPointDuPlan, Vector3d normaleDuPlan, boolean bForceNormalization)
    {
        // Orthogonal projection of a point onto the plane through unPointDuPlan with the given
        // normal. This overload goes through the version that only checks the normal for null.
        return projectionSurPlan(pointAProjeter.x, pointAProjeter.y, pointAProjeter.z,
                unPointDuPlan, normaleDuPlan, bForceNormalization);
    }

    public static Point3d projectionSurPlan(Point3d pointAProjeter, Point3f unPointDuPlan, Vector3d normaleDuPlan, boolean bForceNormalization)
    {
        // The mixed-precision point overloads unpack everything and forward to the all-double
        // version, with no null checks.
        return projectionSurPlan(pointAProjeter.x, pointAProjeter.y, pointAProjeter.z,
                unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z, bForceNormalization);
    }

    public static Point3d projectionSurPlan(Point3d pointAProjeter, Point3d unPointDuPlan, Vector3f normaleDuPlan, boolean bForceNormalization)
    {
        return projectionSurPlan(pointAProjeter.x, pointAProjeter.y, pointAProjeter.z,
                unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z, bForceNormalization);
    }

    public static Point3d projectionSurPlan(Point3d pointAProjeter, Point3f unPointDuPlan, Vector3f normaleDuPlan, boolean bForceNormalization)
    {
        return projectionSurPlan(pointAProjeter.x, pointAProjeter.y, pointAProjeter.z,
                unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z, bForceNormalization);
    }

    public static Point3d projectionSurPlan(Point3f pointAProjeter, Point3f unPointDuPlan, Vector3d normaleDuPlan, boolean bForceNormalization)
    {
        return projectionSurPlan(pointAProjeter.x, pointAProjeter.y, pointAProjeter.z,
                unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z, bForceNormalization);
    }

    public static Point3d projectionSurPlan(Point3f pointAProjeter, Point3d unPointDuPlan, Vector3f normaleDuPlan, boolean bForceNormalization)
    {
        return projectionSurPlan(pointAProjeter.x, pointAProjeter.y, pointAProjeter.z,
                unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z, bForceNormalization);
    }

    public static Point3d projectionSurPlan(Point3f pointAProjeter, Point3d unPointDuPlan, Vector3d normaleDuPlan, boolean bForceNormalization)
    {
        return projectionSurPlan(pointAProjeter.x, pointAProjeter.y, pointAProjeter.z,
                unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z, bForceNormalization);
    }

    public static Point3d projectionSurPlan(double x, double y, double z,
                                            Point3d unPointDuPlan, Vector3d normaleDuPlan, boolean bForceNormalization)
    {
        // Only the normal is checked for null here; unPointDuPlan is dereferenced directly.
        if (normaleDuPlan == null)
            return null;
        Vector3d n = normaleDuPlan;
        if (bForceNormalization)
        {
            // Normalization works on a new vector, so the caller's normal is left unchanged.
            n = new Vector3d(normaleDuPlan);
            n.normalize();
        }
        double P0Px = x - unPointDuPlan.x;
        double P0Py = y - unPointDuPlan.y;
        double P0Pz = z - unPointDuPlan.z;
        double scal = RvUtilGeom.produitScalaire(P0Px, P0Py, P0Pz, n.x, n.y, n.z);
        // The result is P moved back along n by its signed distance to the plane. For example
        // P=(1,1,4), a plane through (0,0,1) with normal (0,0,1): scal=3, and the result is
        // (1,1,1).
        Point3d res = new Point3d(x-scal*n.x, y-scal*n.y, z-scal*n.z);
        return res;
    }

    public static Point3d projectionSurPlan(double x, double y, double z,
                                            Point3f unPointDuPlan, Vector3d normaleDuPlan, boolean bForceNormalization)
    {
        if (normaleDuPlan == null)
            return null;
        // Same as the previous overload, with the plane point given in float.
        Vector3d n = normaleDuPlan;
        if (bForceNormalization)
        {
            n = new Vector3d(normaleDuPlan);
            n.normalize();
        }
        double P0Px = x - unPointDuPlan.x;
        double P0Py = y - unPointDuPlan.y;
        double P0Pz = z - unPointDuPlan.z;
        double scal = RvUtilGeom.produitScalaire(P0Px, P0Py, P0Pz, n.x, n.y, n.z);
        Point3d res = new Point3d(x-scal*n.x, y-scal*n.y, z-scal*n.z);
        return res;
    }

    public static Point3d projectionSurPlan(double x, double y, double z,
                                            double unPointDuPlanX, double unPointDuPlanY, double unPointDuPlanZ,
                                            double normaleDuPlanX, double normaleDuPlanY, double normaleDuPlanZ,
                                            boolean bForceNormalization)
    {
        double nx = normaleDuPlanX;
        double ny = normaleDuPlanY;
        double nz = normaleDuPlanZ;
        // The normal is divided by its length in place, on local copies, so nothing the caller
        // owns is modified.
        if (bForceNormalization)
        {
            double length = Math.sqrt(nx*nx + ny*ny + nz*nz);
            nx /= length;
            ny /= length;
            nz /= length;
        }
        double P0Px = x - unPointDuPlanX;
        double P0Py = y - unPointDuPlanY;
        double P0Pz = z - unPointDuPlanZ;
        double scal = RvUtilGeom.produitScalaire(P0Px, P0Py, P0Pz, nx, ny, nz);
        Point3d res = new Point3d(x-scal*nx, y-scal*ny, z-scal*nz);
        return res;
    }

    public static Point3f projectionSurPlan(Point3f pointAProjeter, Point3f unPointDuPlan, Vector3f normaleDuPlan, boolean bForceNormalization)
    {
        // Everything is widened to double into new objects, projected, then narrowed back to a new
        // float point.
        return new Point3f(RvUtilGeom.projectionSurPlan(new Point3d(pointAProjeter), new Point3d(unPointDuPlan), new Vector3d(normaleDuPlan), bForceNormalization));
    }

    /**
     * Projette un point sur le plan le long de la droite passant par le centre de projection et par ce point.
     * Renvoie null si l'un des arguments est null.
     */
    public static Point3d projectionSurPlan(Point3d pointAProjeter, Point3d unPointDuPlan, Vector3d normaleDuPlan,
                                            Point3d centreProjection)
    {
        // Checks all four references before forwarding. The coordinate overload it calls has no
        // null checks of its own.
        if (pointAProjeter == null || unPointDuPlan == null || normaleDuPlan == null || centreProjection == null)
            return null;
        return RvUtilGeom.projectionSurPlan(pointAProjeter.x, pointAProjeter.y, pointAProjeter.z,
                unPointDuPlan, normaleDuPlan, centreProjection);
    }

    public static Point3d projectionSurPlan(Point3d pointAProjeter, Point3f unPointDuPlan, Vector3d normaleDuPlan,
                                            Point3d centreProjection)
    {
        if (pointAProjeter==null || unPointDuPlan==null || normaleDuPlan==null || centreProjection == null)
            return null;

        // These overloads allocate the result point and let the void version write into it.
        Point3d res = new Point3d();
        RvUtilGeom.projectionSurPlan(pointAProjeter.x, pointAProjeter.y, pointAProjeter.z,
                unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z,
                centreProjection.x, centreProjection.y, centreProjection.z,
                res);
        return res;
    }

    public static Point3d projectionSurPlan(Point3d pointAProjeter, Point3d unPointDuPlan, Vector3f normaleDuPlan,
                                            Point3d centreProjection)
    {
        if (pointAProjeter==null || unPointDuPlan==null || normaleDuPlan==null || centreProjection == null)
            return null;

        Point3d res = new Point3d();
        RvUtilGeom.projectionSurPlan(pointAProjeter.x, pointAProjeter.y, pointAProjeter.z,
                unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z,
                centreProjection.x, centreProjection.y, centreProjection.z,
                res);
        return res;
    }

    public static Point3d projectionSurPlan(Point3d pointAProjeter, Point3f unPointDuPlan, Vector3f normaleDuPlan,
                                            Point3d centreProjection)
    {
        if (pointAProjeter==null || unPointDuPlan==null || normaleDuPlan==null || centreProjection == null)
            return null;

        Point3d res = new Point3d();
        RvUtilGeom.projectionSurPlan(pointAProjeter.x, pointAProjeter.y, pointAProjeter.z,
                unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z,
                centreProjection.x, centreProjection.y, centreProjection.z,
                res);
        return res;
    }

    public static Point3d projectionSurPlan(Point3d pointAProjeter, Point3f unPointDuPlan, Vector3f normaleDuPlan,
                                            Point3f centreProjection)
    {
        if (pointAProjeter==null || unPointDuPlan==null || normaleDuPlan==null || centreProjection == null)
            return null;

        Point3d res = new Point3d();
        RvUtilGeom.projectionSurPlan(pointAProjeter.x, pointAProjeter.y, pointAProjeter.z,
                unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z,
                centreProjection.x, centreProjection.y, centreProjection.z,
                res);
        return res;
    }

    public static Point3d projectionSurPlan(Point3f pointAProjeter, Point3d unPointDuPlan, Vector3d normaleDuPlan,
                                            Point3d centreProjection)
    {
        if (pointAProjeter==null || unPointDuPlan==null || normaleDuPlan==null || centreProjection == null)
            return null;

        Point3d res = new Point3d();
        RvUtilGeom.projectionSurPlan(pointAProjeter.x, pointAProjeter.y, pointAProjeter.z,
                unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z,
                centreProjection.x, centreProjection.y, centreProjection.z,
                res);
        return res;
    }

    public static Point3d projectionSurPlan(Point3f pointAProjeter, Point3d unPointDuPlan, Vector3f normaleDuPlan,
                                            Point3d centreProjection)
    {
        if (pointAProjeter==null || unPointDuPlan==null || normaleDuPlan==null || centreProjection == null)
            return null;

        Point3d res = new Point3d();
        RvUtilGeom.projectionSurPlan(pointAProjeter.x, pointAProjeter.y, pointAProjeter.z,
                unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z,
                centreProjection.x, centreProjection.y, centreProjection.z,
                res);
        return res;
    }

    public static Point3f projectionSurPlan(Point3f pointAProjeter, Point3f unPointDuPlan, Vector3f normaleDuPlan,
                                            Point3f centreProjection)
    {
        if (pointAProjeter==null || unPointDuPlan==null || normaleDuPlan==null || centreProjection == null)
            return null;

        // Computes in double, then returns a new float copy of the result.
        Point3d res = new Point3d();
        RvUtilGeom.projectionSurPlan(pointAProjeter.x, pointAProjeter.y, pointAProjeter.z,
                unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z,
                centreProjection.x, centreProjection.y, centreProjection.z,
                res);
        return new Point3f(res);
    }

    public static Point3d projectionSurPlan(double x, double y, double z,
                                            Point3d unPointDuPlan, Vector3d normaleDuPlan, Point3d centreProjection)
    {
        // No null guard: every reference is dereferenced directly.
        Point3d res = new Point3d();
        RvUtilGeom.projectionSurPlan(x, y, z,
                unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z,
                centreProjection.x, centreProjection.y, centreProjection.z,
                res);
        return res;
    }

    public static Point3d projectionSurPlan(double x, double y, double z,
                                            Point3f unPointDuPlan, Vector3f normaleDuPlan, Point3d centreProjection)
    {
        Point3d res = new Point3d();
        RvUtilGeom.projectionSurPlan(x, y, z,
                unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z,
                centreProjection.x, centreProjection.y, centreProjection.z,
                res);
        return res;
    }

    public static Point3d projectionSurPlan(double x, double y, double z,
                                            Point3f unPointDuPlan, Vector3f normaleDuPlan, Point3f centreProjection)
    {
        Point3d res = new Point3d();
        RvUtilGeom.projectionSurPlan(x, y, z,
                unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z,
                centreProjection.x, centreProjection.y, centreProjection.z,
                res);
        return res;
    }


    public static Point3d projectionSurPlan(double x, double y, double z,
                                            double unPointDuPlanX, double unPointDuPlanY, double unPointDuPlanZ,
                                            double normaleDuPlanX, double normaleDuPlanY, double normaleDuPlanZ,
                                            double centreProjectionX, double centreProjectionY, double centreProjectionZ)
    {
        Point3d res = new Point3d();
        RvUtilGeom.projectionSurPlan(x, y, z,
                unPointDuPlanX, unPointDuPlanY, unPointDuPlanZ,
                normaleDuPlanX, normaleDuPlanY, normaleDuPlanZ,
                centreProjectionX, centreProjectionY, centreProjectionZ,
                res);
        return res;
    }

    public static void projectionSurPlan(double x, double y, double z,
                                         double unPointDuPlanX, double unPointDuPlanY, double unPointDuPlanZ,
                                         double normaleDuPlanX, double normaleDuPlanY, double normaleDuPlanZ,
                                         double centreProjectionX, double centreProjectionY, double centreProjectionZ,
                                         Point3d res)
    {
        // Central projection: the ray from the projection centre through the point is intersected
        // with the plane. The ray direction is normalized, so the parameter found downstream is a
        // distance along the ray.
        double dirX = x - centreProjectionX;
        double dirY = y - centreProjectionY;
        double dirZ = z - centreProjectionZ;
        double norm = Math.sqrt(dirX*dirX + dirY*dirY + dirZ*dirZ);
        // When the point coincides with the centre there is no ray. The plane normal is used
        // instead, which gives the orthogonal projection of the centre.
        if (norm == 0.) {
            dirX = normaleDuPlanX;
            dirY = normaleDuPlanY;
            dirZ = normaleDuPlanZ;
        }
        else {
            dirX /= norm;
            dirY /= norm;
            dirZ /= norm;
        }
        // For example centre (0,0,0), point (1,0,2), plane z = 4 with normal (0,0,1) give the
        // direction (1,0,2)/sqrt(5) and the result (2,0,4). For a ray parallel to the plane, the
        // called method writes the centre into res and returns infinity; that value is dropped
        // here, so res then holds the centre.
        RvUtilGeom.intersectionDroitePlan(unPointDuPlanX, unPointDuPlanY, unPointDuPlanZ,
                normaleDuPlanX, normaleDuPlanY, normaleDuPlanZ,
                centreProjectionX, centreProjectionY, centreProjectionZ,
                dirX, dirY, dirZ, res);
    }

    public static void projectionSurPlan(double x, double y, double z,
                                         Point3d unPointDuPlan, Vector3d normaleDuPlan,
                                         Point3d centreProjection,
                                         Point3d res)
    {
        // Unpacks the points and normal into the coordinate version; the caller's res receives the
        // result.
        projectionSurPlan(x, y, z,
                unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z,
                centreProjection.x, centreProjection.y, centreProjection.z,
                res);
    }

    public static void projectionSurPlan(double x, double y, double z,
                                         Point3f unPointDuPlan, Vector3f normaleDuPlan,
                                         Point3d centreProjection,
                                         Point3d res)
    {
        projectionSurPlan(x, y, z,
                unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z,
                centreProjection.x, centreProjection.y, centreProjection.z,
                res);
    }

    public static Point3d projectionSurDroite(Point3d p, Point3d unPointSurLaDroite, Vector3d directionNormalisee)
    {
        // Allocating wrapper around the version that fills a caller-supplied point.
        Point3d Pproj = new Point3d();
        RvUtilGeom.projectionSurDroite(p, unPointSurLaDroite, directionNormalisee, Pproj);
        return Pproj;
    }

    public static void projectionSurDroite(Point3d P, Point3d unPointSurLaDroite, Vector3d directionNormalisee, Point3d res)
    {
        // The direction must have unit length, since scal is used directly as the distance along
        // it. For example P=(3,4,0) on a line through the origin along (1,0,0) gives scal=3 and
        // res=(3,0,0).
        double scal =
                RvUtilGeom.produitScalaire(
                        RvUtilGeom.vecteur(unPointSurLaDroite, P),
                        directionNormalisee);
        res.x = unPointSurLaDroite.x + scal*directionNormalisee.x;
        res.y = unPointSurLaDroite.y + scal*directionNormalisee.y;
        res.z = unPointSurLaDroite.z + scal*directionNormalisee.z;
    }



    public static Point3d projectionSurDroite(Point3d P, Point3d P1, Point3d P2)
    {
        Point3d Pproj = new Point3d();
        RvUtilGeom.projectionSurDroite(P, P1, P2, Pproj);
        return Pproj;
    }

    public static void projectionSurDroite(Point3d P, Point3d P1, Point3d P2, Point3d res)
    {
        // The two-point version divides by the squared length P1P2, so no unit direction is
        // needed. For example P=(2,2,0), P1=(0,0,0), P2=(4,0,0) give scal=8, D2=16 and
        // res=(2,0,0). When P1 equals P2, both scal and D2 are zero and the coordinates become
        // NaN.
        double scal = RvUtilGeom.produitScalaire(P.x-P1.x,P.y-P1.y,P.z-P1.z,
                P2.x-P1.x,P2.y-P1.y,P2.z-P1.z);
        double D2 = RvUtilGeom.distanceCarree(P1, P2);
        res.x = P1.x + scal*(P2.x-P1.x)/D2;
        res.y = P1.y + scal*(P2.y-P1.y)/D2;
        res.z = P1.z + scal*(P2.z-P1.z)/D2;
    }

    public static Point2d projectionSurDroite(Point2d P, Point2d unPointSurLaDroite, Vector2d directionNormalisee)
    {
        Point2d Pproj = new Point2d();
        RvUtilGeom.projectionSurDroite(P, unPointSurLaDroite, directionNormalisee, Pproj);
        return Pproj;
    }

    public static void projectionSurDroite(Point2d P, Point2d unPointSurLaDroite, Vector2d directionNormalisee, Point2d res)
    {
        // 2D counterpart of the unit-direction projection; res must be a non-null point supplied
        // by the caller.
        double scal =
                RvUtilGeom.produitScalaire(
                        RvUtilGeom.vecteur(unPointSurLaDroite, P),
                        directionNormalisee);
        res.x = unPointSurLaDroite.x + scal*directionNormalisee.x;
        res.y = unPointSurLaDroite.y + scal*directionNormalisee.y;
    }

    public static Point2d projectionSurDroite(Point2d P, Point2d P1, Point2d P2)
    {
        Point2d Pproj = new Point2d();
        RvUtilGeom.projectionSurDroite(P, P1, P2, Pproj);
        return Pproj;
    }

    public static void projectionSurDroite(Point2d P, Point2d P1, Point2d P2, Point2d res)
    {
        // 2D counterpart of the two-point projection, with the same division by the squared length
        // of P1P2.
        double scal = RvUtilGeom.produitScalaire(P.x-P1.x,P.y-P1.y,
                P2.x-P1.x,P2.y-P1.y);
        double D2 = RvUtilGeom.distanceCarree(P1, P2);
        res.x = P1.x + scal*(P2.x-P1.x)/D2;
        res.y = P1.y + scal*(P2.y-P1.y)/D2;
    }

    /**
     * Renvoie le milieu du plus petit segment qui joigne les deux droites.
     * Si les droites sont parallèles, le résultat n'est pas défini
     */
    public static Point3f intersectionDroiteDroite(Point3f unPointDeLaDroite1, Vector3f directionDeLaDroite1,
                                                   Point3f unPointDeLaDroite2, Vector3f directionDeLaDroite2,
                                                   boolean bForceNormalisation)
    {
        // Null inputs give null. The float points and directions are widened for the double
        // computation and the midpoint is narrowed back.
        if (unPointDeLaDroite1 == null || directionDeLaDroite1 == null || unPointDeLaDroite2 == null || directionDeLaDroite2 == null)
            return null;
        Point3d inter = RvUtilGeom.intersectionDroiteDroite(
                unPointDeLaDroite1.x, unPointDeLaDroite1.y, unPointDeLaDroite1.z,
                directionDeLaDroite1.x, directionDeLaDroite1.y, directionDeLaDroite1.z,
                unPointDeLaDroite2.x, unPointDeLaDroite2.y, unPointDeLaDroite2.z,
                directionDeLaDroite2.x, directionDeLaDroite2.y, directionDeLaDroite2.z,
                bForceNormalisation);
        if (inter == null)
            return null;
        return new Point3f(inter);
    }

    public static Point3d intersectionDroiteDroite(Point3d unPointDeLaDroite1, Vector3d directionDeLaDroite1,
                                                   Point3d unPointDeLaDroite2, Vector3d directionDeLaDroite2,
                                                   boolean bForceNormalisation)
    {
        // Each mixed-precision overload checks all four references for null and forwards unchanged
        // to the coordinate version.
        if (unPointDeLaDroite1 == null || directionDeLaDroite1 == null || unPointDeLaDroite2 == null || directionDeLaDroite2 == null)
            return null;
        return RvUtilGeom.intersectionDroiteDroite(
                unPointDeLaDroite1.x, unPointDeLaDroite1.y, unPointDeLaDroite1.z,
                directionDeLaDroite1.x, directionDeLaDroite1.y, directionDeLaDroite1.z,
                unPointDeLaDroite2.x, unPointDeLaDroite2.y, unPointDeLaDroite2.z,
                directionDeLaDroite2.x, directionDeLaDroite2.y, directionDeLaDroite2.z,
                bForceNormalisation);
    }

    public static Point3d intersectionDroiteDroite(Point3f unPointDeLaDroite1, Vector3d directionDeLaDroite1,
                                                   Point3d unPointDeLaDroite2, Vector3d directionDeLaDroite2,
                                                   boolean bForceNormalisation)
    {
        if (unPointDeLaDroite1 == null || directionDeLaDroite1 == null || unPointDeLaDroite2 == null || directionDeLaDroite2 == null)
            return null;
        return RvUtilGeom.intersectionDroiteDroite(
                unPointDeLaDroite1.x, unPointDeLaDroite1.y, unPointDeLaDroite1.z,
                directionDeLaDroite1.x, directionDeLaDroite1.y, directionDeLaDroite1.z,
                unPointDeLaDroite2.x, unPointDeLaDroite2.y, unPointDeLaDroite2.z,
                directionDeLaDroite2.x, directionDeLaDroite2.y, directionDeLaDroite2.z,
                bForceNormalisation);
    }

    public static Point3d intersectionDroiteDroite(Point3f unPointDeLaDroite1, Vector3f directionDeLaDroite1,
                                                   Point3d unPointDeLaDroite2, Vector3d directionDeLaDroite2,
                                                   boolean bForceNormalisation)
    {
        if (unPointDeLaDroite1 == null || directionDeLaDroite1 == null || unPointDeLaDroite2 == null || directionDeLaDroite2 == null)
            return null;
        return RvUtilGeom.intersectionDroiteDroite(
                unPointDeLaDroite1.x, unPointDeLaDroite1.y, unPointDeLaDroite1.z,
                directionDeLaDroite1.x, directionDeLaDroite1.y, directionDeLaDroite1.z,
                unPointDeLaDroite2.x, unPointDeLaDroite2.y, unPointDeLaDroite2.z,
                directionDeLaDroite2.x, directionDeLaDroite2.y, directionDeLaDroite2.z,
                bForceNormalisation);
    }

    public static Point3d intersectionDroiteDroite(Point3f unPointDeLaDroite1, Vector3d directionDeLaDroite1,
                                                   Point3f unPointDeLaDroite2, Vector3d directionDeLaDroite2,
                                                   boolean bForceNormalisation)
    {
        if (unPointDeLaDroite1 == null || directionDeLaDroite1 == null || unPointDeLaDroite2 == null || directionDeLaDroite2 == null)
            return null;
        return RvUtilGeom.intersectionDroiteDroite(
                unPointDeLaDroite1.x, unPointDeLaDroite1.y, unPointDeLaDroite1.z,
                directionDeLaDroite1.x, directionDeLaDroite1.y, directionDeLaDroite1.z,
                unPointDeLaDroite2.x, unPointDeLaDroite2.y, unPointDeLaDroite2.z,
                directionDeLaDroite2.x, directionDeLaDroite2.y, directionDeLaDroite2.z,
                bForceNormalisation);
    }

    public static Point3d intersectionDroiteDroite(Point3d unPointDeLaDroite1, Vector3d directionDeLaDroite1,
                                                   Point3f unPointDeLaDroite2, Vector3d directionDeLaDroite2,
                                                   boolean bForceNormalisation)
    {
        if (unPointDeLaDroite1 == null || directionDeLaDroite1 == null || unPointDeLaDroite2 == null || directionDeLaDroite2 == null)
            return null;
        return RvUtilGeom.intersectionDroiteDroite(
                unPointDeLaDroite1.x, unPointDeLaDroite1.y, unPointDeLaDroite1.z,
                directionDeLaDroite1.x, directionDeLaDroite1.y, directionDeLaDroite1.z,
                unPointDeLaDroite2.x, unPointDeLaDroite2.y, unPointDeLaDroite2.z,
                directionDeLaDroite2.x, directionDeLaDroite2.y, directionDeLaDroite2.z,
                bForceNormalisation);
    }

    public static Point3d intersectionDroiteDroite(Point3d unPointDeLaDroite1, Vector3d directionDeLaDroite1,
                                                   Point3f unPointDeLaDroite2, Vector3f directionDeLaDroite2,
                                                   boolean bForceNormalisation)
    {
        if (unPointDeLaDroite1 == null || directionDeLaDroite1 == null || unPointDeLaDroite2 == null || directionDeLaDroite2 == null)
            return null;
        return RvUtilGeom.intersectionDroiteDroite(
                unPointDeLaDroite1.x, unPointDeLaDroite1.y, unPointDeLaDroite1.z,
                directionDeLaDroite1.x, directionDeLaDroite1.y, directionDeLaDroite1.z,
                unPointDeLaDroite2.x, unPointDeLaDroite2.y, unPointDeLaDroite2.z,
                directionDeLaDroite2.x, directionDeLaDroite2.y, directionDeLaDroite2.z,
                bForceNormalisation);
    }

    /**
     * Renvoie le milieu du plus petit segment qui joigne les deux droites.
     * Si les droites sont parallèles, le résultat n'est pas défini
     */
    public static Point3d intersectionDroiteDroite(double unPointDeLaDroite1X, double unPointDeLaDroite1Y, double unPointDeLaDroite1Z,
                                                   double directionDeLaDroite1X, double directionDeLaDroite1Y, double directionDeLaDroite1Z,
                                                   double unPointDeLaDroite2X, double unPointDeLaDroite2Y, double unPointDeLaDroite2Z,
                                                   double directionDeLaDroite2X, double directionDeLaDroite2Y, double directionDeLaDroite2Z,
                                                   boolean bForceNormalisation)
    {

        // The method finds the closest points Q1 = P1 + lambda1*u1 and Q2 = P2 + lambda2*u2 and
        // returns their midpoint. When the lines truly intersect, Q1 equals Q2. The formula for
        // lambda1 relies on u1 having unit length, so callers passing false must supply a unit
        // direction.
        double u1x = directionDeLaDroite1X;
        double u1y = directionDeLaDroite1Y;
        double u1z = directionDeLaDroite1Z;
        if (bForceNormalisation)
        {
            double norm = Math.sqrt(u1x*u1x + u1y*u1y + u1z*u1z);
            u1x /= norm;
            u1y /= norm;
            u1z /= norm;
        }

        double u2x = directionDeLaDroite2X;
        double u2y = directionDeLaDroite2Y;
        double u2z = directionDeLaDroite2Z;
        if (bForceNormalisation)
        {
            double norm = Math.sqrt(u2x*u2x + u2y*u2y + u2z*u2z);
            u2x /= norm;
            u2y /= norm;
            u2z /= norm;
        }

        double u1Scalu2 = RvUtilGeom.produitScalaire(u1x, u1y, u1z, u2x, u2y, u2z);
        double P1P2x = unPointDeLaDroite2X - unPointDeLaDroite1X;
        double P1P2y = unPointDeLaDroite2Y - unPointDeLaDroite1Y;
        double P1P2z = unPointDeLaDroite2Z - unPointDeLaDroite1Z;
        double P1P2ScalU1 = RvUtilGeom.produitScalaire(P1P2x, P1P2y, P1P2z, u1x, u1y, u1z);

        double u2diminueeX = u2x-u1Scalu2*u1x;
        double u2diminueeY = u2y-u1Scalu2*u1y;
        double u2diminueeZ = u2z-u1Scalu2*u1z;

        double P1P2diminueeX = P1P2x-P1P2ScalU1*u1x;
        double P1P2diminueeY = P1P2y-P1P2ScalU1*u1y;
        double P1P2diminueeZ = P1P2z-P1P2ScalU1*u1z;

        double N = RvUtilGeom.produitScalaire(P1P2diminueeX, P1P2diminueeY, P1P2diminueeZ, u2diminueeX, u2diminueeY, u2diminueeZ);
        // D is zero when u2 is parallel to u1, so lambda2 becomes NaN or infinite: the undefined
        // parallel case mentioned in the header.
        double D = u2diminueeX*u2diminueeX+u2diminueeY*u2diminueeY+u2diminueeZ*u2diminueeZ;
        double lambda2 = -N/D;
        // For example P1=(0,0,0), u1=(1,0,0), P2=(2,5,3), u2=(0,1,0) give N=5, D=1, lambda2=-5 and
        // lambda1=2. So Q1=(2,0,0), Q2=(2,0,3), and the result is (2,0,1.5).
        double lambda1 = lambda2*u1Scalu2 + P1P2ScalU1;

        double Q1x = unPointDeLaDroite1X + lambda1*u1x;
        double Q1y = unPointDeLaDroite1Y + lambda1*u1y;
        double Q1z = unPointDeLaDroite1Z + lambda1*u1z;
        double Q2x = unPointDeLaDroite2X + lambda2*u2x;
        double Q2y = unPointDeLaDroite2Y + lambda2*u2y;
        double Q2z = unPointDeLaDroite2Z + lambda2*u2z;

        return new Point3d(0.5*(Q1x+Q2x), 0.5*(Q1y+Q2y), 0.5*(Q1z+Q2z));
    }

    public static Point2d intersectionDroiteDroite(Point2d unPointDeLaDroite1, Vector2d directionDeLaDroite1,
                                                   Point2d unPointDeLaDroite2, Vector2d directionDeLaDroite2,
                                                   boolean bForceNormalisation)
    {
        Vector2d u1 = new Vector2d(directionDeLaDroite1);
        if (bForceNormalisation)
            u1.normalize();

        Vector2d u2 = new Vector2d(directionDeLaDroite2);
        if (bForceNormalisation)
            u2.normalize();

        double u1x = u1.x;
        double u1y = u1.y;
        double u2x = u2.x;
        double u2y = u2.y;
        double x12 = unPointDeLaDroite2.x - unPointDeLaDroite1.x;
        double y12 = unPointDeLaDroite2.y - unPointDeLaDroite1.y;

        // The method solves P1 + lambda1*u1 = P2 + lambda2*u2 by Cramer's rule. The discriminant
        // is the determinant of the columns u1 and -u2, and only an exact zero is treated as
        // parallel.
        double discriminant = u1x * -u2y - u1y * -u2x;
        if(discriminant == 0){ // les droites sont parallèles et ne se croisent en aucun point
            return null;
        }
        // For example P1=(0,0), u1=(1,0), P2=(3,-2), u2=(0,1) give a discriminant of -1, Dlambda1
        // = -3 and lambda1 = 3, so the result is (3,0).
        double Dlambda1 = x12 * -u2y - y12 * -u2x;
        double lambda1 = Dlambda1/discriminant;
        return new Point2d(unPointDeLaDroite1.x+lambda1*u1.x, unPointDeLaDroite1.y+lambda1*u1.y);

    }

    /**
     * Renvoie l'intersection de la droite et du plan, ou null si la droite est parallèle au plan
     */
    public static Point3f intersectionDroitePlan(Point3f unPointDuPlan, Vector3f normaleDuPlan,
                                                 Point3f unPointDeLaDroite, Vector3f directionDeLaDroite)
    {
        // Null inputs or a parallel line give null; otherwise the double result is narrowed to a
        // new float point.
        if (unPointDuPlan == null || normaleDuPlan == null || unPointDeLaDroite == null || directionDeLaDroite == null)
            return null;

        Point3d res3d = RvUtilGeom.intersectionDroitePlan(unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z,
                unPointDeLaDroite.x, unPointDeLaDroite.y, unPointDeLaDroite.z,
                directionDeLaDroite.x, directionDeLaDroite.y, directionDeLaDroite.z);
        if (res3d == null) return null;
        Point3f resultat = new Point3f(res3d);
        return resultat;
    }

    /**
     * Calcule l'intersection d'une droite et d'un plan. Les deux doivent exister, car la droite n'est pas ici une demi-droite.
     * Si la droite est parallèle au plan, renvoie null
     */
    public static Point3d intersectionDroitePlan(Point3d unPointDuPlan, Vector3d normaleDuPlan,
                                                 Point3d unPointDeLaDroite, Vector3d directionDeLaDroite)
    {
        // Each mixed-precision overload checks all four references and forwards to the allocating
        // coordinate version, which returns null when the line is parallel.
        if (unPointDuPlan == null || normaleDuPlan == null || unPointDeLaDroite == null || directionDeLaDroite == null)
            return null;

        return RvUtilGeom.intersectionDroitePlan(unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z,
                unPointDeLaDroite.x, unPointDeLaDroite.y, unPointDeLaDroite.z,
                directionDeLaDroite.x, directionDeLaDroite.y, directionDeLaDroite.z);

    }

    public static Point3d intersectionDroitePlan(Point3d unPointDuPlan, Vector3f normaleDuPlan,
                                                 Point3f unPointDeLaDroite, Vector3f directionDeLaDroite)
    {
        if (unPointDuPlan == null || normaleDuPlan == null || unPointDeLaDroite == null || directionDeLaDroite == null)
            return null;

        return RvUtilGeom.intersectionDroitePlan(unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z,
                unPointDeLaDroite.x, unPointDeLaDroite.y, unPointDeLaDroite.z,
                directionDeLaDroite.x, directionDeLaDroite.y, directionDeLaDroite.z);
    }

    public static Point3d intersectionDroitePlan(Point3d unPointDuPlan, Vector3d normaleDuPlan,
                                                 Point3f unPointDeLaDroite, Vector3f directionDeLaDroite)
    {
        if (unPointDuPlan == null || normaleDuPlan == null || unPointDeLaDroite == null || directionDeLaDroite == null)
            return null;

        return RvUtilGeom.intersectionDroitePlan(unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z,
                unPointDeLaDroite.x, unPointDeLaDroite.y, unPointDeLaDroite.z,
                directionDeLaDroite.x, directionDeLaDroite.y, directionDeLaDroite.z);
    }

    public static Point3d intersectionDroitePlan(Point3f unPointDuPlan, Vector3d normaleDuPlan,
                                                 Point3d unPointDeLaDroite, Vector3d directionDeLaDroite)
    {
        if (unPointDuPlan == null || normaleDuPlan == null || unPointDeLaDroite == null || directionDeLaDroite == null)
            return null;

        return RvUtilGeom.intersectionDroitePlan(unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z,
                unPointDeLaDroite.x, unPointDeLaDroite.y, unPointDeLaDroite.z,
                directionDeLaDroite.x, directionDeLaDroite.y, directionDeLaDroite.z);
    }

    public static Point3d intersectionDroitePlan(Point3f unPointDuPlan, Vector3f normaleDuPlan,
                                                 Point3d unPointDeLaDroite, Vector3d directionDeLaDroite)
    {
        if (unPointDuPlan == null || normaleDuPlan == null || unPointDeLaDroite == null || directionDeLaDroite == null)
            return null;

        return RvUtilGeom.intersectionDroitePlan(unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z,
                unPointDeLaDroite.x, unPointDeLaDroite.y, unPointDeLaDroite.z,
                directionDeLaDroite.x, directionDeLaDroite.y, directionDeLaDroite.z);
    }

    public static Point3d intersectionDroitePlan(Point3d unPointDuPlan, Vector3f normaleDuPlan,
                                                 Point3d unPointDeLaDroite, Vector3d directionDeLaDroite)
    {
        if (unPointDuPlan == null || normaleDuPlan == null || unPointDeLaDroite == null || directionDeLaDroite == null)
            return null;

        return RvUtilGeom.intersectionDroitePlan(unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z,
                unPointDeLaDroite.x, unPointDeLaDroite.y, unPointDeLaDroite.z,
                directionDeLaDroite.x, directionDeLaDroite.y, directionDeLaDroite.z);
    }

    public static Point3d intersectionDroitePlan(Point3d unPointDuPlan, Vector3f normaleDuPlan,
                                                 Point3d unPointDeLaDroite, Vector3f directionDeLaDroite)
    {
        if (unPointDuPlan == null || normaleDuPlan == null || unPointDeLaDroite == null || directionDeLaDroite == null)
            return null;

        return RvUtilGeom.intersectionDroitePlan(unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z,
                unPointDeLaDroite.x, unPointDeLaDroite.y, unPointDeLaDroite.z,
                directionDeLaDroite.x, directionDeLaDroite.y, directionDeLaDroite.z);
    }

    public static Point3d intersectionDroitePlan(Point3d unPointDuPlan, Vector3f normaleDuPlan,
                                                 Point3f unPointDeLaDroite, Vector3d directionDeLaDroite)
    {
        if (unPointDuPlan == null || normaleDuPlan == null || unPointDeLaDroite == null || directionDeLaDroite == null)
            return null;

        return RvUtilGeom.intersectionDroitePlan(unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z,
                unPointDeLaDroite.x, unPointDeLaDroite.y, unPointDeLaDroite.z,
                directionDeLaDroite.x, directionDeLaDroite.y, directionDeLaDroite.z);
    }

    public static Point3d intersectionDroitePlan(Point3d unPointDuPlan, Vector3d normaleDuPlan,
                                                 Point3f unPointDeLaDroite, Vector3d directionDeLaDroite)
    {
        if (unPointDuPlan == null || normaleDuPlan == null || unPointDeLaDroite == null || directionDeLaDroite == null)
            return null;

        return RvUtilGeom.intersectionDroitePlan(unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z,
                unPointDeLaDroite.x, unPointDeLaDroite.y, unPointDeLaDroite.z,
                directionDeLaDroite.x, directionDeLaDroite.y, directionDeLaDroite.z);
    }

    /**
     * Calcule l'intersection d'une droite et d'un plan. Les deux doivent exister, car la droite n'est pas ici une demi-droite
     * @param resultat resultat de l'intersection
     * @return scalar lambda such as resultat = unPointDeLaDroite + lambda*directionDeLaDroite, Double.POSITIVE_INFINITY otherwise
     */
    public static double intersectionDroitePlan(Point3d unPointDuPlan, Vector3d normaleDuPlan,
                                              Point3f unPointDeLaDroite, Vector3d directionDeLaDroite, Point3d resultat)
    {
        // On null input the output point is also filled with infinities, so a caller that ignores
        // the return value still receives an unusable point. resultat itself must not be null.
        if (unPointDuPlan == null || normaleDuPlan == null || unPointDeLaDroite == null || directionDeLaDroite == null)
        {
            resultat.set(Double.POSITIVE_INFINITY,
                    Double.POSITIVE_INFINITY,
                    Double.POSITIVE_INFINITY);
            return Double.POSITIVE_INFINITY;
        }

        return RvUtilGeom.intersectionDroitePlan(unPointDuPlan.x, unPointDuPlan.y, unPointDuPlan.z,
                normaleDuPlan.x, normaleDuPlan.y, normaleDuPlan.z,
                unPointDeLaDroite.x, unPointDeLaDroite.y, unPointDeLaDroite.z,
                directionDeLaDroite.x, directionDeLaDroite.y, directionDeLaDroite.z,
                resultat);
    }


    public static Point3d intersectionDroitePlan(double unPointDuPlanX, double unPointDuPlanY, double unPointDuPlanZ,
                                                 double normaleDuPlanX, double normaleDuPlanY, double normaleDuPlanZ,
                                                 double unPointDeLaDroiteX, double unPointDeLaDroiteY, double unPointDeLaDroiteZ,
                                                 double directionDeLaDroiteX, double directionDeLaDroiteY, double directionDeLaDroiteZ)
    {
        // Allocating wrapper that turns the infinity sentinel of the void-style version into null.
        Point3d resultat = new Point3d();

        double d = RvUtilGeom.intersectionDroitePlan(unPointDuPlanX, unPointDuPlanY, unPointDuPlanZ,
                normaleDuPlanX, normaleDuPlanY, normaleDuPlanZ,
                unPointDeLaDroiteX, unPointDeLaDroiteY, unPointDeLaDroiteZ,
                directionDeLaDroiteX, directionDeLaDroiteY, directionDeLaDroiteZ,
                resultat);
        if (d == Double.POSITIVE_INFINITY)
            return null;

        return resultat;
    }

    /**
     * Calcule l'intersection d'une droite et d'un plan. Les deux doivent exister, car la droite n'est pas ici une demi-droite
     * @param p0x coordinate x of point on plane
     * @param p0y coordinate y of point on plane
     * @param p0z coordinate z of point on plane
     * @param nx coordinate x of plane normal
     * @param ny coordinate y of plane normal
     * @param nz coordinate z of plane normal
     * @param L0x coordinate x of point on line
     * @param L0y coordinate y of point on line
     * @param L0z coordinate z of point on line
     * @param Lx coordinate x of line direction
     * @param Ly coordinate y of line direction
     * @param Lz coordinate z of line direction
     * @param resultat resultat de l'intersection
     * @return scalar lambda (such as resultat = L0 + lambda*L) if intersection found, Double.POSITIVE_INFINITY otherwise
     */
    public static double intersectionDroitePlan(double p0x, double p0y, double p0z,
                                                double nx, double ny, double nz,
                                                double L0x, double L0y, double L0z,
                                                double Lx, double Ly, double Lz,
                                                Point3d resultat)
    {
        // 1st equation
        double dx = p0x - L0x;
        double dy = p0y - L0y;
        double dz = p0z - L0z;
        // scal1 = (P0 - L0).n and scal2 = L.n. The point L0 + lambda*L lies on the plane when
        // lambda*scal2 = scal1. Only their ratio matters, so neither the normal nor L needs unit
        // length, but lambda is measured in units of L.
        double scal1 = produitScalaire(dx, dy, dz,
                nx, ny, nz);

        // 2nd equation
        double scal2 = produitScalaire(Lx, Ly, Lz,
                nx, ny, nz);
        // Only an exact zero counts as parallel, which covers a line lying inside the plane too.
        // resultat then holds the line point and infinity is returned.
        if (scal2 == 0.)
        {
            resultat.set(L0x, L0y, L0z);
            return Double.POSITIVE_INFINITY;
        }
        double lambda = scal1/scal2;
        // For example the plane z = 2 with normal (0,0,1) and the line from (1,1,0) along (0,0,4)
        // give scal1=2, scal2=4, lambda=0.5 and the result (1,1,2).
        resultat.set(L0x+lambda*Lx,
                L0y+lambda*Ly,
                L0z+lambda*Lz);

        return lambda;
    }

    /***
     * Get the intersection of two planes.
     * Return value is {@code null} if the two planes are parallel.
     * These planes are considered parallels if their normal are parallel, even if they don't intersect.
     * Otherwise, result is the point of the intersection line whose coordinate along the main axis of the line is zero.
     * The line direction is set into {@code line}.
     *
     * @param p1 coordinates of point in plane1
     * @param n1 normal to plane1
     * @param p2 coordinates of point in plane2
     * @param n2 normal to plane2
     * @param line line direction, set with the result
     * @return a point on the intersection line, or null if the planes are parallel
     */
    public static Point3d intersectionPlanePlane(
            Point3d p1, Vector3d n1,
            Point3d p2, Vector3d n2, Vector3d line)
    {
        // The direction of the intersection line is n1 x n2. Its raw components serve as the
        // divisors below before it is normalized.
        line.set(produitVectoriel(n1, n2));

        Point3d p0 = new Point3d();
        // d1 and d2 are the constant terms of the plane equations n.X + d = 0.
        double d1 = -n1.dot(new Vector3d(p1));
        double d2 = -n2.dot(new Vector3d(p2));

        // Longest axis
        double dAbs[] = { Math.abs(line.x), Math.abs(line.y), Math.abs(line.z) };
        // The largest component of the direction is chosen. A zero direction, from parallel
        // normals, leaves iAxis at -1, and the strict comparison lets ties keep the earlier axis.
        int iAxis = - 1;
        double dBest = 0.;
        for (int i = 0; i < 3; ++i)
        {
            if (dAbs[i] <= dBest)
                continue;
            dBest = dAbs[i];
            iAxis = i;
        }

        if (iAxis == -1) // planes are parallel
            return null;

        // The chosen coordinate of p0 stays 0, and the other two solve both plane equations by
        // Cramer's rule, avoiding a division by a small component. For example n1=(1,0,0) through
        // (2,0,0) and n2=(0,1,0) through (0,3,0) give the line (0,0,1), iAxis 2 and p0=(2,3,0).
        switch (iAxis)
        {
            case 0:
                p0.y = RvUtilGeom.det(d2, n2.z, d1, n1.z) / line.x;
                p0.z = RvUtilGeom.det(d1, n1.y, d2, n2.y) / line.x;
                break;
            case 1:
                p0.x = RvUtilGeom.det(d1, n1.z, d2, n2.z) / line.y;
                p0.z = RvUtilGeom.det(d2, n2.x, d1, n1.x) / line.y;
                break;
            case 2:
                p0.x = RvUtilGeom.det(d2, n2.y, d1, n1.y) / line.z;
                p0.y = RvUtilGeom.det(d1, n1.x, d2, n2.x) / line.z;
                break;
        }

        // Normalized only after its raw components have been used as divisors. The caller's line
        // vector is overwritten with this unit direction.
        line.normalize();
        return p0;
    }

    /**
     * Determinant of the 2x2 matrix [[a, b], [c, d]]; for example det(1,2,3,4) = 4 - 6 = -2.
     */
    public static double det(double a, double b, double c, double d) {
        return (a * d) - (b * c);
    }

    public static Point3d coordonneesDansRepereLocal(Point3d P, Point3d origineRepere,
                                                     Vector3d axeX, Vector3d axeY, Vector3d axeZ)
    {
        // The three axes must be orthonormal for these dot products to be the coordinates. For
        // example origin (1,0,0), the standard axes and P=(3,2,1) give (2,2,1).
        Point3d Plocal = new Point3d();
        Vector3d V = new Vector3d(P.x-origineRepere.x, P.y-origineRepere.y, P.z-origineRepere.z);
        Plocal.set(produitScalaire(V, axeX),
                produitScalaire(V, axeY),
                produitScalaire(V, axeZ));

        return Plocal;
    }

    public static ArrayList<Point3f> arrayList3dTOarrayList3f(ArrayList<Point3d> list3d)
    {
        // Narrows each point to float into a new list, and the input list is left untouched. An
        // empty list gives an empty list, while a null element throws.
        ArrayList<Point3f> list3f = new ArrayList<>();
        for (int i = 0; i < list3d.size(); i++)
        {
            Point3d tmp = list3d.get(i);
            list3f.add(new Point3f((float)tmp.x, (float)tmp.y, (float)tmp.z));
        }
        return list3f;
    }

    public static Vector3f[] vec3dTOvec3f(Vector3d[] vec3d)
    {
        // Array counterpart: the output has the same length and every element is a new narrowed
        // vector. A null element throws.
        Vector3f[] vec3f = new Vector3f[vec3d.length];
        for (int i = 0; i < vec3d.length; i++)
        {
            Vector3d tmp = vec3d[i];
            vec3f[i] = new Vector3f((float)tmp.x, (float)tmp.y, (float)tmp.z);
        }
        return vec3f;
    }


    /**
     * Vector from P1 to P2, second point minus first, the reverse order of soustrait(P1, P2).
     */
    public static Vector3d vecteur(Point3d P1, Point3d P2) { return new Vector3d(P2.x-P1.x,P2.y-P1.y,P2.z-P1.z); }
    public static Vector3f vecteur(Point3f P1, Point3f P2) { return new Vector3f(P2.x-P1.x,P2.y-P1.y,P2.z-P1.z); }
    public static Vector2d vecteur(Point2d P1, Point2d P2) { return new Vector2d(P2.x-P1.x,P2.y-P1.y);}
    public static Vector2f vecteur(Point2f P1, Point2f P2) { return new Vector2f(P2.x-P1.x,P2.y-P1.y);}
    public static Vector3d vecteur(Point3d P1, Point3f P2) { return new Vector3d(P2.x-P1.x,P2.y-P1.y,P2.z-P1.z);}
    public static Vector3d vecteur(Point3f P1, Point3d P2) { return new Vector3d(P2.x-P1.x,P2.y-P1.y,P2.z-P1.z);}
    public static Vector3d vecteur(double x1, double y1, double z1, double x2, double y2, double z2) { return new Vector3d(x2-x1,y2-y1,z2-z1);}
    public static Vector3f vecteur(float x1, float y1, float z1, float x2, float y2, float z2) { return new Vector3f(x2-x1,y2-y1,z2-z1);}

    public static Vector3d vecteurUnitaire(double[] P1, double[] P2)
    {
        // Returns null only for an exactly zero vector; otherwise the unit vector from P1 to P2.
        // For example (0,0,0) to (3,0,4) gives (0.6,0,0.8). Only the first three array entries are
        // read, and shorter arrays throw ArrayIndexOutOfBoundsException.
        Vector3d V = new Vector3d(P2[0]-P1[0],P2[1]-P1[1],P2[2]-P1[2]);
        if(V.lengthSquared() == 0) return null;
        else {
            V.normalize();
            return V;
        }
    }

    public static Vector3d vecteurUnitaire(Point3d P1, Point3d P2)
    {
        // Every vecteurUnitaire overload follows the same rule: exact coincidence gives null and
        // anything else is normalized, even a very short vector.
        Vector3d V = new Vector3d(P2.x-P1.x,P2.y-P1.y,P2.z-P1.z);
        if(V.lengthSquared() == 0) return null;
        else {
            V.normalize();
            return V;
        }
    }

    public static Vector3f vecteurUnitaire(Point3f P1, Point3f P2)
    {
        Vector3f V = new Vector3f(P2.x-P1.x,P2.y-P1.y,P2.z-P1.z);
        if(V.lengthSquared() == 0) return null;
        else {
            V.normalize();
            return V;
        }
    }

    public static Vector2d vecteurUnitaire(Point2d P1, Point2d P2)
    {
        Vector2d V = new Vector2d(P2.x-P1.x,P2.y-P1.y);
        if(V.lengthSquared() == 0) return null;
        else {
            V.normalize();
            return V;
        }
    }

    public static Vector2f vecteurUnitaire(Point2f P1, Point2f P2)
    {
        Vector2f V = new Vector2f(P2.x-P1.x,P2.y-P1.y);
        if(V.lengthSquared() == 0) return null;
        else {
            V.normalize();
            return V;
        }
    }

    public static Vector3d vecteurUnitaire(Point3d P1, Point3f P2) {
        Vector3d V = new Vector3d(P2.x-P1.x,P2.y-P1.y,P2.z-P1.z);
        if(V.lengthSquared() == 0) return null;
        else {
            V.normalize();
            return V;
        }
    }

    public static Vector3d vecteurUnitaire(Point3f P1, Point3d P2)
    {
        Vector3d V = new Vector3d(P2.x-P1.x,P2.y-P1.y,P2.z-P1.z);
        if(V.lengthSquared() == 0) return null;
        else {
            V.normalize();
            return V;
        }
    }

    public static Vector3d vecteurUnitaire(double x1, double y1, double z1, double x2, double y2, double z2)
    {
        Vector3d V = new Vector3d(x2-x1,y2-y1,z2-z1);
        if(V.lengthSquared() == 0) return null;
        else {
            V.normalize();
            return V;
        }
    }

    public static Point3d additionne(Point3d P1, Vector3d V)
    {
        // Every additionne and soustrait overload allocates a new result and leaves its operands
        // unchanged. The scal variants apply scal times the vector, so additionne(P, V, -1) equals
        // soustrait(P, V).
        return new Point3d(P1.x+V.x, P1.y+V.y, P1.z+V.z);
    }

    public static Point3d additionne(Point3d P1, Vector3d V, double scal)
    {
        return new Point3d(P1.x+scal*V.x, P1.y+scal*V.y, P1.z+scal*V.z);
    }

    public static Point3d soustrait(Point3d P1, Vector3d V)
    {
        return new Point3d(P1.x-V.x, P1.y-V.y, P1.z-V.z);
    }

    public static Point3d soustrait(Point3d P1, Vector3d V, double scal)
    {
        return new Point3d(P1.x-scal*V.x, P1.y-scal*V.y, P1.z-scal*V.z);
    }

    public static Vector3d additionne(Vector3d V1, Vector3d V2, double scal)
    {
        return new Vector3d(V1.x + scal * V2.x, V1.y + scal * V2.y, V1.z + scal * V2.z);
    }

    public static Vector3d additionne(Vector3d V1, Vector3d V2)
    {
        return new Vector3d(V1.x + V2.x, V1.y + V2.y, V1.z + V2.z);
    }

    public static Vector3d soustrait(Vector3d V1, Vector3d V2)
    {
        return new Vector3d(V1.x - V2.x, V1.y - V2.y, V1.z - V2.z);
    }

    public static Vector3d soustrait(Vector3d V1, Vector3d V2, double scal)
    {
        return new Vector3d(V1.x - scal * V2.x, V1.y - scal * V2.y, V1.z - scal * V2.z);
    }

    public static Vector3d soustrait(Point3d P1, Point3d P2)
    {
        // Point difference P1 - P2 as a vector, the reverse of vecteur(P1, P2).
        return new Vector3d(P1.x - P2.x, P1.y - P2.y, P1.z - P2.z);
    }

    public static Point3d additionne(Point3d P1, Vector3f V)
    {
        // The mixed-precision variants widen the float operand and always return double-precision
        // results.
        return new Point3d(P1.x + V.x, P1.y + V.y, P1.z + V.z);
    }

    public static Point3d additionne(Point3f P1, Vector3d V)
    {
        return new Point3d(P1.x + V.x, P1.y + V.y, P1.z + V.z);
    }

    public static Vector3d additionne(Vector3d V1, Vector3f V2)
    {
        return new Vector3d(V1.x + V2.x, V1.y + V2.y, V1.z + V2.z);
    }

    public static Vector3d additionne(Vector3f V1, Vector3d V2)
    {
        return new Vector3d(V1.x + V2.x, V1.y + V2.y, V1.z + V2.z);
    }

    public static Point3d additionne(Point3d P1, Vector3f V, double scal)
    {
        return new Point3d(P1.x + scal * V.x, P1.y + scal * V.y, P1.z + scal * V.z);
    }

    public static Point3d additionne(Point3f P1, Vector3d V, double scal)
    {
        return new Point3d(P1.x + scal * V.x, P1.y + scal * V.y, P1.z + scal * V.z);
    }

    public static Point3d additionne(double x, double y, double z,
                                     double vx, double vy, double vz,
                                     double scalV)
    {
        return new Point3d(x + scalV * vx, y + scalV * vy, z + scalV * vz);
    }



    public static Point3d additionne(double x, double y, double z,
                                     double vx, double vy, double vz)
    {
        return new Point3d(x + vx, y + vy, z + vz);
    }



    public static Point3f additionne(Point3f P1, Vector3f V)
    {
        return new Point3f(P1.x+V.x, P1.y+V.y, P1.z+V.z);
    }

    public static Point3f additionne(Point3f P1, Vector3f V, double scal)
    {
        // scal is narrowed to float before multiplying, so these float variants lose the extra
        // precision of a double factor.
        return new Point3f(P1.x+(float)scal*V.x, P1.y+(float)scal*V.y, P1.z+(float)scal*V.z);
    }

    public static Point3f soustrait(Point3f P1, Vector3f V)
    {
        return new Point3f(P1.x-V.x, P1.y-V.y, P1.z-V.z);
    }

    public static Point3f soustrait(Point3f P1, Vector3f V, double scal)
    {
        return new Point3f(P1.x-(float)scal*V.x, P1.y-(float)scal*V.y, P1.z-(float)scal*V.z);
    }

    public static Vector3f additionne(Vector3f V1, Vector3f V2, double scal)
    {
        return new Vector3f(V1.x + (float)scal * V2.x, V1.y + (float)scal * V2.y, V1.z + (float)scal * V2.z);
    }

    public static Vector3f additionne(Vector3f V1, Vector3f V2)
    {
        return new Vector3f(V1.x + V2.x, V1.y + V2.y, V1.z + V2.z);
    }

    public static Vector3f soustrait(Vector3f V1, Vector3f V2)
    {
        return new Vector3f(V1.x - V2.x, V1.y - V2.y, V1.z - V2.z);
    }

    public static Vector3f soustrait(Vector3f V1, Vector3f V2, double scal)
    {
        return new Vector3f(V1.x - (float)scal * V2.x, V1.y - (float)scal * V2.y, V1.z - (float)scal * V2.z);
    }

    public static Point2d additionne(Point2d P1, Vector2d V)
    {
        return new Point2d(P1.x+V.x, P1.y+V.y);
    }

    public static Point2d additionne(Point2d P1, Vector2d V, double scal)
    {
        return new Point2d(P1.x+scal*V.x, P1.y+scal*V.y);
    }

    public static Point2d soustrait(Point2d P1, Vector2d V)
    {
        return new Point2d(P1.x-V.x, P1.y-V.y);
    }

    public static Vector2d soustrait(Point2d P1, Point2d P2)
    {
        return new Vector2d(P1.x-P2.x, P1.y-P2.y);
    }

    public static Point2d soustrait(Point2d P1, Vector2d V, double scal)
    {
        return new Point2d(P1.x-scal*V.x, P1.y-scal*V.y);
    }

    public static Vector2d additionne(Vector2d V1, Vector2d V2, double scal)
    {
        return new Vector2d(V1.x + scal * V2.x, V1.y + scal * V2.y);
    }

    public static Vector2d additionne(Vector2d V1, Vector2d V2)
    {
        return new Vector2d(V1.x + V2.x, V1.y + V2.y);
    }

    public static Vector2d soustrait(Vector2d V1, Vector2d V2)
    {
        return new Vector2d(V1.x - V2.x, V1.y - V2.y);
    }

    public static Vector2d soustrait(Vector2d V1, Vector2d V2, double scal)
    {
        return new Vector2d(V1.x - scal * V2.x, V1.y - scal * V2.y);
    }

    /**
     * Both return a new scaled vector and leave the argument unchanged; the float version also
     * takes a float factor.
     */
    public static Vector3d scale(Vector3d v, double scal) { return new Vector3d(v.x*scal, scal*v.y, scal*v.z); }
    public static Vector3f scale(Vector3f v, float scal)  { return new Vector3f(v.x*scal, scal*v.y, scal*v.z); }

    /**
     * Retourne le projeté d'un point sur la sphère le long de l'axe centre-P
     */
    public static Point3d projectionSurSphere(Point3d P, Point3d centre, double rayon)
    {
        // A null point or centre gives null. The radius is not checked, and a negative radius puts
        // the result on the opposite side of the centre.
        if (P == null || centre == null)
            return null;

        return projectionSurSphere(P.x, P.y, P.z, centre.x, centre.y, centre.z, rayon);
    }

    public static Point3d projectionSurSphere(double x, double y, double z,
                                              double cx, double cy, double cz, double rayon) {
        Point3d result = new Point3d();
        projectionSurSphere(x, y, z, cx, cy, cz, rayon, result);
        return result;
    }

    public static void projectionSurSphere(double x, double y, double z,
                                           double cx, double cy, double cz, double rayon, Point3d result) {
        double CPx = x - cx;
        double CPy = y - cy;
        double CPz = z - cz;
        // The result is the point on the sphere along the ray from the centre through P. A P
        // exactly at the centre has no direction and is copied unchanged. For example centre at
        // the origin, radius 2 and P=(0,3,4): length 5, result (0,1.2,1.6).
        double lengthSquared = CPx*CPx + CPy*CPy + CPz*CPz;
        if (lengthSquared == 0) {
            result.x = x;
            result.y = y;
            result.z = z;
            return;
        }
        double norm = Math.sqrt(lengthSquared);
        CPx /= norm;
        CPy /= norm;
        CPz /= norm;
        result.x = cx + rayon*CPx;
        result.y = cy + rayon*CPy;
        result.z = cz + rayon*CPz;
    }

    public static Point3d[] intersectionLineSphere(Point3f ptLine, Vector3d vLine, Point3f ptCenter, double radius)
    {
        // cd runs from the centre to the line point. The quadratic t² + 2t(v.cd) + |cd|² - r² = 0
        // is solved with leading coefficient 1, so vLine must have unit length.
        Vector3f cd = RvUtilGeom.vecteur(ptCenter, ptLine);

        double dist = distance(ptLine, ptCenter);
        double ud =  RvUtilGeom.produitScalaire(vLine, cd);
        double dd = dist*dist;
        double disc = ud*ud - dd + radius*radius;
        // A negative discriminant gives an empty array, an exact zero one tangent point, and
        // otherwise two points in order of increasing t. For example a line from (0,0,-5) along
        // (0,0,1) and a unit sphere at the origin give disc=1, t=4 and t=6, so the points are
        // (0,0,-1) and (0,0,1).
        if (disc < 0.) {
            return new Point3d[] {};
        }

        double sqrtdisc = Math.sqrt(disc);
        double lam1 = -ud-sqrtdisc;
        Point3d[] vResult = new Point3d[disc==0. ? 1 : 2];
        vResult[0] = RvUtilGeom.additionne(ptLine, vLine, lam1);
        if (disc != 0.) {
            double lam2 = -ud+sqrtdisc;
            vResult[1] = RvUtilGeom.additionne(ptLine, vLine, lam2);
        }
        return vResult;
    }

    /**
     * Retourne les points d'intersection de la droite avec le cylindre d'axe Y centré à l'origine
     * Un point sans intersection vaut null
     * @param ptLine un point de la droite
     * @param vLine un vecteur directeur de la droite
     * @param fHalfHeight Demi-hauteur du cylindre
     * @param fRadius Rayon du cylindre
     */
    public static Point3f[] intersectionLineCylinder(Point3f ptLine, Vector3f vLine, float fHalfHeight,  float fRadius)
    {
        // The array always has length 2, and an entry stays null where the distance is infinite.
        // Distances are turned back into points as ptLine + d*vLine, which matches the signed
        // lengths only when vLine has unit length.
        float[] fDist = intersectionLineCylinderDist(ptLine, vLine, fHalfHeight, fRadius);
        Point3f[] vPoints = new Point3f[2];
        for (int i=0; i < fDist.length; i ++)
        {
            if (fDist[i] != Float.POSITIVE_INFINITY && fDist[i] != Float.NEGATIVE_INFINITY)
                vPoints[i] = RvUtilGeom.additionne(ptLine, vLine, fDist[i]);
        }
        return vPoints;
    }

    /**
     * Retourne les distances (signées) entre l'origine de la droite et chacune des intersections droite-cylindre
     * Si une intersection n'est pas trouvée, la distance retournée vaut +/-INFINITY
     * @param ptLine un point de la droite
     * @param vLine un vecteur directeur de la droite
     * @param fHalfHeight Demi-hauteur du cylindre
     * @param fRadius Rayon du cylindre
     */
    public static float[] intersectionLineCylinderDist(Point3f ptLine, Vector3f vLine, float fHalfHeight,  float fRadius)
    {
        // Each returned value is t*|v| with the sign of t, a signed length along the line. The
        // cylinder is aligned on Y and centred on the origin, so the line must be expressed in
        // that frame. The initial values mean no intersection.
        float[] fDist = {Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY};
        Point3f e = ptLine;//Origin of the line
        Vector3f v = vLine;//Direction of the line

        //Soit d, la distance avec l'origine
        //S = e + d.v = (ex + d.vx ; ey + d.vy ; ez + d.vz)
        //Equation du cylindre : (x² + z² = R²) and |y| <= h
        // <=> f(d) = d²(vx²+vz²) + 2d(ex.vx+ez.vz) + (-R²+ex²+ez²)
        float fC = -fRadius*fRadius + e.x*e.x + e.z*e.z;
        float fB = 2*(e.x*v.x+e.z*v.z);
        float fA = v.x*v.x+v.z*v.z;
        // The discriminant of the wall equation. fA is a sum of squares, so fA = 0 forces fB = 0
        // and quot = 0, and a direction parallel to the axis can only reach the first branch.
        float quot = fB*fB - 4*fA*fC;
        // An exact zero discriminant with fA non-zero is the tangent case. Only fDist[0] is filled, and fDist[1]
        // keeps its initial NEGATIVE_INFINITY. In the two-root case below, a missing hit is marked
        // POSITIVE_INFINITY instead.
        if (quot == 0)
        {
            // A line parallel to the axis (fA == 0) meets only the caps, and only within the radius.
            if (fA == 0)
            {
                // fC <= 0 means the line runs inside or on the wall, so both cap crossings are
                // reported, the top one first. For example e=(0,0,0), v=(0,1,0), h=2, R=1 give {2,
                // -2}. A zero direction reports nothing.
                if (fC <= 0 && v.y != 0)
                {
                    float fTop = (fHalfHeight-e.y)/v.y;
                    float fBottom = (-fHalfHeight-e.y)/v.y;
                    fDist[0] = RvUtilGeom.scale(v,fTop).length()*Math.signum(fTop);
                    fDist[1] = RvUtilGeom.scale(v,fBottom).length()*Math.signum(fBottom);
                }
                return fDist;
            }
            // The single tangent root; it is kept only if its height falls within plus or minus
            // the half-height.
            float fT = -fB/2/fA;
            if (Math.abs(fT*v.y+e.y) <= fHalfHeight)
            {
                fDist[0] = RvUtilGeom.scale(v,fT).length()*Math.signum(fT);
            }
            return fDist;
        }
        else if (quot < 0){
            return fDist;
        }
        float squot = (float) Math.sqrt(quot);
        Point2f t = new Point2f();
        // Here fA > 0, so t.x, the root with the plus sign, is never smaller than t.y. For example
        // e=(-5,0,0), v=(1,0,0), R=1, h=1 give quot=4, t.x=6 and t.y=4, both at height 0.
        t.x = (-fB+squot)/2/fA;
        t.y = (-fB-squot)/2/fA;

        // Heights y of the two wall hits, used to decide whether each lies on the finite cylinder
        // or beyond a cap.
        Point2f interH = new Point2f(t.x*v.y+e.y, t.y*v.y+e.y);

        //Si modulo(y sur le cylindre) > h, donc y au dessus ou en dessous du cylindre traité
        if (Math.abs(interH.x) > fHalfHeight)
            fDist[0] = Float.POSITIVE_INFINITY;
        else
            fDist[0] = RvUtilGeom.scale(v,t.x).length()*Math.signum(t.x);//Formule signe
        if (Math.abs(interH.y) > fHalfHeight)
            fDist[1] = Float.POSITIVE_INFINITY;
        else
            fDist[1] = RvUtilGeom.scale(v,t.y).length()*Math.signum(t.y);

        // Both wall hits lie outside the height range. If one is above and one below, the line
        // crosses both caps; otherwise no intersection is reported and both entries stay
        // POSITIVE_INFINITY.
        if(fDist[0] == Float.POSITIVE_INFINITY && fDist[1] == Float.POSITIVE_INFINITY){
            if (Math.signum(interH.x) != Math.signum(interH.y)) {
                // The cap on each side is reached where y equals the signed half-height of that
                // hit. The divisions by v.y are reached only when the two heights differ, which
                // requires a non-zero v.y.
                t.x = (Math.signum(interH.x)*fHalfHeight-e.y)/v.y;
                fDist[0] = RvUtilGeom.scale(v,t.x).length()*Math.signum(t.x);
                t.y = (Math.signum(interH.y)*fHalfHeight-e.y)/v.y;
                fDist[1] = RvUtilGeom.scale(v,t.y).length()*Math.signum(t.y);
            }
            return fDist;
        }
        else if(fDist[0] == Float.POSITIVE_INFINITY){
            // Only this wall hit is out of range, so the line leaves through the cap on its side
            // instead. The entry is replaced by the crossing of y = sign(height)*h.
            t.x = (Math.signum(interH.x)*fHalfHeight-e.y)/v.y;//solution de y = +/-fHalfHeight
            fDist[0] = RvUtilGeom.scale(v,t.x).length()*Math.signum(t.x);
        }
        else if(fDist[1] == Float.POSITIVE_INFINITY){
            t.y = (Math.signum(interH.y)*fHalfHeight-e.y)/v.y;//solution de y = +/-fHalfHeight
            fDist[1] = RvUtilGeom.scale(v,t.y).length()*Math.signum(t.y);
        }
        return fDist;
    }


    @Deprecated
    public static Mat4d createViewMatrix(Point3d eye, Vector3d up, Vector3d forwardDir)
    {
        // Builds a look-at matrix. Z is the reversed forward direction, X = up x Z and Y = Z x X.
        // Each row holds one axis and -eye projected on it, so the eye maps to the origin. Only
        // rows 0 to 2 are written, and row 3 keeps its identity values. up must not be parallel to
        // forwardDir.
        Mat4d mtxRot = new Mat4d();
        mtxRot.setIdentity();

        Vector3d axisZ = new Vector3d(forwardDir);
        axisZ.normalize();
        axisZ.negate();
        Vector3d axisX = RvUtilGeom.produitVectoriel(up, axisZ);
        axisX.normalize();
        Vector3d axisY = RvUtilGeom.produitVectoriel(axisZ, axisX);
        axisY.normalize();

        // 1ere ligne : l'axe X
        Vector3d trans = new Vector3d(eye);
        trans.negate();
        mtxRot.setRow(0, axisX.x, axisX.y, axisX.z, trans.dot(axisX));
        mtxRot.setRow(1, axisY.x, axisY.y, axisY.z, trans.dot(axisY));
        // For example eye (0,0,5), forward (0,0,-1) and up (0,1,0) give the axes X, Y, Z unchanged
        // and a translation of -5 in the third row.
        mtxRot.setRow(2, axisZ.x, axisZ.y, axisZ.z, trans.dot(axisZ));

        return mtxRot;
    }


    /**
     * Transforme une property en l'axe correspondant.
     * @return l'axe physique correspondant au contexte graphique de la property
     */
    public static RvCartesianSystem.AxisIndex whichAxis(IProperty prop){
        // Properties are compared by identity. The X properties of either item type map to U and
        // the Y ones to V, and every other property, null included, falls through to W.
        if(prop == RvDEItem.ItemProperty.AXISX || prop == RvTrihedronItem.TrihedronProperty.CS_AXISX)
            return RvCartesianSystem.AxisIndex.U;
        else if (prop == RvDEItem.ItemProperty.AXISY || prop == RvTrihedronItem.TrihedronProperty.CS_AXISY)
            return RvCartesianSystem.AxisIndex.V;
        else
            return RvCartesianSystem.AxisIndex.W;
    }

    public static double positiveModulo(double dividend, double divisor)
    {
        // Java's % keeps the sign of the dividend, so adding the divisor and taking % again maps
        // the result into [0, divisor) for a positive divisor. For example positiveModulo(-30,
        // 360) gives -30, then 330, then 330.
        return ((dividend % divisor) + divisor) % divisor;
    }

    /**
     * Renvoie la négation du vecteur (les coordonnées sont les mêmes, mais avec un signe -).
     */
    public static Vector3d negation(Vector3d vec) {
        // Returns a new vector and leaves the argument unchanged; a null argument throws.
        return new Vector3d(-vec.x, -vec.y, -vec.z);
    }
}
