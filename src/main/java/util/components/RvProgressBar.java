package util.components;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import tasks.RvTask;

import util.Rv_DefaultColors;

/********************************************************************************
 * Custom progress bar
 * 
 * RvProgressBar displays a bar, a label with a string info, and a cancel button.
 * It may be used in a PlugIn, inherit the RvProgressBar for a dedicated lifecycle. 
 * It provides a cancel button to abort the process when set.
 * It also provides the utility methods prepareAndDisplay, undisplay, isActionCancelled ...
 *******************************************************************************
 * 
 * @see Rv_DefaultColors
 *
 *******************************************************************************/
public class RvProgressBar extends JPanel implements ActionListener, PropertyChangeListener {

	private JLabel infoLabel;
	private JProgressBar progressBar;
	private RvTask task;
	private boolean closeParentFrameWhenDone = false;
	
	/**
	 * Kept as a float so fractional increments add up. For example, five increments of 0.4 reach
	 * 2.0, and the bar then shows 2. The bar itself only receives the truncated int.
	 */
	private float progressValue=0;			// float only
	
	//-----------------------------------------------------------------------------
	public void setCloseParentFrameWhenDone(boolean val)	{   closeParentFrameWhenDone = val;  }
	public JProgressBar progressBar() {   return progressBar ;}
	//-----------------------------------------------------------------------------
	private JButton cancelButton; 
	public JButton cancelButton() {   return cancelButton ;}
	public JLabel infoLabel() {   return infoLabel;}
	//-----------------------------------------------------------------------------	
	private boolean isActionCancelled = false;
	public boolean isActionCancelled() { return isActionCancelled ;}
	//-----------------------------------------------------------------------------
	public void setCancelAction(Action action) {
		if (cancelButton == null)  return;
		String text=cancelButton.getText();
		String tt=cancelButton.getToolTipText();
		Icon imageicon=cancelButton.getIcon();
		// setAction replaces the button's icon with the action's, so a previously set icon is put
		// back afterwards.
		cancelButton.setAction(action);
		if (imageicon!=null)	cancelButton.setIcon(imageicon);
	}
	//-----------------------------------------------------------------------------
	public void setMyComponentsVisible(boolean val) {
		//-- Some This values may not be initializes
		if (progressBar != null)	progressBar.setVisible(val);
		if (cancelButton != null)	cancelButton.setVisible(val);
		if (infoLabel != null)	infoLabel.setVisible(val);
		this.validate();	
	}
	//-----------------------------------------------------------------------------
	public void setMyComponentsVisible(boolean progressBarIsVisible, boolean cancelButtonIsVisible, boolean infoLabelIsVisible, String info, int progressValue) {
		this.progressValue = progressValue;
		
		//-- Some This values may not be initializes
		if (progressBar != null) {
			progressBar.setVisible(progressBarIsVisible);
			if (progressBar != null)	progressBar.setValue(progressValue);
		}
		if (cancelButton != null)	cancelButton.setVisible(cancelButtonIsVisible);
		if (infoLabel != null) {
			infoLabel.setText(info);
			infoLabel.setVisible(infoLabelIsVisible);
		}
		this.validate();
	}
	//-----------------------------------------------------------------------------
	public void setInfoLabel(String text) {  infoLabel.setText(text); }		
	public void setInfoLabelVisible(boolean b) { infoLabel.setVisible(b); }	
	
	//-----------------------------------------------------------------------------
	public RvProgressBar() {
		this(true);
	}

