package properties;

import app.appstate.RvAppState;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GraphicsDevice;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import util.components.properties.RvPropertyComponent;
import util.cursor.RvCursor;
import util.logging.Rvlog;

import view.gen.IEventConsumer;
import view.gen.RvPanelActionHelper;

/*package-private*/final class RvMouseInfiniteDrag
extends MouseAdapter implements MouseMotionListener {

    /**
     * Placeholder cursor with no image, so the three cursor fields always hold a value even when
     * no app state supplies the standard cursors.
     */
    private static final RvCursor RV_NULL_CURSOR
            = new RvCursor( (Image)null, new Point(), "" );
    /**
     * Margin in pixels from each side of the screen bounds; dragging past it wraps the pointer to
     * the other side.
     */
    private static final int PIXELS_WINDOW_BORDER = 30;

    @Deprecated
    private boolean m_startedDrag;
    private Robot m_robot;
    private RvCursor m_scrollCursor;
    private RvCursor m_jumpLCursor;
    private RvCursor m_jumpRCursor;
        /**
         * Last pointer x relative to the left edge of getScreenBounds(); each drag event measures
         * its movement from this value.
         */
        private int m_iWindowX;


    private final JComponent m_hitBox;
    private final RvMeasureSpinner m_spinner;

    RvMouseInfiniteDrag( RvMeasureSpinner spinner, JComponent hitBox )
    {
        super();

        m_spinner = spinner;
        m_hitBox = hitBox;

        try
        {
            m_robot = new Robot();
        }
        catch (AWTException e)
        {
            Rvlog.logger.error( "error in RvMeasureSpinnerPanel" );
            Rvlog.logger.error( Rvlog.toString( e ) );
            m_robot = null;
        }

        // Every cursor starts as the placeholder and is replaced only when an app state is
        // current.
        m_scrollCursor = m_jumpLCursor = m_jumpRCursor = RV_NULL_CURSOR;
        RvAppState.maybeCurrent()
        .ifPresent(as -> {
            m_scrollCursor = as.getStandardCursors().getRvCursorById( "HSCROLL" );
            m_jumpLCursor = as.getStandardCursors().getRvCursorById( "HSCROLL_L" );
            m_jumpRCursor = as.getStandardCursors().getRvCursorById( "HSCROLL_R" );
        });

        if (m_hitBox!=null)
        {
            m_hitBox.setCursor( m_scrollCursor.cursor() );
        }
    }

    /**
     * Ends a drag by hiding the glass pane, resetting the cursor and passing the release on to the
     * spinner's parent.
     */
    @Override
    public void mouseReleased( MouseEvent e )
    {
        Component glassPane = RvAppState.getCurrent().getApplicationFrame().getGlassPane();
        glassPane.setVisible( false );

        m_startedDrag = false;
        setCursorSpec( null );

        // hand the release event on to the spinner's parent
        m_spinner
        .getParent()
        .dispatchEvent( e );
    }

    /**
     * Gives the editor focus, because mouseDragged ignores every drag while another component owns
     * focus.
     */
    @Override
    public void mousePressed( MouseEvent e )
    {
        Component owner = RvAppState.getCurrent().getApplicationFrame().getFocusOwner();
        if (owner!=m_spinner.getEditor())
        {
            m_spinner.getEditor()
            .requestFocus();
        }

        Component glassPane = RvAppState.getCurrent().getApplicationFrame().getGlassPane();
        glassPane.setVisible( true );// so that mouse events above the Property Panel are intercepted

        Rectangle rcScreen = getScreenBounds();

        int xOnScreen = e.getXOnScreen();
        // Stored in the same frame that mouseDragged uses, so the first drag event yields a small
        // change and not a jump.
        m_iWindowX = xOnScreen - rcScreen.x;

        setCursorSpec( m_scrollCursor );

        RvAppState.maybeCurrent()
        .ifPresent( as -> {
            as.removeConsumer( m_ecMouseDrag );
        } );
    }

	/**
	 * Uses the size of the property component's grandparent, placed at the property component's
	 * screen position; without a property component it uses the bounds of the screen holding the
	 * hit box's window, or null if the hit box has no window.
	 */
	Rectangle getScreenBounds()
	{
		Rectangle fallback = null;
		Container p = getPropertyComponent();
		if(!(p==null||p.getParent()==null))
		{
			Rectangle bounds = p.getParent().getParent().getBounds();
			bounds.setLocation( p.getLocationOnScreen() );
			return bounds;
		}
		else
		{
			Window window = SwingUtilities.getWindowAncestor( m_hitBox );
            if (window==null) {
                return fallback;
            }

			GraphicsDevice device = window.getGraphicsConfiguration().getDevice();
						Rectangle screenB = device.getDefaultConfiguration().getBounds();
			return screenB;
		}
	}

	/**
	 * Nearest ancestor of the spinner that is an RvPropertyComponent, or null if there is none.
	 */
	Container getPropertyComponent()
	{
		Container p = m_spinner.getParent();
		while (p!=null && !(p instanceof RvPropertyComponent))
		{
			p = p.getParent();
		}
		return p;
	}

    @Override
    public void mouseDragged( MouseEvent e )
    {
        Component owner = RvAppState.getCurrent().getApplicationFrame().getFocusOwner();
        if (owner!=m_spinner.getEditor())
        {
            return;
        }

        Rectangle parentB = getScreenBounds();
        Rectangle myBounds = m_hitBox.getBounds();
        myBounds.setLocation( m_hitBox.getLocationOnScreen() );

        //   ------------------------------------------------ code to counter mouse jitter --------------
        // We add a margin around the hit box (wiggle room) to account for small jitters in the hand,
        // e.g. when the mouse moves slightly while the button is pressed for a click.
        myBounds.grow( 5, 5 );
        Point mousePosOnScreen = e.getLocationOnScreen();

        int xOnScreen = mousePosOnScreen.x;
        xOnScreen-=parentB.x;
        // Pixel movement since the last event, e.g. from 100 to 104 gives 4.
        int change = xOnScreen - m_iWindowX;
        m_iWindowX = xOnScreen;

        // The wiggle room is checked only until a drag has started.
        if (!m_startedDrag)
        {
            if (myBounds.contains( mousePosOnScreen ))
            {
                return;// still inside the wiggle room, so no dragging yet
            }
            m_startedDrag = true;
        }

        // -------------------------------- here we commence the actual dragging action ---------------
        boolean shiftDown = e.isShiftDown();
        boolean ctrlDown = e.isControlDown();
        // Shift makes steps ten times larger and Ctrl ten times smaller, and Shift wins if both
        // are held; a change of 3 becomes 30, 3 or 0.3.
        if (shiftDown)
        {
            m_spinner.increment( change * 10.0 );
        }
        else	if (!ctrlDown)
        {
            m_spinner.increment( change );
        }
        else
        {
            m_spinner.increment( change / 10.0 );
        }
        int sizeWindow = parentB.width;
        // if the size of our editor is greater than the ideal threshold, equalize the threshold to the size to make the jump work . . .
        int limitHigh = Math.max( sizeWindow - PIXELS_WINDOW_BORDER, (int)myBounds.getMaxX() - parentB.x );
        // With a width of 400 and a hit box well inside, the limits are 30 and 370.
        int limitLow = Math.min( PIXELS_WINDOW_BORDER, (int)myBounds.getMinX() - parentB.x );

        if (m_iWindowX > limitHigh && change > 0)//moving right past the high threshold: wrap the mouse to the low side
        {
            m_robot.mouseMove( parentB.x + limitLow, e.getYOnScreen() );
            // The stored x is reset to the landing point, so the robot's move is not counted as a
            // drag in the opposite direction.
            m_iWindowX = limitLow;
            setCursorSpec( m_scrollCursor );
        }
        else	if (m_iWindowX < limitLow && change < 0)//moving left past the low threshold: wrap the mouse to the high side
        {
            m_robot.mouseMove( parentB.x + limitHigh, e.getYOnScreen() );
            m_iWindowX = limitHigh;
        }
        else	if (m_iWindowX > limitHigh - limitLow && change > 0)//approaching but not passing the high threshold
        {
            setCursorSpec( m_jumpLCursor );
        }
        else	if (m_iWindowX < limitLow * 2.0 && change < 0)//approaching but not passing the low threshold
        {
            setCursorSpec( m_jumpRCursor );
        }
        else	if (change != 0)//some nonzero motion, but far away from either side; ie, normal scrolling on one of the pixels in the middle
        {
            setCursorSpec( m_scrollCursor );
        }

        super.mouseDragged( e );
    }

    /**
     * A null cursor clears the set cursor so the component inherits its parent's. The glass pane
     * is updated too because it lies over the panel while visible.
     */
    private void setCursorSpec( RvCursor c )
    {
        Container container = getPropertyComponent();
        Component glassPane = RvAppState.getCurrent().getApplicationFrame().getGlassPane();
        Cursor cursor = c!=null?c.cursor():null;
        if (container!=null)
        {
            container.setCursor( cursor );
        }
        if (glassPane!=null)
        {
            glassPane.setCursor( cursor );
        }

    }

    /**
     * Claims panel mouse events only once a drag has started, and never claims key events or
     * focus.
     */
    IEventConsumer m_ecMouseDrag = new IEventConsumer()
    {

		@Override
		public boolean consumeKeyEvent( KeyEvent e )
		{
			return false;
		}

        @Override
        public boolean allowStealFocus()
        {
            return false;
        }

        @Override
        public boolean consumeMouseEvent( RvPanelActionHelper.RvPanelMouseEvent e )
        {
            if (e.isConsumed())
            {
                // former consumer has caught and blocked the event, respect that call
                return false;
            }

            return e.consumeIfTrue( m_startedDrag );
        }
    };
}
