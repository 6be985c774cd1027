package algo.detection;

import java.util.List;

import tuples.Points.Point2d;

import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.indexation.IRvSpatialIndexingRecord;

/**
 * Class for "mean square" fitter with LevenbergMarquardt strategy (CIRCLE equation)
 */
public class RvAlgoCircleLevenbergMarquardt extends RvMeanSquareFitParameters {

	/** Identifiant de la classe */
	public final static int classId = 100001;
	public int classId() { return classId; }

	

	/** Dimension du problème (nb de parametres à estimer) */
	public final static int searchDim = 3;


	/** Index du centre X du cercle (tableau parameters) */
	public final static int index_x = 0;

	/** Index du centre Y du cercle (tableau parameters) */
	public final static int index_y = 1;

	/** Index du rayon du cercle (tableau parameters) */
	public final static int index_r = 2;


	/**
	 * Constructeur (initialise avec la dimension searchDim)
	 */
	public RvAlgoCircleLevenbergMarquardt() {
		super();
		// Three parameters, stored in the order given by index_x, index_y and index_r.
		this.initialize(searchDim);
	}



	// *****************************************************************************
	// **** Fonctions à définir pour la méthode d'ajustement LevenbergMarquardt ****
	// *****************************************************************************
	

	/**
	 * Distance signée d'un point à la forme que l'on cherche à ajuster.
	 *
	 * @param x coordonnée X du point 
	 * 		[NON UTILISEE]
	 * @param y coordonnée Y du point 
	 * 		[NON UTILISEE]
	 * @param z coordonnée Z du point 
	 * 		[NON UTILISEE]
	 * @param parameters : paramètres de la forme ((cx, cy, r) pour un cercle)
	 * @param supportParams : paramètres "supports" (ou "externes")
	 * @param D1 : Distance au centre calculé (idem comme variable externe). Permet de ne les recalculer.
	 * @return la distance signée au cercle
	 */
	public double distanceSigneeFast(double x, double y, double z, double[] parameters, double[] supportParams, double D1) {
		// Positive outside the circle and negative inside. D1 must come from distanceToCenter for
		// the same parameters. For example, center (0, 0), r = 5 and point (6, 8) give 10 - 5 = 5.
		return D1 - parameters[index_r];
	}

	/**
	 * Distance du centre du cercle au point. Utile pour définir distance SIGNEES au cercle 
	 */
	public double distanceToCenter(double x, double y, double z, double[] parameters, double[] supportParams) {
		double cx = parameters[index_x];
		double cy = parameters[index_y];

		// Only X and Y are used, so z has no effect.
		return Math.sqrt((x - cx)*(x - cx)+(y - cy)*(y - cy));
	}

	/**
	 * Valeur de la dérivée partielle par rapport au paramètre de la forme (version optimisée).
	 * @param i : index du paramètre par rapport auquel on dérive
	 * @param x coordonnée X du point 
	 * @param y coordonnée Y du point 
	 * @param z coordonnée Z du point 
	 *		NON UTILISEE
	 * @param parameters : paramètres de la forme ((cx, cy, r) pour un cercle)
	 * @param D1 : Distance au centre. Permet de ne pas la recalculer si on l'a déjà calculée. 
	 * @param supportParams : paramètres "supports" (idem comme variable externe)
	 * @return la valeur de la dérivée partielle
	 */
	public double deriveePartielleFast(int i, double x, double y, double z, double[] parameters, double[] supportParams, double D1) {
		double cx = parameters[index_x];
		double cy = parameters[index_y];
		double r = parameters[index_r];


		// Partial derivatives of D - r with respect to cx, cy and r. Any other index gives 0.
		switch(i) {
		case index_x : return deriveeXCercleFast(x, y, cx, cy, r, D1);
		case index_y : return deriveeYCercleFast(x, y, cx, cy, r, D1);
		case index_r : return deriveeRCercle(x, y, cx, cy, r);
		default : return 0d;
		}
	}

