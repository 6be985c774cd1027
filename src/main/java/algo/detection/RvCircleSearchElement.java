package algo.detection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tuples.Points;
import tuples.Vectors;

import util.geom.RvCartesianSystem;
import util.indexation.IRvSpatialIndexingRecord;

/**
 * Circle found by a search, with center (cu, cv) and radius r given in the plane of the cartesian
 * frame.
 */
public class RvCircleSearchElement
{
	public double r;
	public double val;
	public double cu;
	public double cv;
	

	public IRvMeanSquareFitter params;
	public List<IRvSpatialIndexingRecord> points;
	public List<Integer> pointsIndices; //indices avec indexation globale, dans la liste source passée à attachPoints
	public Object userData;
	
	/**
	 * système de coordonnées (vu depuis le référentiel initial du projet d'appartenance) qui positionne le fit,
	 * cà-d dont l'origine est le centre et l'axe des Z, l'axe principal vertical
	 * peut être nul (i.e. le referentiel est confondu avec le référentiel du projet)
	 */
	private RvCartesianSystem cartesian;			

	public RvCartesianSystem getCartesian()
	{
		return this.cartesian;
	}
	
	public void setCartesian(RvCartesianSystem cart)
	{
		this.cartesian = cart;
	}
	
	/**
	 * Without a frame, (cu, cv) are read as global x, y and z is 0. With a frame, the point (cu,
	 * cv, 0) is mapped from the local frame to global coordinates.
	 */
	public double cx() {return cartesian == null ? cu : cartesian.getGlobalX(cu, cv, 0.0);}
	public double cy() {return cartesian == null ? cv : cartesian.getGlobalY(cu, cv, 0.0);}
	public double cz() {return cartesian == null ? 0.0 : cartesian.getGlobalZ(cu, cv, 0.0);}

	public Points.Point3d getCenter()
	{
		return new Points.Point3d(cx(), cy(), cz());
	}
	
	/**
	 * Every index in pointsIndices must be valid in srcList, or get throws. This call replaces any
	 * earlier points list.
	 */
	public void attachPoints(List<IRvSpatialIndexingRecord> srcList)
	{
		this.points = new ArrayList<IRvSpatialIndexingRecord>();
		for(Integer index : pointsIndices)
			this.points.add(srcList.get(index));
	}
	
	@Override
	public String toString()
	{
		// Locale.US keeps a dot as the decimal separator whatever the default locale is.
		String strRadius = String.format(Locale.US, "%.2f", this.r);
		String strCu = String.format(Locale.US, "%.2f", this.cu);
		String strCv = String.format(Locale.US, "%.2f", this.cv);
		String strCx = String.format(Locale.US, "%.2f", this.cx());
		String strCy = String.format(Locale.US, "%.2f", this.cy());
		String strCz = String.format(Locale.US, "%.2f", this.cz());
		// With no frame, the normal is the global Z axis, which matches cz() returning 0.
		String strNormal = "n = 0 0 1";
		if (this.cartesian != null)
		{
			Vectors.Vector3d n = this.cartesian.axisZ_double();
			String nx = String.format(Locale.US, "%.2f", n.x);
			String ny = String.format(Locale.US, "%.2f", n.y);
			String nz = String.format(Locale.US, "%.2f", n.z);
			strNormal = "n = " + nx + " " + ny + " " + nz;
		}
		String strScore = "score = ?";
		if (this.params != null)
		{
			strScore = "score = " + String.format(Locale.US, "%.8f", this.params.getScore());
		}
		
		String str = "";
		str += "r = " + strRadius + ", c(u, v) = " + strCu + " " + strCv;
		str += ", c(x, y, z) = " + strCx + " " + strCy + " " + strCz;
		str += ", " + strNormal;
		str += ", " + strScore;
		
		return str;
	}
}
