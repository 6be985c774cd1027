/*
 * Shows a small borderless popup dialog holding one increment spinner, placed just under a given
 * component. The caller positions it with computeandSetRelativePositiontoButton and then shows it.
 * Showing registers the dialog as a key event consumer on the current RvAppState, and hiding
 * unregisters it. While registered, it claims every key except the four listed in consumeKeyEvent.
 */
package components;

import app.appstate.RvAppState;

import components.spinner.IncrementSpinner;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import view.gen.IEventConsumer;

/**
 * Frame containing a well style floating coordinate spinner
 * 
 */
public class FloatingCoordinateSpinner extends JDialog implements IEventConsumer{

	private static final long serialVersionUID = 1L;
	private JPanel contentPane;
	
	private IncrementSpinner m_incrementSpinner;
	private boolean mbisFocused = false;
	private String name = "";
	/**
	 * Creates a floating menu with a well-style spinner for the coordinates
	 */
	public FloatingCoordinateSpinner(RvAppState appState, String nameParam) {
		// Owned by the application frame and modeless, so the rest of the application stays
		// usable; auto focus is off, so showing the popup does not pull focus away from the frame.
		super(appState.getApplicationFrame(), Dialog.ModalityType.MODELESS);
		setAutoRequestFocus(false);
		setType(Window.Type.POPUP);
		setUndecorated(true);
		setResizable(false);
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		name = nameParam;
		contentPane = new JPanel();
		contentPane.setBorder(new MatteBorder(1, 2, 2, 2, new Color(0, 0, 0)));
		contentPane.setLayout(new BorderLayout(0, 0));
		m_incrementSpinner = new IncrementSpinner(appState,contentPane, "AXIS X", 0, 1);
		m_incrementSpinner.setBorder(new EmptyBorder(2, 2, 2, 2));
		contentPane.add(m_incrementSpinner);
	
		
		setContentPane(contentPane);
		pack();
	}
	
	/**
	 * Places the popup left-aligned under the component, 2 pixels below its bottom edge: a button
	 * at screen (100, 50) with height 24 gives (100, 76). The component must be showing on screen,
	 * since getLocationOnScreen throws otherwise.
	 */
	public void computeandSetRelativePositiontoButton(Component attachedComponent) {
		Point btnTopLeft = attachedComponent.getLocationOnScreen();
		//magic number to lower the popup a little
		int toolbarmargin = 2;
		Dimension btnsize = attachedComponent.getSize();
		Point popopPosition = new Point(btnTopLeft.x,  (int) (btnTopLeft.y + btnsize.getHeight()+toolbarmargin ));
		setLocation(popopPosition);
		// Repacking after the label update lets the dialog size follow the spinner's new preferred
		// size.
		m_incrementSpinner.updateLabel();
		this.pack();
	}

	@Override
	public void setVisible(boolean visible) {
		if(visible)
		{
			m_incrementSpinner.updateLabel();
			// Registration uses RvAppState.getCurrent(), not the state passed to the constructor;
			// every show pushes the dialog and every hide removes it.
			RvAppState.getCurrent().pushConsumer(this);
		} else {
			RvAppState.getCurrent().removeConsumer(this);
		}
		super.setVisible(visible);

	}
	@Override
	public boolean consumeKeyEvent(KeyEvent e) {
		//these keys are not consumed here and stay available to other consumers
		   switch (e.getKeyCode()) {
		   case KeyEvent.VK_DELETE:
		   case KeyEvent.VK_ESCAPE:
		   case KeyEvent.VK_W:
		   case KeyEvent.VK_Q:
			   return false;
		   default:
			   return true;
		   }
	}
}
