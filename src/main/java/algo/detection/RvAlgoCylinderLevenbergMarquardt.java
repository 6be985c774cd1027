package algo.detection;

import java.util.List;

import settings.RvAlgoSettings;

import tuples.Points;
import tuples.Vectors;

import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;

/**
 * Ajustement d'un cylindre infini sur un nuage de points par l'algorithme de Levenberg-Marquardt.
 * 
 * Classe Java : algo.detection.RvAlgoCylinderLevenbergMarquardt 
 */
public class RvAlgoCylinderLevenbergMarquardt extends RvMeanSquareFitParameters
{
	// Identifiant de l'algorithme
		public static final int classId = 100002;
		
		/** Dimension de l'espace sur lequel l'algorithme cherche à ajuster les données (les inconnues sont la direction u de l'axe du cylindre, la position a, b de l'axe et le rayon r)<br>
		 * theta : angle de l'axe du cylindre par rapport à l'axe z<br>
		 * phi : angle de l'axe du cylindre par rapport à l'axe x (mesuré sur le plan xOy)<br>
		 * a : coordonnée de l'axe du cylindre selon v<br>
		 * b : coordonnée de l'axe du cylindre selon w<br>
		 * r : rayon du cylindre<br>
		 */
		public static final int searchDim = 5;
		/**
		 * Order of the unknowns in the parameter array; searchDim must stay equal to their count.
		 */
		public static final int index_theta = 0;
		public static final int index_phi = 1;
		public static final int index_a = 2;
		public static final int index_b = 3;
		public static final int index_r = 4;
		
		/** Tableau support de paramètres : 18 paramètres pré-calculés afin de ne pas avoir à les recalculer encore et encore.<br>
		 * (ux, uy, uz) étant la direction de l'axe du cylindre.<br>
		 * (vx, vy, vz) étant un vecteur perpendiculaire à u, dans le plan vertical contenant u.<br>
		 * (wx, wy, wz) étant un vecteur du plan horizontal perpendiculaire à u et v.<br>
		 * (w1x, w1y, w1z) étant un autre vecteur du plan horizontal, perpendiculaire à w.<br>
		 * (cosTheta, sinTheta, cosPhi, sinPhi, theta, phi) d'autres paramètres non-géométriques<br>
		 */
		public static final int index_support_ux=0, index_support_uy=1, index_support_uz=2;
		/**
		 * Slots 0 to 17 of the support array. The array built below has length 18, so a new slot
		 * needs a larger array.
		 */
		public static final int index_support_vx=3, index_support_vy=4, index_support_vz=5;
		public static final int index_support_wx=6, index_support_wy=7, index_support_wz=8;
		public static final int index_support_w1x=9, index_support_w1y=10, index_support_w1z=11;
		public static final int index_support_cosTheta=12, index_support_sinTheta=13, index_support_cosPhi=14, index_support_sinPhi=15;
		public static final int index_support_theta=16, index_support_phi=17;
		
		/** retourne un tableau de 18 paramètres pour l'optimisation avec les axes u, v et w du cylindre */
		public static double[] getCartesianSystemSupportParameters(double axisU_theta, double axisU_phi)
		{
			double cosTheta = Math.cos(axisU_theta);
			double sinTheta = Math.sin(axisU_theta);
			double cosPhi = Math.cos(axisU_phi);
			double sinPhi = Math.sin(axisU_phi);
			
			// u is the unit axis, v is du/dtheta and w is du/dphi divided by sinTheta, so u, v and
			// w are orthonormal, and w1 equals minus dw/dphi. The derivative formulas below rely
			// on these identities. Example: theta=0, phi=0 gives u=(0,0,1), v=(1,0,0), w=(0,1,0),
			// w1=(1,0,0).
			Vectors.Vector3d u=new Vectors.Vector3d(), v=new Vectors.Vector3d(), w=new Vectors.Vector3d(), w1=new Vectors.Vector3d();
			u.set(cosPhi*sinTheta, sinPhi*sinTheta, cosTheta);
			v.set(cosPhi*cosTheta, sinPhi*cosTheta, -sinTheta);
			w.set(-sinPhi, cosPhi, 0);
			w1.set(cosPhi, sinPhi, 0);
			
			double[] supportParams = new double[18];
			supportParams[index_support_ux] = u.x; supportParams[index_support_uy] = u.y; supportParams[index_support_uz] = u.z;
			supportParams[index_support_vx] = v.x; supportParams[index_support_vy] = v.y; supportParams[index_support_vz] = v.z;
			supportParams[index_support_wx] = w.x; supportParams[index_support_wy] = w.y; supportParams[index_support_wz] = w.z;
			supportParams[index_support_w1x] = w1.x; supportParams[index_support_w1y] = w1.y; supportParams[index_support_w1z] = w1.z;
			supportParams[index_support_cosTheta]=cosTheta; supportParams[index_support_sinTheta] = sinTheta; supportParams[index_support_cosPhi] = cosPhi; supportParams[index_support_sinPhi] = sinPhi;
			supportParams[index_support_theta] = axisU_theta; supportParams[index_support_phi] = axisU_phi;
			
			return supportParams;
		}
		
