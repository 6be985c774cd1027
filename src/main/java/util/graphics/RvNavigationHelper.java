/*
 * Builds the Java 3D marker for the navigation rotation point: a translucent sphere at m_position
 * and, when the grid flag is on, a square line grid around it. Both are wrapped in a detachable
 * BranchGroup tagged with a user-data string. The constructor takes optional overrides from the
 * configuration manager and sets capabilities on one shared sphere Appearance. Each
 * createNavigationRotationPointBG call re-applies material and transparency to that same
 * Appearance and reads the current position and grid flag. unsetNavigationRotationPoint later
 * finds the tagged child of a TransformGroup by that string and removes it.
 */
package util.graphics;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.utils.geometry.Sphere;

import tuples.Col3f;
import tuples.Points;
import tuples.Vectors;

import util.orga.RvConfigurationManager;

public class RvNavigationHelper 
{
    /** Position du point de rotation */
    private Points.Point3f m_position = new Points.Point3f ();
    
    /**
     * Returns the field itself, not a copy, so edits to the returned point are read by the next
     * createNavigationRotationPointBG call; BranchGroups already built keep the translation they
     * were given.
     */
    public Points.Point3f getPosition () {
        return m_position;
    }
        
    /** Couleur de la sphere du point de rotation */
    private Col3f m_navigationSphereColor = new Col3f(1f, 0.9529412f, 0.60784316f);
    
    /** Transparence de la sphere du point de rotation */
    private double m_navigationSphereTransparency = 0.4000000059604645;
    
    /** Rayon de la sphere du point de rotation */
    private double m_navigationSphereRadius = 0.25;
    
    /** Shininess de la sphere du point de rotation */
    private double m_navigationSphereShininess = 64;
    
    /** Nombre d'unités de la grille */
    private int m_gridNbUnits = 50;
    
    /** Taille d'une unité */
    private double m_gridUnit = 1.0;
    
    /** Couleur de la grille */
    private Col3f m_gridColor = new Col3f(0.39215687f, 0.39215687f, 0.39215687f);

    /** Epaisseur de la grille */
    private double m_gridLineSize = 1.0;
    
    /** Etat de la grille */
    private boolean m_bWithGrid = true;
    /**
     * The flag is only read while building, so changing it does not add or remove the grid on a
     * marker that already exists.
     */
    public boolean isGridShown ()
    {
        return m_bWithGrid;        
    }
    public void setShowGrid (boolean val)
    {
        m_bWithGrid = val;
    }

    // Appearance
    private Appearance m_navigationSphereAppearance = new Appearance ();