	//-----------------------------------------------------------------------------
	public RvProgressBar(boolean withmargin) {
		String margin="";
		if (!withmargin) margin="ins 0";

		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		//-- Label at west
		infoLabel = new JLabel("Information",SwingConstants.RIGHT);
		add(infoLabel);
		infoLabel.setVisible(false);
		//-- Progress bar
		progressBar = new JProgressBar(0, 100);
		setProgress(0);
		progressBar.setStringPainted(true);
		progressBar.setForeground(Rv_DefaultColors.Orange);
		// These UIManager keys are global defaults. They affect every progress bar whose UI is
		// created after this point, not just this one.
		UIManager.put("ProgressBar.selectionForeground", Color.black);
		UIManager.put("ProgressBar.selectionBackground", Color.black);
		progressBar.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(0, 0, 0, 5) ) );
		add(progressBar);

		//-- Cancel Button
        cancelButton = new JButton();
		ImageIcon im=RvIconHelper.setImageIcon("icons/dialogues/","check_cancel.png", 12);
		cancelButton.setIcon(im);
		cancelButton.setVisible(false);
		add(cancelButton);
		
        // The empty name keeps the button text-free, so only the icon shows. Pressing it only
        // raises the flag; running work must poll isActionCancelled to stop.
        Action action = new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {
				isActionCancelled = true;
			}
        };
        setCancelAction(action);
			    
		this.setOpaque(true);
		validate();
	}
	//-----------------------------------------------------------------------------
	public void setTask(RvTask task) {
		this.task = task;
	}
	public void acknowledgeDone() {
		// A null cursor makes the panel use its parent's cursor again.
		setCursor(null); // turn off the wait cursor
		if (closeParentFrameWhenDone) {
			// getParentFrame throws IllegalArgumentException when no JFrame is found above this
			// panel.
			RvUtilComponent.getParentFrame(this).dispose();
		}
	}

	
	/**
	 * Increment the progress bar with the increment result 
	 * 
	 * @param val increment
	 */
	public void incrementProgress(float val) {
		// The panel's monitor serialises the read-modify-write of progressValue when several
		// threads report progress.
		synchronized(this) {
			progressValue += val;
			// JProgressBar clamps the value to 0..100, while progressValue keeps the unclamped sum
			// that getProgress returns.
			progressBar.setValue((int)progressValue);
		}
	}
	
	/**
	 * Set the progress bar with the value result 
	 * 
	 * @param val value
	 */
	public void setProgress(float val) {
		synchronized(this) {
			progressValue = val;
			progressBar.setValue((int)progressValue);
		}
	}
	public void setProgress(int val) {
		synchronized(this) {
			progressValue = (float)val;
			progressBar.setValue((int)progressValue);
		}
	}
	/**
	 * Set the progress bar with the percentage done/total 
	 * 
	 * @param done amount done
	 * @param total total amount
	 */
	public void setProgress(long done,long total) {
		// Percentage truncated towards zero, e.g. done 3 of total 8 gives 37.5 and shows 37. With
		// total 0, 0/0 is NaN and casts to 0, while a positive done gives Integer.MAX_VALUE, which
		// the bar clamps to 100.
		int val =(int) (100 * (double)done/(double)total);
		synchronized(this) {
			progressValue = (float)val;
			progressBar.setValue((int)progressValue);
		}
	}
	
	public float getProgress() { return progressValue;}


	/*
	 * Invoked when task's progress property changes.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if ("progress" == evt.getPropertyName()) {
			// The new value is cast to Integer, so a "progress" event carrying another type throws
			// ClassCastException.
			int progress = (Integer) evt.getNewValue();
			setProgress(progress);
		}
	}

	public void actionPerformed(ActionEvent e) {
	}

	public void setIndeterminate(boolean b) {
		progressBar.setIndeterminate(b);
	}
	public void setVisible(boolean b) {
		super.setVisible(b);
		// Only the bar follows the panel here; the label and the cancel button keep their own
		// visibility.
		progressBar.setVisible(b);
		this.validate();
	}
	public void setVisible(boolean bDisplayProgressBar,boolean bCancelButtonVisible, boolean bInfoLabelVisible) {
		// The panel stays shown as long as any one of its three parts is visible.
		super.setVisible(bDisplayProgressBar || bCancelButtonVisible || bInfoLabelVisible);
		if (progressBar != null)	progressBar.setVisible(bDisplayProgressBar);
		if (cancelButton != null)	cancelButton.setVisible(bCancelButtonVisible);
		if (infoLabel != null)	infoLabel.setVisible(bInfoLabelVisible);
		this.validate();
	}
	/*
	 * ================================================================================
	 * 		Static USE
	 * --------------------------------------------------------------------------------
	 */
	/**Check if action has been canceled
	 * @param progressBar the progress bar, may be null
	 * @return true if the action has been cancelled
	 */
	public static boolean isActionCancelled(RvProgressBar progressBar) {
		if ((progressBar != null) && (progressBar.isActionCancelled())) 
			return true;
		return false;
	}
	
	/**Prepare and display the progressBar
	 * @param progressBar the progress bar, may be null
	 * @param title info text
	 */
	public static void prepareAndDisplay(RvProgressBar progressBar, String title) {
		if (progressBar != null) {
			// The flag is cleared before showing, so a cancel from an earlier run does not abort
			// the new one.
			progressBar.isActionCancelled = false;
			progressBar.setMyComponentsVisible(true,true,true,title,0);
			progressBar.setProgress(0);
		}
	}

	/**Hide the progress bar
	 * @param progressBar the progress bar, may be null
	 */
	public static void undisplay(RvProgressBar progressBar) {
		if (progressBar != null) progressBar.setMyComponentsVisible(false);
	}

	public static void incrementProgress( RvProgressBar progressBar, double incr) {
		if (progressBar != null) progressBar.incrementProgress((float)incr);
	}
	public static void setProgress( RvProgressBar progressBar, double val) {
		// Unlike incrementProgress, the fraction is dropped here, e.g. 42.9 becomes 42.
		if (progressBar != null) progressBar.setProgress((int)val);
	}

	public static double getProgress( RvProgressBar progressBar) {
		// A null bar reads as 0 progress.
		return (progressBar != null)? progressBar.progressValue : 0;
	}

}