		public static double[] getCartesianSystemSupportParameters(double towardsx, double towardsy, double towardsz)
		{
			// A zero vector has no direction, so null is returned and callers must test for it.
			if(towardsx==0 && towardsy==0 && towardsz==0)
				return null;
			
			// Normalized direction u of the cylinder axis
			double norm = Math.sqrt(towardsx*towardsx + towardsy*towardsy + towardsz*towardsz);
			double ux=towardsx/norm, uy=towardsy/norm, uz=towardsz/norm;
			
			// Converting "towards" vector in spherical coordinates
			double theta = Math.acos(uz);
			double sinTheta = Math.sin(theta);
			double phi;
			// Math.acos puts theta in [0, pi]. Only an exactly upward vector gives theta 0; phi
			// then has no meaning and 0 is chosen.
			if(theta==0)
			{
				phi = 0;
			}
			else
			{
				double val = ux/sinTheta;
				// Rounding can push ux/sinTheta just outside [-1, 1], where Math.acos returns NaN.
				if(val<-1.0)
					val=-1;
				if(val>1.0)
					val=1;
				double phiAlwaysPositive = Math.acos(val);
				// acos only gives [0, pi], so the sign of uy picks the half-plane and phi ends in
				// [-pi, pi]. Example: towards (0,-1,0) gives theta=pi/2, acos(0)=pi/2 and uy<0, so
				// phi=-pi/2.
				int signPhi = uy/sinTheta<0 ? -1 : 1;
				phi = signPhi*phiAlwaysPositive;
			}
			
			return getCartesianSystemSupportParameters(theta, phi);
		}
		
		public RvAlgoCylinderLevenbergMarquardt()
		{
			super();
			initialize(searchDim);
		}
		
		@Override
		public double[] calculateSupportParameters(double[] parameters) {
			// Only theta and phi shape the frame; a, b and r are read from the parameter array
			// itself.
			return getCartesianSystemSupportParameters(parameters[index_theta], parameters[index_phi]);
		}
		
		/**
		 * Returns the distance to the axis, not to the surface. This is the D later passed to
		 * distanceSigneeFast and to the derivatives.
		 */
		@Override
		public double distanceToCenter(double x, double y, double z, double[] parameters, double[] supportParams) {
			double a = parameters[index_a];
			double b = parameters[index_b];
			double r = parameters[index_r];
			double ux=supportParams[index_support_ux], uy=supportParams[index_support_uy], uz=supportParams[index_support_uz];
			double vx=supportParams[index_support_vx], vy=supportParams[index_support_vy], vz=supportParams[index_support_vz];
			double wx=supportParams[index_support_wx], wy=supportParams[index_support_wy], wz=supportParams[index_support_wz];
			return distanceToAxis(x, y, z, a, b, r, ux, uy, uz, vx, vy, vz, wx, wy, wz);
		}
		
		/**
		 * Signed distance to the surface: positive outside, negative inside. D must come from
		 * distanceToCenter for the same point and parameters.
		 */
		@Override
		public double distanceSigneeFast(double x, double y, double z, double[] parameters, double[] supportParams, double D) {
			return distanceSigneeCylindreFast(x, y, z, parameters, supportParams, D);
		}
		
		@Override
		public int classId() {
			return classId;
		}

