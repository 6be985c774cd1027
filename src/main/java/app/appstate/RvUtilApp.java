/*
 * Switches a Swing frame into or out of undecorated, maximized full screen. A displayable frame is
 * disposed first, because Swing rejects a decoration change while the frame is displayable.
 * isFullScreen treats an undecorated frame as full screen.
 */
package app.appstate;

import javax.swing.JFrame;
import javax.swing.JMenuBar;

import rv3D.NotNull;
import rv3D.Nullable;

/**Static utility class for UI*/
public class RvUtilApp {
	private RvUtilApp() { }
	
	public static boolean setFullScreen(@NotNull JFrame frame, boolean bFull, boolean bMenuBar) {
		boolean bDisplayable = frame.isDisplayable();
		boolean bShowing = frame.isShowing();
		if (bDisplayable) {
			frame.dispose();		
		}	
		
		if(bFull)
			frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
		frame.setUndecorated(bFull);
	
		if(bShowing)
			frame.setVisible(true);
		
		JMenuBar menu = frame.getJMenuBar();
        // The menu bar is hidden only when both bFull and bMenuBar are true.
        if(menu!=null)
        	menu.setVisible(!bMenuBar || !bFull);
		
		return bFull;
	}

	public static  boolean isFullScreen(@Nullable JFrame frame) {
		return frame==null? false : frame.isUndecorated();
	}

}
