package algo.detection;

public class RvAlgoDetectionHelperPlanarSurface extends RvAlgoDetectionHelper
{	
	// Boolean simplifyPolygon
	public boolean simplifyPolygon;
	
	// On accepte des trous dans les surfaces.
	public boolean bWithHoles;
	
	// On essaie de contraindre le mesh par un rectangle.
	public boolean bRectangular;
	
	// On va utiliser une texture pour calculer la couleur.
	public boolean bCreateTextures;
	public boolean bUsingPanoForTextures;
	
	public RvAlgoDetectionHelperPlanarSurface(boolean withHoles, boolean rectangular, boolean withTexture, boolean usePano)
	{
		super();
		
		// Always true after construction; no constructor argument sets it.
		simplifyPolygon = true;
		
		bWithHoles = withHoles;
		bRectangular = rectangular;
		
		bCreateTextures = withTexture;
		bUsingPanoForTextures = usePano;
	}
	
}