		/*
		 * #####################################################
		 * # Implementation of "deriveePartielleFast()"
		 * #####################################################
		 */
		@Override
		public double deriveePartielleFast(int i, double x, double y, double z, double[] parameters, double[] supportParams, double D) {
			// Partial derivative of the signed distance D - r with respect to unknown i. Indices
			// outside 0 to 4 give 0. The theta, phi, a and b terms divide by D, so a point lying
			// on the axis gives an infinite or NaN value.
			switch(i)
			{
			case index_theta: return deriveeThetaCylindreFast(x, y, z, parameters, supportParams, D);
			case index_phi :return deriveePhiCylindreFast(x, y, z, parameters, supportParams, D);
			case index_a: return deriveeACylindreFast(x, y, z, parameters, supportParams, D);
			case index_b: return deriveeBCylindreFast(x, y, z, parameters, supportParams, D);
			case index_r: return deriveeRCylindreFast(x, y, z, parameters, supportParams, D);
			default: return 0;
			}
		}
		
		/*
		 * #####################################################
		 * # Calcul cylindre
		 * #####################################################
		 */
		
		private static double distanceSigneeCylindre(double x, double y, double z, double[] parameters, double[] supportParams)
		{
			// Unlike the fast variant, this recomputes the distance to the axis for each call.
			double distanceToAxis = distanceToAxis(x, y, z, parameters[index_a], parameters[index_b], parameters[index_r],
					supportParams[index_support_ux], supportParams[index_support_uy], supportParams[index_support_uz],
					supportParams[index_support_vx], supportParams[index_support_vy], supportParams[index_support_vz],
					supportParams[index_support_wx], supportParams[index_support_wy], supportParams[index_support_wz]);
			return distanceToAxis-parameters[index_r];
		}
		
		private static double distanceSigneeCylindreFast(double x, double y, double z, double[] parameters, double[] supportParams, double D1)
		{
			// D1 is the axis distance already computed by distanceToCenter.
			return D1-parameters[index_r];
		}
		
		/**
		 * Calcul la distance d'un point à l'axe d'un cylindre.<br>
		 * 
		 * @param x,y,z coordonnées du point à mesurer
		 * @param a
		 * @param b
		 * @param r
		 * @param ux,uy,uz axe de symétrie du cylindre
		 * @param vx,vy,vz axe vecteur perpendiculaire à axe de symétrie du cylindre
		 * @param wx,wy,wz autre axe vecteur perpendiculaire à axe de symétrie du cylindre
		 * @return la distance du point à l'axe (distance>=0)
		 */
		public static double distanceToAxis(double x, double y, double z, double a, double b, double r,
				double ux, double uy, double uz, double vx, double vy, double vz, double wx, double wy, double wz)
		{
			// The component along u drops out because v and w are perpendicular to u. (scalV,
			// scalW) are the point's coordinates in the cross-section plane and (a, b) the axis
			// position there. Example: v=(1,0,0), w=(0,1,0), a=1, b=0 and point (4,4,7) give
			// sqrt(3*3+4*4)=5.
			double scalV = RvUtilGeom.produitScalaire(x, y, z, vx, vy, vz);
			double scalW = RvUtilGeom.produitScalaire(x, y, z, wx, wy, wz);
			return Math.sqrt((scalV-a)*(scalV-a) + (scalW-b)*(scalW-b));
		}
		
		private static double deriveeThetaCylindreFast(double x, double y, double z, double[] parameters, double[] supportParams, double D1)
		{
			return deriveeThetaCylindreFast(x, y, z, parameters[index_a], supportParams, D1);
		}
		
		public static double deriveeThetaCylindreFast(double x, double y, double z, double a, double[] supportParams, double D1)
		{
			double ux=supportParams[index_support_ux], uy=supportParams[index_support_uy], uz=supportParams[index_support_uz];
			double vx=supportParams[index_support_vx], vy=supportParams[index_support_vy], vz=supportParams[index_support_vz];
			// theta <=> axe vertical
			double PscalU = RvUtilGeom.produitScalaire(x, y, z, ux, uy, uz);
			double PscalV = RvUtilGeom.produitScalaire(x, y, z, vx, vy, vz);
			return -(PscalV-a) * PscalU / D1;
		}
		
		private static double deriveePhiCylindreFast(double x, double y, double z, double[] parameters, double[] supportParams, double D1)
		{
			return deriveePhiCylindreFast(x, y, z, parameters[index_a], parameters[index_b], supportParams, D1);
		}
		
