/*
 * Holds one entry of a point-of-view panel's location history: a required locator, the requested
 * image type, a changeable field of view and a point in sight. Equality depends only on locator
 * equivalence via equivalentOrPartner. hashCode is one constant for the class, which keeps hashed
 * collections consistent with that loose equality.
 */
package view.pov;

import java.util.Objects;

import pov.LocImageType;
import pov.RvLocator;

import rv3D.NotNull;

import tuples.Points;

import util.logging.Rvlog;

/**
 * Location history point of a point-of-view panel: a locator with the asked image type, the field of view and the point in sight.
 *
 */
public final class RvPovHistoryPoint
{
    @NotNull private final RvLocator    m_locator           ;
    private final Points.Point3d        m_pointInSight      ; // Point in sight
    private final LocImageType          m_askedType         ;
    private       Double                m_fov               ;
    private final RvPanelPointOfView    m_parent            ;

    @NotNull public  RvLocator      getLocator      () { return m_locator   ; }
    public Points.Point3d           getPointInSight () { return m_pointInSight   ; }
    public void                     setPointInSight (Points.Point3d pointAtBefore   )
    {
    	// Updates the point held since construction in place, because the field is final; callers
    	// that got it from getPointInSight see the change.
    	m_pointInSight.set(pointAtBefore); 
    }
    public LocImageType             getAskedType    () { return m_askedType ; }
    public Double                   getFov          () { return m_fov ; }
    
    /**
     * parent must be non-null, since the debug message below calls toString, which reads the
     * parent's custom name.
     */
    public RvPovHistoryPoint (RvPanelPointOfView parent, @NotNull RvLocator locator,Double fov, LocImageType aType )
    {
        m_locator = Objects.requireNonNull(locator,"locator must be present to create a history point");
        m_pointInSight = new Points.Point3d();
        m_askedType = aType;
        m_parent = parent;
        setFov(fov);
        // Index 1 of the stack trace is the caller of this constructor, logged to show where
        // history points come from.
        StackTraceElement[] ste = (new Throwable()).getStackTrace();
    	Rvlog.logger.debug("created "+this+" from "+ste[1].getMethodName());
    }

    @Override
    public String toString() {return "history point in " + m_parent.customName() + " : "+m_locator.name();}

    public String name()
    {
        if(m_locator!=null) return m_locator.name(); else return null;
    }
    @Override
    public int hashCode() { return RvPovHistoryPoint.class.hashCode();}
    @Override
    public boolean equals(Object other)
    {
        if(other instanceof RvPovHistoryPoint) return equalsHP((RvPovHistoryPoint) other);
        else return false;
    }
    /**
     * Returns false for null; field of view, image type and point in sight are ignored in the
     * comparison.
     */
    public boolean equalsHP (RvPovHistoryPoint other)
    {
        if( other == null                               )   return false;
        if( m_locator               == null             ) return other.m_locator == null;
        return
                    m_locator.equivalentOrPartner(other.m_locator);
    }

    public void setFov(Double fov) {m_fov = fov; }

}
