/*
 * Computes, once at construction, where a theoretical element and its measured counterpart sit in
 * the project's native frame, and the gaps between them. The constructor rebuilds each frame from
 * an origin and X/Y axes obtained through refProject and takes the normal from the rebuilt frame.
 * It places two end points half the theoretical U length either side of each center, then projects
 * the center and end-point gaps onto the theoretical U, V and N axes. getVectorDescription turns
 * the U and N directions into compass-style text. All results are left in public fields for
 * readers after construction, and the two boolean flags tell which groups were filled.
 */
package orys.object;

import app.project.RvProject;

import tuples.Points;
import tuples.Vectors;

import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;

// ===========================================================================================
public class RvElementGCSupportFields
{
	// ---------------------------------------------------------------------
	private static final int nbAngleDegreeDecimals = 3;
  	
	// --- BEGIN ---- Theorical Diff SUPPORT ----------------------- 
	public Points.Point3d theoCenterReal = null;
	/**
	 * U and V come from the X and Y axes of the given system; N is read from the Z axis of the
	 * rebuilt system.
	 */
	public Vectors.Vector3d theoUReal = null, theoVReal = null, theoNReal = null;
	/**
	 * End points on the U axis through the center, offset by plus and minus half of
	 * theoricLengthU.
	 */
	public Points.Point3d theoTPreal = null, theoTRPreal = null;
	/**
	 * Direction texts for U (prefixed "L is ") and N (prefixed "F is "). If getVectorDescription
	 * returns null, string concatenation stores "L is null" or "F is null".
	 */
	public String theoLDir, theoFDir;
	public RvCartesianSystem theoCartesianReal = null;
	// --- FIN ---- Theorical Diff SUPPORT ----------------------- 
    
	// --- BEGIN ---- Measurement Diff SUPPORT ----------------------- 
	public Points.Point3d mesCenterReal = null;
	public Vectors.Vector3d mesUReal = null, mesVReal = null, mesNReal = null;
	public Points.Point3d mesTPreal = null, mesTRPreal = null;
	public String mesLDir, mesFDir;
	public RvCartesianSystem mesCartesianReal = null;
	// --- FIN ---- Measurement Diff SUPPORT ----------------------- 

	// --- BEGIN - ELECTS THEORIQUES/MESURES  ----
	public boolean isTheoValid = false;
	/**
	 * Vector from the theoretical center to the measured center; it is set only on the measured
	 * path.
	 */
	public Vectors.Vector3d deltaCreal = null;
	public Vectors.Vector3d deltaTPreal = null, deltaTRPreal = null;
	/**
	 * The center gap split along theoretical U, V and N. deltaUV is its length within the U-V
	 * plane: deltaU 3 and deltaV 4 give 5.
	 */
	public double deltaU, deltaV, deltaN, deltaUV;
	/**
	 * The same split for the gap between the two plus-half-length end points.
	 */
	public double deltaU_P, deltaV_P, deltaUV_P, deltaN_P;
	/**
	 * The same split for the gap between the two minus-half-length end points.
	 */
	public double deltaU_RP, deltaV_RP, deltaUV_RP, deltaN_RP;
	/**
	 * Set true only after every measured and delta field is filled. While false, the delta doubles
	 * keep their default 0.
	 */
	public boolean isMesValid = false;
	// --- END - ELECTS THEORIQUES/MESURES  ----

