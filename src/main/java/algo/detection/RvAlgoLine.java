/*
 * Fits a straight axis through a set of 2D points and finds the two perpendicular directions along
 * which their spread is smallest and largest. compute finds the barycenter and accumulates
 * centered second-moment sums. It then evaluates F at the two angles where F is stationary,
 * keeping the lower one as the fitted direction and the higher one as its normal. Each point is
 * projected onto both directions, and the extreme projections give segment end points. The
 * constructor runs compute once; a later compute call on a non-empty list overwrites every result,
 * and the getters only read fields.
 */
package algo.detection;

import java.util.List;

import tuples.Points.Point2d;
import tuples.Vectors.Vector2d;

import util.gen.RvUtil;
import util.geom.RvUtilGeom;

// Ajustement d'un ensemble de points en alignement selon 2 diréctions.
public class RvAlgoLine
{
    /**
     * Kept by reference; F divides by this list's current size, so the list should not change
     * between compute and later F calls.
     */
    private List<Point2d> points;
    private Point2d barycenter;

    /**
     * Centered sums of dx², dy² and dx·dy over all points, not divided by the count; F does the
     * division.
     */
    private double A = 0.;
    private double B = 0.;
    private double C = 0.;

    private double theta_minF;
    private double theta_maxF;
    private double minF;
    private double maxF;

    private Vector2d direction_minF;
    private Vector2d ortho_minF;
    private Vector2d direction_maxF;
    private Vector2d ortho_maxF;

    /**
     * Running minimum (1) and maximum (2) of the projections along each direction and its normal;
     * compute resets them before every scan.
     */
    private double lambda1_minF = Double.POSITIVE_INFINITY;
    private double lambda2_minF = Double.NEGATIVE_INFINITY;
    private double orthoD1_minF = Double.POSITIVE_INFINITY;
    private double orthoD2_minF = Double.NEGATIVE_INFINITY;

    private double lambda1_maxF = Double.POSITIVE_INFINITY;
    private double lambda2_maxF = Double.NEGATIVE_INFINITY;
    private double orthoD1_maxF = Double.POSITIVE_INFINITY;
    private double orthoD2_maxF = Double.NEGATIVE_INFINITY;

    private Point2d P1_minF;
    private Point2d P2_minF;
    private Point2d P1_maxF;
    private Point2d P2_maxF;

    public Point2d getBarycenter()
    {
        return barycenter;
    }

    public Vector2d getMinDirection()
    {
        return direction_minF;
    }

    public Vector2d getOrthoMinDirection()
    {
        return ortho_minF;
    }

    public Point2d getMinP1()
    {
        return P1_minF;
    }

    public Point2d getMinP2()
    {
        return P2_minF;
    }

    public double getMinScore()
    {
        return minF;
    }

    public Vector2d getMaxDirection()
    {
        return direction_maxF;
    }

    public Vector2d getOrthoMaxDirection()
    {
        return ortho_maxF;
    }

    public Point2d getMaxP1()
    {
        return P1_maxF;
    }

    public Point2d getMaxP2()
    {
        return P2_maxF;
    }

    public double getMaxScore()
    {
        return maxF;
    }

    public RvAlgoLine(List<Point2d> pointsSupposedToBeAligned)
    {
        this.compute(pointsSupposedToBeAligned);
    }