	/**
	 * Dérivée partielle du cercle par rapport à l'axe x (version optimisée).
	 */
	private static double deriveeXCercleFast(double x, double y, double cx, double cy, double r, double D) {
		// Derivative of sqrt((x-cx)^2 + (y-cy)^2) with respect to cx. D is zero only for a point
		// on the center, where this gives 0/0 = NaN.
		return (cx - x) / D;
	}

	/**
	 * Dérivée partielle du cercle par rapport à l'axe y (version optimisée)
	 */
	private static double deriveeYCercleFast(double x, double y, double cx, double cy, double r, double D) {
		return (cy - y) / D;
	}

	/**
	 * Dérivée partielle du cercle par rapport à son rayon.
	 */
	private static double deriveeRCercle(double x, double y, double cx, double cy, double r) {
		// D does not depend on r, so the derivative of D - r is constant.
		return -1d;
	}
	
	/**
	 * Methode générique de construction de l'objet d'ajustement de cercle par moindres carrés. Si pas ok, retourne NULL
	 * 
	 * @param C Centre initial du cercle
	 * @param radius Rayon initial du cercle
	 * @param pts Points à ajuster
	 * @param pointsActifs available points (or null if all points are authorized)
	 * @return L'objet d'ajustement défini (NULL si problème avec la liste de points) 
	 */
	public static IRvMeanSquareFitter doLevenbergMarquardt(Point2d C, double radius, List<IRvSpatialIndexingRecord> pts, short[] pointsActifs) {
		// A null center or an empty point list gives null before any object is built.
		if (C == null || RvUtil.isNullOrEmpty(pts)) {
			return null;
		}

		// 1) On construit l'objet RvAlgoCircleLevenbergMarquardt
		IRvMeanSquareFitter param = new RvAlgoCircleLevenbergMarquardt();

		// 2) On met les paramètres initiaux
		double[] parametresInitiaux = new double[searchDim];
		parametresInitiaux[index_x] = C.x;
		parametresInitiaux[index_y] = C.y;
		parametresInitiaux[index_r] = radius;
		param.setParameters(parametresInitiaux);

		// 3) On crée le tableau pour les scores des points
		double[] pointsScores = new double[pts.size()];

		// 4) On calcule les valeurs de la méthode
		param.methodeLevenbergMarquardt(pts, pointsActifs, pointsScores);

		// The per-point scores filled during fitting are not returned.
		return param;
	}

	public static IRvMeanSquareFitter doLevenbergMarquardt(List<IRvSpatialIndexingRecord> pts) {
		// At least 3 points are needed, matching the 3 unknowns and nbPointsMinRequired.
		if (RvUtil.isNullOrEmpty(pts) || pts.size() < 3) {
			return null;
		}

		// Step 1 : bounding box
		RvBoundingBox2D BB2D = new RvBoundingBox2D();
		for (IRvSpatialIndexingRecord rec : pts) {
			// Only XY coordinates are used, so the fit is in the XY plane of the records.
			BB2D.add(rec.getXD(), rec.getYD());
		}
		if (!RvBoundingBox2D.isValid(BB2D)) {
			return null;
		}
		// Step 2 : initial parameters
		Point2d Cinitial = BB2D.center();
		// The start is the box center, with a radius of half the longer side. For example, a 4 x 2
		// box gives R = 2. Points spread around a full circle give a box 2r on each side, so this
		// start is already close.
		double Rinitial = 0.5d * Math.max(BB2D.lengthX(), BB2D.lengthY());

		// Step 3 : use LM method
		return doLevenbergMarquardt(Cinitial, Rinitial, pts, null);

	}

	/**
	 * Mininum reasonable number of points to perform a minimization for this kind of form 
	 */
	@Override
	public int nbPointsMinRequired() {
		// Three points determine a circle.
		return 3;
	}














}