		public static double deriveePhiCylindreFast(double x, double y, double z, double a, double b, double[] supportParams, double D1)
		{
			double vx=supportParams[index_support_vx], vy=supportParams[index_support_vy], vz=supportParams[index_support_vz];
			double wx=supportParams[index_support_wx], wy=supportParams[index_support_wy], wz=supportParams[index_support_wz];
			double w1x=supportParams[index_support_w1x], w1y=supportParams[index_support_w1y], w1z=supportParams[index_support_w1z];
			double cosTheta=supportParams[index_support_cosTheta];
			// phi <=> dans le plan horizontal
			double PscalV = RvUtilGeom.produitScalaire(x, y, z, vx, vy, vz);
			double PscalW = RvUtilGeom.produitScalaire(x, y, z, wx, wy, wz);
			double PscalW1 = RvUtilGeom.produitScalaire(x, y, z, w1x, w1y, w1z);
			return (cosTheta * (PscalV-a) * PscalW - (PscalW-b) * PscalW1) / D1;
		}
		
		private static double deriveeACylindreFast(double x, double y, double z, double[] parameters, double[] supportParams, double D1)
		{
			double a = parameters[index_a];
			// Axe inclus dans le plan vertical perpendiculaire à l'axe de symétrie (theta-)
			double vx=supportParams[index_support_vx], vy=supportParams[index_support_vy], vz=supportParams[index_support_vz];
			// Derivative of sqrt((scalV-a)^2 + (scalW-b)^2) with respect to a.
			double PscalV = RvUtilGeom.produitScalaire(x, y, z, vx, vy, vz);
			return -(PscalV-a) / D1;
		}
		
		private static double deriveeBCylindreFast(double x, double y, double z, double[] parameters, double[] supportParams, double D1)
		{
			double a = parameters[index_a];
			double b = parameters[index_b];
			double r = parameters[index_r];
			double ux=supportParams[index_support_ux], uy=supportParams[index_support_uy], uz=supportParams[index_support_uz];
			double vx=supportParams[index_support_vx], vy=supportParams[index_support_vy], vz=supportParams[index_support_vz];
			double wx=supportParams[index_support_wx], wy=supportParams[index_support_wy], wz=supportParams[index_support_wz];
			// Axe inclus dans le plan horizontal perpendiculaire à l'axe de symétrie (theta 0)
			double PscalW = RvUtilGeom.produitScalaire(x, y, z, wx, wy, wz);
			double distanceToAxis = distanceToAxis(x, y, z, a, b, r, ux, uy, uz, vx, vy, vz, wx, wy, wz);
			if(distanceToAxis<RvAlgoSettings.EPSILON) distanceToAxis = RvAlgoSettings.EPSILON;
			return -(PscalW-b) / D1;
		}
		
		private static double deriveeRCylindreFast(double x, double y, double z, double[] parameters, double[] supportParams, double D)
		{
			// The signed distance is D - r and D does not depend on r.
			return -1;
		}
		
		/**
		 * Convertit un axe C1C2 et un rayon en paramètres supportés par l'algorithme.
		 * 
		 * @param C1,C2 deux points de l'axe du cylindre
		 * @param radius rayon du cylindre
		 * @return les paramètres [index_theta, index_phi, index_a, index_b, index_r], ou null si C1 ou C2 est null
		 */
		public static double[] axisAndRadiusToStandardParameters(Points.Point3d C1, Points.Point3d C2, double radius)
		{
			if(C1==null || C2==null) return null;
			return axisAndRadiusToStandardParameters(C1.x, C1.y, C1.z, C2.x, C2.y, C2.z, radius);
		}
		
		public static double[] axisAndRadiusToStandardParameters(Points.Point3f C1, Points.Point3f C2, double radius)
		{
			if(C1==null || C2==null) return null;
			return axisAndRadiusToStandardParameters(C1.x, C1.y, C1.z, C2.x, C2.y, C2.z, radius);
		}
		