    public void compute(List<Point2d> pointsSupposedToBeAligned)
    {
        this.points = pointsSupposedToBeAligned;
        // A null or empty list stops here, leaving earlier results unchanged (null fields on a
        // fresh object), while points now refers to that list.
        if(RvUtil.isNullOrEmpty(this.points)) return;
        int n = this.points.size();

        this.barycenter = new Point2d();
        for(Point2d P : this.points)
        {
            this.barycenter.x += P.x;
            this.barycenter.y += P.y;
        }
        this.barycenter.x /= (double)n;
        this.barycenter.y /= (double)n;

        this.A = 0.;
        this.B = 0.;
        this.C = 0.;
        for(Point2d P : this.points)
        {
            this.A += (P.x - this.barycenter.x)*(P.x - this.barycenter.x);
            this.B += (P.y - this.barycenter.y)*(P.y - this.barycenter.y);
            this.C += (P.x - this.barycenter.x)*(P.y - this.barycenter.y);
        }

        this.minF = Double.POSITIVE_INFINITY;
        this.maxF = Double.NEGATIVE_INFINITY;

        // dF/dθ is proportional to (A−B)·sin2θ − 2C·cos2θ, which vanishes at this angle. When A
        // equals B and C is nonzero, the division gives an infinity and atan returns ±π/2. When
        // all three sums are zero, the angle is NaN, no comparison below succeeds, and the theta
        // fields keep their earlier values (0 on a first call).
        double atan = Math.atan(2.*this.C/(this.A - this.B)); // Angles où F est stationnaire : tan(2 theta) = 2C/(A-B)
        // The first candidate always sets both minF and maxF, because they start at opposite
        // infinities; the second replaces one of them only on a strict difference.
        double theta = 0.5*atan; // Premier cas
        double f = F(theta); // Calcul valeur erreur
        if(f < this.minF)
        {
            this.theta_minF = theta;
            this.minF = f;
        }
        if(f > this.maxF)
        {
            this.theta_maxF = theta;
            this.maxF = f;
        }

        // Offset by π/2 from the first candidate, so the two directions are perpendicular. For
        // example, with points (0,0), (2,0) and (4,0), the barycenter is (2,0), A=8, B=C=0 and
        // atan is 0; θ=0 gives F=0 (min) and θ=π/2 gives 8/3 (max).
        theta = 0.5*(Math.PI + atan); // Deuxième cas
        f = F(theta); // Calcul valeur erreur
        if(f < this.minF)
        {
            this.theta_minF = theta;
            this.minF = f;
        }
        if(f > this.maxF)
        {
            this.theta_maxF = theta;
            this.maxF = f;
        }

        double sin_minF = Math.sin(this.theta_minF);
        double cos_minF = Math.cos(this.theta_minF);
        this.direction_minF = new Vector2d(cos_minF, sin_minF);
        // Normal obtained by turning the unit direction a quarter turn counterclockwise.
        this.ortho_minF = new Vector2d(-sin_minF, cos_minF);

        double sin_maxF = Math.sin(this.theta_maxF);
        double cos_maxF = Math.cos(this.theta_maxF);
        this.direction_maxF = new Vector2d(cos_maxF, sin_maxF);
        this.ortho_maxF = new Vector2d(-sin_maxF, cos_maxF);

        this.lambda1_minF = Double.POSITIVE_INFINITY;
        this.lambda2_minF = Double.NEGATIVE_INFINITY;
        this.orthoD1_minF = Double.POSITIVE_INFINITY;
        this.orthoD2_minF = Double.NEGATIVE_INFINITY;

        this.lambda1_maxF = Double.POSITIVE_INFINITY;
        this.lambda2_maxF = Double.NEGATIVE_INFINITY;
        this.orthoD1_maxF = Double.POSITIVE_INFINITY;
        this.orthoD2_maxF = Double.NEGATIVE_INFINITY;

        for(Point2d P : this.points)
        {
            // Each point is expressed relative to the barycenter, then its components along each
            // direction and each normal are taken.
            Vector2d V = RvUtilGeom.vecteur(this.barycenter, P);
            double lambda_minF = RvUtilGeom.produitScalaire(this.direction_minF, V);
            double orthoD_minF = RvUtilGeom.produitScalaire(this.ortho_minF, V);
            double lambda_maxF = RvUtilGeom.produitScalaire(this.direction_maxF, V);
            double orthoD_maxF = RvUtilGeom.produitScalaire(this.ortho_maxF, V);

            if(lambda_minF < this.lambda1_minF) this.lambda1_minF = lambda_minF;
            if(lambda_minF > this.lambda2_minF) this.lambda2_minF = lambda_minF;
            if(orthoD_minF < this.orthoD1_minF) this.orthoD1_minF = orthoD_minF;
            if(orthoD_minF > this.orthoD2_minF) this.orthoD2_minF = orthoD_minF;

            if(lambda_maxF < this.lambda1_maxF) this.lambda1_maxF = lambda_maxF;
            if(lambda_maxF > this.lambda2_maxF) this.lambda2_maxF = lambda_maxF;
            if(orthoD_maxF < this.orthoD1_maxF) this.orthoD1_maxF = orthoD_maxF;
            if(orthoD_maxF > this.orthoD2_maxF) this.orthoD2_maxF = orthoD_maxF;
        }

        // Segment ends built from the barycenter, the unit direction and the smallest and largest
        // projections along it.
        this.P1_minF = RvUtilGeom.additionne(this.barycenter, this.direction_minF, this.lambda1_minF);
        this.P2_minF = RvUtilGeom.additionne(this.barycenter, this.direction_minF, this.lambda2_minF);
        this.P1_maxF = RvUtilGeom.additionne(this.barycenter, this.direction_maxF, this.lambda1_maxF);
        this.P2_maxF = RvUtilGeom.additionne(this.barycenter, this.direction_maxF, this.lambda2_maxF);
    }

    /**
     * Mean squared perpendicular distance to the line through the barycenter at angle θ: the
     * offset −sinθ·dx + cosθ·dy, squared and summed, expands to this numerator. An empty list
     * yields positive infinity.
     */
    public double F(double theta) // Calcul valeur erreur
    {
        if(RvUtil.isNullOrEmpty(this.points)) return Double.POSITIVE_INFINITY;
        double sin = Math.sin(theta);
        double cos = Math.cos(theta);
        return (this.A*sin*sin + this.B*cos*cos - 2.*this.C*sin*cos)/this.points.size();
    }
}