	// ---------------------------------------------------------------------------------
	public RvElementGCSupportFields(RvCartesianSystem theoCartesian, 
		RvCartesianSystem mesCartesian, 
		double theoricLengthU,
		RvProject refProject)
	{
		// Without a theoretical system or a project nothing is computed, so every object field
		// stays null and both flags stay false. A missing measured system alone still fills the
		// theoretical group.
		if (theoCartesian!=null && refProject!=null)
			{
			Points.Point3d theoCenter = theoCartesian.getOrigin();
			theoCenterReal = refProject.getCopyDataToNatif(theoCenter, true);
			theoUReal = refProject.getCopyDataToNatif(theoCartesian.axisX(), true);
			theoVReal = refProject.getCopyDataToNatif(theoCartesian.axisY(), true);
			// A new system is built from the converted origin and axes, so N comes from the
			// native-frame axes rather than from theoCartesian.
			theoCartesianReal = new RvCartesianSystem();
			theoCartesianReal.setOrigin(theoCenterReal);
			theoCartesianReal.setAxis(theoUReal, theoVReal, false, false);
			theoNReal = theoCartesianReal.axisZ_double();
			theoTPreal = RvUtilGeom.additionne(theoCenterReal, theoUReal, +0.5*theoricLengthU);
			theoTRPreal = RvUtilGeom.additionne(theoCenterReal, theoUReal, -0.5*theoricLengthU);
			theoLDir = "L is " + getVectorDescription(theoUReal, nbAngleDegreeDecimals);
			theoFDir = "F is " + getVectorDescription(theoNReal, nbAngleDegreeDecimals);
			this.isTheoValid = true;
			if (mesCartesian!=null)
				{
				Points.Point3d mesCenter = mesCartesian.getOrigin();
				mesCenterReal = refProject.getCopyDataToNatif(mesCenter, true);
				mesUReal = refProject.getCopyDataToNatif(mesCartesian.axisX(), true);
				mesVReal = refProject.getCopyDataToNatif(mesCartesian.axisY(), true);
				mesCartesianReal = new RvCartesianSystem();
				mesCartesianReal.setOrigin(mesCenterReal);
				mesCartesianReal.setAxis(mesUReal, mesVReal, false, false);
				mesNReal = mesCartesianReal.axisZ_double();
				// The measured end points also use theoricLengthU, so each end gap compares points
				// at the same nominal distance from their centers.
				mesTPreal = RvUtilGeom.additionne(mesCenterReal, mesUReal, +0.5*theoricLengthU);
				mesTRPreal = RvUtilGeom.additionne(mesCenterReal, mesUReal, -0.5*theoricLengthU);
				deltaCreal = RvUtilGeom.vecteur(theoCenterReal, mesCenterReal);
				deltaTPreal = RvUtilGeom.vecteur(theoTPreal, mesTPreal);
				deltaTRPreal = RvUtilGeom.vecteur(theoTRPreal, mesTRPreal);
				// All gaps are projected onto the theoretical axes, so the deltas describe the
				// measurement's shift in the theoretical element's own frame.
				deltaU = RvUtilGeom.produitScalaire(deltaCreal, theoUReal);
				deltaV = RvUtilGeom.produitScalaire(deltaCreal, theoVReal);
				deltaN = RvUtilGeom.produitScalaire(deltaCreal, theoNReal);
				deltaU_P = RvUtilGeom.produitScalaire(deltaTPreal, theoUReal);
				deltaV_P = RvUtilGeom.produitScalaire(deltaTPreal, theoVReal);
				deltaUV_P = Math.sqrt(deltaU_P*deltaU_P + deltaV_P*deltaV_P);
				deltaN_P = RvUtilGeom.produitScalaire(deltaTPreal, theoNReal);
				deltaU_RP = RvUtilGeom.produitScalaire(deltaTRPreal, theoUReal);
				deltaV_RP = RvUtilGeom.produitScalaire(deltaTRPreal, theoVReal);
				deltaUV_RP = Math.sqrt(deltaU_RP*deltaU_RP + deltaV_RP*deltaV_RP);
				deltaN_RP = RvUtilGeom.produitScalaire(deltaTRPreal, theoNReal);
				deltaUV = Math.sqrt(deltaU*deltaU + deltaV*deltaV);
				mesLDir = "L is " + getVectorDescription(mesUReal, nbAngleDegreeDecimals); 
				mesFDir = "F is " + getVectorDescription(mesNReal, nbAngleDegreeDecimals);    
				this.isMesValid = true;
				}		
			}
	}	// fin RvElementGCSupportFields
	
	
    // -----------------------------------------------------------------------------
    // nbDecimals : nb decimales pr les DEG
    // -----------------------------------------------------------------------------
    private static String getVectorDescription(final Vectors.Vector3d V, int nbDecimals)
    	{
        // A null vector gives null, which the constructor's concatenation then turns into text.
        if (V==null) return null;

        Points.Point2d sphericalCoords = new Points.Point2d();
        // Fills x with theta and y with phi. By the local names, theta runs from 0 to 2π and phi
        // from -π/2 to π/2.
        RvMatrixTransformation.getSphericalCoordinatesFast(V.x, V.y, V.z, sphericalCoords);
        double theta_0_2PI        = sphericalCoords.x;
        double phi_minusHalfPI_plusHalfPI = sphericalCoords.y;
        
        // passage des valeurs qui sont en radian en valeurs en degrés.
        double radToDeg = 57.29577951308232;
        double theta_0_360 = radToDeg * theta_0_2PI;
        double phi_minus90_plus90 = radToDeg * phi_minusHalfPI_plusHalfPI;

        double valTheta = Double.NEGATIVE_INFINITY;
        double valPhi = Double.NEGATIVE_INFINITY; 
        
        // Si phi=90° ou phi=-90° alors on a directement le vecteur
        if (phi_minus90_plus90 == +90.)
            {
            // Straight up or straight down is named with no horizontal part. The tests are exact,
            // so a nearly vertical vector still takes the general branch.
            return "U";
            }
        else if (phi_minus90_plus90 == -90.)
            {
            return "D";
            }
        else                                                // phi différent de +/-90°
            {
            // The horizontal part names the nearest cardinal direction, then the angle toward the
            // neighbouring one, which never exceeds 45. For example, theta 30 gives "E 30.000 N",
            // theta 60 gives valTheta 30 and "N 30.000 E", and theta 135 gives "N 45.000 W". Exact
            // multiples of 90 give a bare letter.
            String result = "";         
 
            if (theta_0_360==0.) 
                result = result + "E";
            else if (theta_0_360 < 90.) 
                {
                valTheta = theta_0_360;
                if (valTheta <= 45.)
                    result = result + "E " + String.format( "%." + nbDecimals + "f",valTheta) + " N";
                else                        // valTheta>45 et valTheta<90
                    {
                    valTheta = 90. - valTheta;
                    result = result + "N " + String.format( "%." + nbDecimals + "f",valTheta) + " E";
                    }
                }
            else if (theta_0_360 == 90.) 
                result = result + "N"; 
            else if (theta_0_360 < 180.) 
                {
                // Each quadrant first shifts theta down into 0 to 90 and then applies the same
                // 45-degree split.
                valTheta = theta_0_360 - 90;
                if (valTheta <= 45.)
                     result = result + "N " + String.format( "%." + nbDecimals + "f",valTheta) + " W";
                else                        // valTheta>45 et valTheta<90
                    {
                    valTheta = 90. - valTheta;
                    result = result + "W " + String.format( "%." + nbDecimals + "f",valTheta) + " N";
                    }
                }
            else if (theta_0_360 == 180.) 
                result = result + "W";
            else if (theta_0_360 < 270.) 
                {
                valTheta = theta_0_360 - 180.;
                if (valTheta <= 45.)
                    result = result + "W " + String.format( "%." + nbDecimals + "f",valTheta) + " S";
                else                        // valTheta>45 et valTheta<90
                    {
                    valTheta = 90. - valTheta;
                    result = result + "S " + String.format( "%." + nbDecimals + "f",valTheta) + " W";
                    }
               }
            else if (theta_0_360 == 270.) 
                result = result + "S";
            else  
                {
                // The last branch covers every theta above 270.
                valTheta = theta_0_360 - 270.;
                if (valTheta <= 45.)
                    result = result + "S " + String.format( "%." + nbDecimals + "f",valTheta) + " E";
                else                        // valTheta>45 et valTheta<90
                    {
                    valTheta = 90. - valTheta;
                    result = result + "E " + String.format( "%." + nbDecimals + "f",valTheta) + " S";
                    }
                }
    

            // A vertical angle is appended only when phi is nonzero. Phi 10 adds " 10.000 U", and
            // phi -10 adds " 10.000 D" with the sign dropped. String.format uses the default
            // locale, so the decimal separator may be a comma.
            if (phi_minus90_plus90==0.) 
                return result;
            else if (phi_minus90_plus90 > 0.)
                {       
                valPhi = phi_minus90_plus90;
                return  result + " " + String.format( "%." + nbDecimals + "f",valPhi) + " U";
                }
            else if (phi_minus90_plus90 < 0.)      
                {
                valPhi = phi_minus90_plus90;
                return  result + " " + String.format( "%." + nbDecimals + "f", -valPhi) + " D";
                }       
            else        // NORMALEMENT JAMAIS      
                return result;
            }
        }
     	
}
// ===========================================================================================