		public static double[] axisAndRadiusToStandardParameters(double C1x,double C1y,double C1z,double C2x,double C2y,double C2z, double radius)
		{
			// Rayon du cylindre
			double r = radius;
			
			// System u, v, w.
			double[] supportParams = getCartesianSystemSupportParameters(C2x-C1x, C2y-C1y, C2z-C1z);
			// Null when C2 equals C1. The axis runs from C1 to C2, so swapping them gives a
			// different theta and phi for the same line.
			if(supportParams==null) return null;	// C1 et C2 confondus
			double ux=supportParams[index_support_ux], uy=supportParams[index_support_uy], uz=supportParams[index_support_uz];
			double vx=supportParams[index_support_vx], vy=supportParams[index_support_vy], vz=supportParams[index_support_vz];
			double wx=supportParams[index_support_wx], wy=supportParams[index_support_wy], wz=supportParams[index_support_wz];
			
			// C est le point de l'axe le plus proche de l'origine (projection de C1 sur le plan perpendiculaire à u passant par l'origine).
			double scal = RvUtilGeom.produitScalaire(C1x,C1y,C1z, ux,uy,uz);
			// C is C1 minus its component along u. C is therefore perpendicular to u and equals
			// a*v + b*w. Example: C1=(2,3,0), C2=(2,3,5) gives u=(0,0,1), v=(1,0,0), w=(0,1,0),
			// C=(2,3,0), so a=2 and b=3.
			double Cx=C1x-scal*ux, Cy=C1y-scal*uy, Cz=C1z-scal*uz;
			
			// Calcul de a et b
			double a = RvUtilGeom.produitScalaire(Cx,Cy,Cz, vx,vy,vz);
			double b = RvUtilGeom.produitScalaire(Cx,Cy,Cz, wx,wy,wz);
			
			// return
			double[] parameters = new double[searchDim];
			parameters[index_theta] = supportParams[index_support_theta];
			parameters[index_phi] = supportParams[index_support_phi];
			parameters[index_a] = a;
			parameters[index_b] = b;
			parameters[index_r] = r;
			
			return parameters;
		}
		
		/**
		 * Retourne la direction u de l'axe du cylindre.
		 * 
		 * @param parametres paramètres de l'algorithme (seuls index_theta et index_phi sont utilisés)
		 * @return la direction de l'axe du cylindre
		 */
		public static Vectors.Vector3d getAxis(double[] parametres) {
			// Returns a unit vector whatever a, b and r hold.
			double[] supportParams = getCartesianSystemSupportParameters(parametres[index_theta], parametres[index_phi]);
			return new Vectors.Vector3d(supportParams[index_support_ux], supportParams[index_support_uy], supportParams[index_support_uz]);
		}
		
		public static double distanceToInfiniteCylinder(double x, double y, double z, double C1x, double C1y, double C1z, double C2x, double C2y, double C2z, double radius)
		{
			// Example: radius 1 and a point 3 from the axis give 2; a point on the surface gives
			// 0.
			double[] parameters = axisAndRadiusToStandardParameters(C1x, C1y, C1z, C2x, C2y, C2z, radius);
			if(parameters==null) return Double.NaN;	// C1 et C2 confondus
			RvAlgoCylinderLevenbergMarquardt fitter = new RvAlgoCylinderLevenbergMarquardt();
			fitter.setParameters(parameters);
			double[] supportParam = fitter.calculateSupportParameters(parameters);
			double D = fitter.distanceToCenter(x, y, z, parameters, supportParam);
			return fitter.distanceSigneeFast(x, y, z, parameters, supportParam, D);
		}
		
		public static double[] distanceToInfiniteCylinder(List<IRvSpatialIndexingRecord> points, double C1x, double C1y, double C1z, double C2x, double C2y, double C2z, double radius)
		{
			// Null for a null or empty list, or when C1 equals C2. Otherwise there is one signed
			// distance per point, in list order.
			if(points==null || points.isEmpty()) return null;
			double[] parameters = axisAndRadiusToStandardParameters(C1x, C1y, C1z, C2x, C2y, C2z, radius);
			if(parameters==null) return null;
			RvAlgoCylinderLevenbergMarquardt fitter = new RvAlgoCylinderLevenbergMarquardt();
			fitter.setParameters(parameters);
			double[] supportParam = fitter.calculateSupportParameters(parameters);
			
			double[] distancesSignees = new double[points.size()];
			for(int i=0; i<points.size(); i++)
			{
				IRvSpatialIndexingRecord P = points.get(i);
				distancesSignees[i] = distanceSigneeCylindre(P.getXD(), P.getYD(), P.getZD(), parameters, supportParam);
			}
			return distancesSignees;
		}

		@Override
		public int nbPointsMinRequired() {
			// Equals searchDim: at least as many points as unknowns.
			return 5;	// trouver au moins 5 points
		}
	}