    /**
     * May be null; the constructor then keeps every default above.
     */
    private RvConfigurationManager m_paramManager = null;
    
    
    /**
     * Creates a new navigation helper.
     * 
     * @param paramManager
     */
    public RvNavigationHelper (RvConfigurationManager paramManager)
    {
        m_paramManager = paramManager;
        
        // Each key is optional and only overrides its field when present. The casts assume the
        // stored type (Col3f for colors, Double for transparency, radius, shininess, unit and line
        // size, Integer for the unit count); a value of another type throws ClassCastException.
        if (m_paramManager != null)
        {
            if (m_paramManager.containsConfigurationItem ("NAVIGATION SPHERE COLOR"))
            {
                m_navigationSphereColor = (Col3f)m_paramManager.getConfigurationItem ("NAVIGATION SPHERE COLOR");
            }
            if ((m_paramManager.containsConfigurationItem ("NAVIGATION SPHERE TRANSPARENCY")))
            {
                m_navigationSphereTransparency = (Double)m_paramManager.getConfigurationItem ("NAVIGATION SPHERE TRANSPARENCY");
            }
            if ((m_paramManager.containsConfigurationItem ("NAVIGATION SPHERE RADIUS")))
            {
                m_navigationSphereRadius = (Double)m_paramManager.getConfigurationItem ("NAVIGATION SPHERE RADIUS");
            }
            if ((m_paramManager.containsConfigurationItem ("NAVIGATION SPHERE SHININESS")))
            {
                m_navigationSphereShininess = (Double)m_paramManager.getConfigurationItem ("NAVIGATION SPHERE SHININESS");
            }
    
            if (m_paramManager.containsConfigurationItem ("NAVIGATION GRID NB UNITS"))
            {
                m_gridNbUnits = (Integer)m_paramManager.getConfigurationItem ("NAVIGATION GRID NB UNITS");
            }
            if (m_paramManager.containsConfigurationItem ("NAVIGATION GRID UNIT"))
            {
                m_gridUnit = (Double)m_paramManager.getConfigurationItem ("NAVIGATION GRID UNIT");
            }
            if (m_paramManager.containsConfigurationItem ("NAVIGATION GRID COLOR"))
            {
                m_gridColor = (Col3f)m_paramManager.getConfigurationItem ("NAVIGATION GRID COLOR");
            }  
            if (m_paramManager.containsConfigurationItem ("NAVIGATION GRID LINE SIZE"))
            {
                m_gridLineSize = (Double)m_paramManager.getConfigurationItem ("NAVIGATION GRID LINE SIZE");
            }      
        }

        // Set appearance: read/write capabilities for the appearance components
        m_navigationSphereAppearance = new Appearance ();
        // Java 3D only lets capability bits be set while the object is not live, so they are set
        // here, before any sphere uses the Appearance, to allow later material and transparency
        // updates.
        m_navigationSphereAppearance.setCapability (Appearance.ALLOW_MATERIAL_READ);
        m_navigationSphereAppearance.setCapability (Appearance.ALLOW_MATERIAL_WRITE);
        m_navigationSphereAppearance.setCapability (Appearance.ALLOW_POLYGON_ATTRIBUTES_READ);
        m_navigationSphereAppearance.setCapability (Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE);
        m_navigationSphereAppearance.setCapability (Appearance.ALLOW_COLORING_ATTRIBUTES_READ);
        m_navigationSphereAppearance.setCapability (Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE);
        m_navigationSphereAppearance.setCapability (Appearance.ALLOW_LINE_ATTRIBUTES_READ);
        m_navigationSphereAppearance.setCapability (Appearance.ALLOW_LINE_ATTRIBUTES_WRITE);
        m_navigationSphereAppearance.setCapability (Appearance.ALLOW_POINT_ATTRIBUTES_READ);
        m_navigationSphereAppearance.setCapability (Appearance.ALLOW_POINT_ATTRIBUTES_WRITE);
        m_navigationSphereAppearance.setCapability (Appearance.ALLOW_RENDERING_ATTRIBUTES_READ);
        m_navigationSphereAppearance.setCapability (Appearance.ALLOW_RENDERING_ATTRIBUTES_WRITE);
        m_navigationSphereAppearance.setCapability (Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_READ);
        m_navigationSphereAppearance.setCapability (Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
        m_navigationSphereAppearance.setCapability (Appearance.ALLOW_TEXTURE_ATTRIBUTES_READ);
        m_navigationSphereAppearance.setCapability (Appearance.ALLOW_TEXTURE_ATTRIBUTES_WRITE);
        m_navigationSphereAppearance.setCapability (Appearance.ALLOW_TEXTURE_READ);
        m_navigationSphereAppearance.setCapability (Appearance.ALLOW_TEXTURE_WRITE);
    }
    
    /**
     * Sets the material and transparency of the navigation sphere appearance.
     */
    public void setFieldsAppearance_navigationSphere ()
    {
        /*** DECLARATIONS ***/
        Sphere sphere = null;
        PolygonAttributes pa = null;

        /**** CALCULS ***/
        // Set material
        Material theMaterial = m_navigationSphereAppearance.getMaterial ();
        // The Material is created on the first call and reused afterwards; ALLOW_COMPONENT_WRITE
        // lets later calls change its colors once the appearance is live.
        if (theMaterial == null)
        {
            theMaterial = new Material ();
            theMaterial.setCapability (Material.ALLOW_COMPONENT_WRITE);
            m_navigationSphereAppearance.setMaterial (theMaterial);
        }

        // Material
        theMaterial.setAmbientColor (m_navigationSphereColor);
        // Black emissive keeps the sphere from glowing, so its look comes only from the lit
        // ambient, diffuse and specular terms.
        theMaterial.setEmissiveColor (0f, 0f, 0f);
        theMaterial.setDiffuseColor (m_navigationSphereColor);
        theMaterial.setSpecularColor (m_navigationSphereColor);
        theMaterial.setShininess ((float)m_navigationSphereShininess);

        // Transparency
        TransparencyAttributes transat = m_navigationSphereAppearance.getTransparencyAttributes ();
        if (transat == null)
        {
            transat = new TransparencyAttributes ();
            transat.setCapability (TransparencyAttributes.ALLOW_MODE_WRITE);
            transat.setCapability (TransparencyAttributes.ALLOW_VALUE_WRITE);
            m_navigationSphereAppearance.setTransparencyAttributes (transat);
        }
        // In Java 3D a transparency of 0 is opaque and 1 is invisible, so the default of about 0.4
        // draws the sphere mostly opaque, blended with what lies behind.
        transat.setTransparencyMode (TransparencyAttributes.BLENDED);
        transat.setTransparency ((float)m_navigationSphereTransparency);
    }
    
    /**
     * Marker string stored as user data on the built BranchGroup; unsetNavigationRotationPoint
     * compares against it to find what to remove.
     */
    public static final String NAVIGATION_ROTATION_POINT = "NAVIGATION ROTATION POINT";
    
    /**
     * Creates the navigation rotation point.
     * 
     * @return the BG
     */
    public BranchGroup createNavigationRotationPointBG ()
    {
        BranchGroup bg = new BranchGroup ();
        // Not pickable, so pick operations on the scene ignore the marker.
        bg.setPickable (false);
        // Allow detach
        bg.setCapability (BranchGroup.ALLOW_DETACH);
        
        bg.setUserData (NAVIGATION_ROTATION_POINT);
        
        //translationgroup
        Transform3D translation = new Transform3D ();
        // The position is read once here; later changes to m_position do not move this
        // BranchGroup.
        translation.setTranslation(new Vectors.Vector3d(m_position));
        TransformGroup translationGroup = new TransformGroup (translation);
        // Allow transform read and write
        translationGroup.setCapability (TransformGroup.ALLOW_TRANSFORM_READ);
        translationGroup.setCapability (TransformGroup.ALLOW_TRANSFORM_WRITE);
 
        // Appearance
        setFieldsAppearance_navigationSphere ();
        
        // Sphere, with generated normals
        Sphere sphere = new Sphere((float)m_navigationSphereRadius, Sphere.GENERATE_NORMALS, 100, m_navigationSphereAppearance);
        translationGroup.addChild(sphere);

        // Grid
        if (isGridShown ())
        {
            // Each direction has 2N+1 lines of 2 vertices, so 4*(2N+1) vertices in all; with the
            // default N=50 that is 101 lines per direction, 202 lines and 404 vertices.
            LineArray gridLA = new LineArray (4*(2*m_gridNbUnits+1), LineArray.COORDINATES | LineArray.COLOR_3 );
            // Pattern 0 with antialiasing on; the width of 1 is replaced just below by the
            // configured line size.
            LineAttributes gridLATTR = new LineAttributes (1.0f, 0, true);
            gridLATTR.setLineWidth ((float)m_gridLineSize);  
            Appearance gridLAPP = new Appearance ();
            gridLAPP.setLineAttributes (gridLATTR);

            // The grid spans from -unit*N to +unit*N on both x and z at y=0; with unit 1 and N 50
            // that is -50 to 50.
            float l = -(float)m_gridUnit*m_gridNbUnits;
            // lignes paralleles à x
            int c=0;
            // First block: for c in 0..2N, vertices 2c and 2c+1 form one line along x at z=l.
            for ( c=0; c< 2*m_gridNbUnits+1; c++)
            {
                gridLA.setCoordinate (2*c, new Points.Point3f (-(float)m_gridUnit*m_gridNbUnits, 0f, l));
                gridLA.setCoordinate (2*c +1, new Points.Point3f ((float)m_gridUnit*m_gridNbUnits, 0f, l));
                gridLA.setColor (2*c, m_gridColor);
                gridLA.setColor (2*c +1, m_gridColor);
                // After 2N+1 steps the last line sits at +unit*N, closing the square.
                l += m_gridUnit;
            }

            // lignes paralleles à z
            l = -(float)m_gridUnit*m_gridNbUnits;
            // c continues from 2N+1 so this block fills vertex indices 2*(2N+1) up to 4*(2N+1)-1,
            // right after the first block, leaving no slot unset.
            for ( c=2*m_gridNbUnits+1; c< 2*(2*m_gridNbUnits+1); c++)
            {
                // Lines along z at x=l, crossing the first set to form the cells.
                gridLA.setCoordinate (2*c, new Points.Point3f (l, 0f, -(float)m_gridUnit*m_gridNbUnits));
                gridLA.setCoordinate (2*c +1, new Points.Point3f (l, 0f, (float)m_gridUnit*m_gridNbUnits));
                gridLA.setColor (2*c, m_gridColor);
                gridLA.setColor (2*c +1, m_gridColor);
                l += m_gridUnit;
            }
            Shape3D gridShape = new Shape3D (gridLA, gridLAPP);
            
            // The grid hangs under the translation group, so it is centered on the sphere, not on
            // the world origin.
            translationGroup.addChild (gridShape);
        }
        
        // The BranchGroup is returned unattached; the caller adds it to a TransformGroup, which is
        // what unsetNavigationRotationPoint later searches.
        bg.addChild (translationGroup);
        
        return bg;
    }
    
    /**
     * Unset the navigation rotation point.
     * 
     * @param TG the TG
     */
    public void unsetNavigationRotationPoint (TransformGroup TG)
    {
        // Only direct children of TG are checked. The loop removes the first child whose user data
        // equals the marker string, then stops; the break also avoids reading indices that shift
        // after removal. If no child matches, TG is left unchanged.
        for (int i = 0; i < TG.numChildren (); ++i)
        {
            Node aNode = TG.getChild (i);
            Object obj = aNode.getUserData ();
            // The instanceof test alone already rejects null, so the null check adds no case.
            if (obj != null && obj instanceof String)
            {
                String str = (String)obj;
                if (str.equals (NAVIGATION_ROTATION_POINT))
                {
                    TG.removeChild (i);
                    break;
                }
            }
        }                                                
    }

}
