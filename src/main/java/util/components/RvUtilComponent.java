package util.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Taskbar;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import object.misc.RvSingleProvider;

import properties.IProperty;
import properties.IProperty.EditableState;
import properties.IRvPropertyProvider;
import properties.PM_MeasurementDescriptor;
import properties.RvConstraints;
import properties.RvConstraints.Mig;
import properties.RvMeasurementPropertyEditor;
import properties.TypeField;

import rv3D.Nullable;

import util.RvTranslation;
import util.images.RvUtilImage;
import util.units.IRvUnit;
import util.units.RvMeasurement;

/**
 * Utility methods for Swing components
 */
public class RvUtilComponent {
	
	public static Border emptyBorder = BorderFactory.createEmptyBorder(7, 7, 7, 7);

private static final Insets WEST_INSETS = new Insets( 5 , 0 , 5 , 5 );
	
	private static final Insets EAST_INSETS = new Insets( 5 , 5 , 5 , 0 );
	
	private  static Color s_clrDefaultForeground;
	private static final Color s_clrOK      = Color.GREEN;
	private static final Color s_clrWarning = new Color( 220 , 170 , 0 );
	private static final Color s_clrError   = Color.RED;
	
	private RvUtilComponent(){};
	
	public static GridBagConstraints createGbc( int x , int y ) {

		GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridx      = x;
		gbc.gridy      = y;
		gbc.gridwidth  = 1;
		gbc.gridheight = 1;
		// Column 0 is treated as the label column: it is anchored west, fills both ways and has
		// its outer margin on the left. Every other column is anchored east and fills horizontally
		// only.
		gbc.anchor     = (x == 0) ? GridBagConstraints.WEST : GridBagConstraints.EAST;
		gbc.fill       = (x == 0) ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
		gbc.insets     = (x == 0) ? WEST_INSETS : EAST_INSETS;
		// The 0.1 to 1.0 weights give other columns ten times the label column's share of extra
		// width.
		gbc.weightx    = (x == 0) ? 0.1 : 1.0;
		gbc.weighty    = 1.0;
		
		return gbc;
	}
	
	public static GridBagConstraints createGbc( int x , int y , int gridwidth,int gridheight) {

		GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridx      = x;
		gbc.gridy      = y;
		gbc.gridwidth  = gridwidth;
		gbc.gridheight = gridheight;
		gbc.anchor     = (x == 0) ? GridBagConstraints.WEST : GridBagConstraints.EAST;
		gbc.fill       = (x == 0) ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
		gbc.insets     = (x == 0) ? WEST_INSETS : EAST_INSETS;
		gbc.weightx    = (x == 0) ? 0.1 : 1.0;
		gbc.weighty    = 1.0;
		
		return gbc;
	}	
    
    
    /**
     * Adds a ChangeListener to the specified text component.  A
     * ChangeEvent with a source that references the specified text
     * component is fired after every change to the component's
     * Document whether it's a modification of content or attributes.
     * The listener gets notified even if the same text is entered.
     * <p>
     * Note: the event source will be the specified text component even if
     * no Document was set when this method is called.  If the Document
     * is changed, then the listener will still work but now it will be
     * attached to the new Document.
     * @param text  the text component to listen on
     * @param changeListener  the ChangeListener to attach
     * @throws NullPointerException if any argument is null
     */
    public static void addChangeListener(JTextComponent text, ChangeListener changeListener) { 
    	addChangeListener( text , changeListener , false );
    }

    public static void addChangeListener(JTextComponent text,  ChangeListener changeListener,  boolean bImmediateActions ) {
        Objects.requireNonNull(text);
        Objects.requireNonNull(changeListener);
        DocumentListener dl = new DocumentListener() {
            // The counters coalesce notifications. Each queued runnable notifies only if changes
            // happened since the last notification, so three edits before the event thread runs
            // produce one stateChanged.
            private int lastChange = 0 , lastNotifiedChange = 0;

            @Override public void insertUpdate(DocumentEvent e) { changedUpdate(e); }
            @Override public void removeUpdate(DocumentEvent e) { changedUpdate(e); }

            @Override public void changedUpdate(DocumentEvent e) {
                lastChange++;
                Runnable   lambda = () -> {
                    if( lastNotifiedChange != lastChange ) {
                        lastNotifiedChange = lastChange;
                        changeListener.stateChanged( new ChangeEvent( text ) );
                    }
                };
                // In immediate mode the listener runs on the caller's thread and every change
                // notifies at once.
                if( bImmediateActions ) lambda.run();
                else                    SwingUtilities.invokeLater( lambda );
            }
        };
        // When the component's document is replaced, the listener moves to the new document. One
        // notification follows, since the content seen by the component has changed.
        text.addPropertyChangeListener("document", (PropertyChangeEvent e) -> {
            Document d1 = (Document)e.getOldValue();
            Document d2 = (Document)e.getNewValue();
            if( d1 != null ) d1.removeDocumentListener(dl);
            if( d2 != null ) d2.addDocumentListener(dl);
            // changedUpdate never reads its event, so null is accepted.
            dl.changedUpdate(null);
        });
        Document d = text.getDocument();
        if( d != null ) d.addDocumentListener(dl);
    }

    /**
     * Recursively searches the owner of the component until it finds a JFrame. Passing in
     * a JComponent being manipulated by a Wizard can be used to retrieve the window Frame.
     * @param comp Component manipulated by a Wizard.
     * @return Frame of the Wizard.
     * @throws IllegalArgumentException if the component is null
     */
    public static Frame getParentFrame( Component comp ) {
        // The recursion ends either at a JFrame or here. SwingUtilities.windowForComponent returns
        // null once no window remains above, and that null is rejected.
        if( comp == null ) throw new IllegalArgumentException( "null Component passed" );        
        
        if( comp instanceof JFrame ) return (JFrame)comp;
        
        // A non-JFrame window, such as a dialog, is passed on so the search continues in its owner
        // window.
        return ( getParentFrame( SwingUtilities.windowForComponent(comp) ) );
	}  
    
    /**
     * Recursively search the parents of the given component, until a {@link Window} is
     * found. If no window was found, the root frame of JOptionPane is returned.
     *
     * @param c
     * Component whose parent window shound to be located.
     *
     * @return
     * The first parent window found, or the root frame of JOptionPane otherwise.
     */
    public static Window findWindow( Component c ) {
      // A null or unparented component falls back to the shared JOptionPane root frame.
      if( c == null )      return JOptionPane.getRootFrame();
      else if( c instanceof Window ) return (Window)c;
      
      return findWindow( c.getParent() );
    }

	//==========================================================================================
	//							USE for measurement property 
	
	public static RvMeasurementPropertyEditor createMeasurementEditor( 
		final TypeField type, final IRvUnit units, final double dInitial,
		final String    name,  final RvTranslation label ) {
		
		// The editor's value lives only in this single provider, starting at dInitial in the given
		// units.
		final RvSingleProvider<RvMeasurement<?>> provider = new RvSingleProvider<>(
			new RvMeasurement<>( units , dInitial ) );

		final IProperty prop = IRvPropertyProvider.createSimpleReadWrite( type , name , 
			(prov ) -> prov.getValue(null) ,
			(prov,value) -> prov.setValue( null ,value, true) , 
			prov -> ( IProperty.EditableState.ENABLED)
		);
		
		final RvConstraints.Mig migLabel = getMigLabel();
		final PM_MeasurementDescriptor desc = new PM_MeasurementDescriptor(label, prop, provider, migLabel);
		return new RvMeasurementPropertyEditor( desc );
	}
	
	//==========================================================================================
	
	public static Border createTitledColorBorder( Color color , String title ) {
		return BorderFactory.createTitledBorder( BorderFactory.createLineBorder( color ) , title );
	}
	
	public static void propagatePopupMenu( Container  aContainer , JPopupMenu aMenu ) {
		// Every JComponent at every depth gets the same menu, replacing any menu it had. The
		// container itself is left unchanged.
		for( Component comp: aContainer.getComponents() ) {
			if( comp instanceof JComponent ) {
				((JComponent) comp).setComponentPopupMenu( aMenu );
			}
			if( comp instanceof Container ) {
				propagatePopupMenu( (Container) comp , aMenu );
			}
		}
	}

	/**
	  * Enables or disable all components in the container recursively
	  *
	  * @param aContainer
	  *	Container to disable
	  *
	  * @param enabled
	  * New state for the components.
	  */
	public static void setEnabledPropagate( Container aContainer, boolean enabled ) {
		
	  // Only descendants change; aContainer's own enabled state is left as it is.
	  for (Component comp : aContainer.getComponents() ) {
	    if (comp instanceof JComponent) {
	      ((JComponent) comp).setEnabled( enabled  );
	    }
	    if (comp instanceof Container) {      
	      setEnabledPropagate( (Container)comp, enabled );
	    }
	  }
	}

 	/**
	  * Enables or disable all components in the container recursively. 
	  * If a component has a name equal to "false", component is disabled.
	  *
	  * @param aContainer
	  *	Container to disable
	  *
	  * @param enabled
	  * New state for the components.
	  */
	public static void setEnabledPropagateCheckName( Container aContainer, boolean enabled ) {
		
	  for (Component comp : aContainer.getComponents() ) {
	    if ((comp instanceof JComponent) ) {
	        String name = ((JComponent) comp).getName();
	    	// The "false" name forces only this component off. Its children are still set to
	    	// enabled unless they carry that name themselves.
	    	if (name!= null && name.equals("false")) {
	    		((JComponent) comp).setEnabled(false);
	    	} else {
	      ((JComponent) comp).setEnabled( enabled  );
	    	}
	    }
	    if (comp instanceof Container) {      
	      setEnabledPropagateCheckName( (Container)comp, enabled );
	    }
	  }
	}

 	/**
	  * Enables or disable all components in the container recursively; the content of
	  * panels having a tooltip text equal to "Non disponible" is disabled.
	  *
	  * @param aContainer
	  *	Container to disable
	  *
	  * @param enabled
	  * New state for the components.
	  */
	public static void setEnabledPropagateCheckTip( Container aContainer, boolean enabled ) {
		
	  for (Component comp : aContainer.getComponents() ) {
	    if ((comp instanceof JComponent) ) {
	        ((JComponent) comp).setEnabled( enabled  );
	    }
	    if (comp instanceof Container) {      
	        // Components that are not JPanel keep an empty tip, so they never match the marker.
	        String ttip = "";
	        if (comp instanceof JPanel) {
	        	ttip = ((JPanel) comp).getToolTipText();
	        }
	    	// The tooltip is checked on direct children only. The matching panel itself still gets
	    	// enabled; only its contents are forced off, and deeper panels are not checked again.
	    	if (ttip != null && ttip.equals("Non disponible"))
	    		setEnabledPropagate( (Container)comp, false);
	    	else
	    		setEnabledPropagate( (Container)comp, enabled );
	    }
	  }
	}
 	/**
	* Enables or disable all components in the container recursively except given components instance.
	*
	* @param aContainer
	*	Container to disable
	*
	* @param enabled
	* New state for the components.
	* @param exempt The class of components to ignore from the disable 
	*/
	public static <T extends Component> void setEnabledPropagate( Container aContainer, boolean enabled , Class<T> exempt) {
		
	  for (Component comp : aContainer.getComponents() ) {
		// An exempt component and its whole subtree are skipped. A null exempt class exempts
		// nothing.
		if( null == exempt || ! exempt.isInstance( comp ) ) {
	      if (comp instanceof JComponent) {
	        ((JComponent) comp).setEnabled( enabled  );
	      }
	      if (comp instanceof Container) {      
	        setEnabledPropagate( (Container)comp, enabled , exempt);
	      }
		}	    
	  }
	}
	
	public static void setDefaultForegroundColor( Color clrNew ) {
		// Stays null until set. setColorStage then passes null to setForeground, so the component
		// uses its parent's foreground.
		s_clrDefaultForeground = clrNew;
	}    
	public static Color getUIForegroundColor() {
		return UIManager.getColor("Label.foreground");
	}
    public static Color getUIBackgroundColor() {
		return UIManager.getColor("Label.background");
	}
    public static Color getUITextBackgroundColor() {
		return UIManager.getColor("FormattedTextField.background");
	}
	public static void setDefaultForegroundColor() {		
		s_clrDefaultForeground = RvUtilComponent.getUIForegroundColor();
	}
		
	/**
	 * Highlight the color in red or green or blue
	 * @param clrOrig original color
	 * @param c channel to highlight
	 * @return highlighted color, null for other channels
	 */
	public static Color highlight( Color clrOrig , RvUtilImage.CHANNEL c) {
		Color res = null;
		float darken = 2.0f;
			
		// Channels are scaled to 0..1. The chosen channel gains 0.1, capped at 1, and the other
		// two are halved. For example, (200,100,50) on RED becomes about (225,50,25).
		float r = clrOrig.getRed()   / 255.0f;
		float g = clrOrig.getGreen() / 255.0f;
		float b = clrOrig.getBlue()  / 255.0f;
		switch (c) {
		case BLUE:
			res = new Color(r/darken,g/darken,Math.min(b+0.1f, 1.0f));
			break;
		case GREEN:
			res = new Color(r/darken,Math.min(g+0.1f, 1.0f),b/darken);
			break;
		case RED:
			res = new Color(Math.min(r+0.1f, 1.0f),g/darken,b/darken);
			break;
		default:
			break;
		}
		// Null for any channel other than RED, GREEN or BLUE; a null clrOrig throws
		// NullPointerException.
		return res;
	}
	
	/**
	 * Return a contrast color given a color (ie : Black on white and white on black)
	 * 
	 * @param color Initial color
	 * @return matching color
	 */
	public static Color getContrastColor( final Color color ) {
	    // Perceived brightness on a 0..255 scale with weights 0.299, 0.587 and 0.114. Pure red
	    // gives 76.2, so white is returned; yellow gives 225.9, so black is returned.
	    final double y = (299 * color.getRed() + 587 * color.getGreen() + 114 * color.getBlue()) / 1000f;	    
	    return (y >= 128) ? Color.black : Color.white;
	}

	public static void setColorStage( JComponent comp , int iStage ) {
		Color clr;
		// Stage 1 is OK, 2 is warning and 3 is error; any other value uses the default foreground.
		switch (iStage) {
			case 1: 
				clr = s_clrOK;
				break;
			case 2:
				clr = s_clrWarning;
				break;
			case 3:
				clr = s_clrError;
				break;
			default:
				clr = s_clrDefaultForeground;			
		}
		comp.setForeground( clr );
	}
	/*
	 * MIG LAYOUT
	 */
	public static Mig getPMToggleMigLabel() {
		return new Mig("ins 0, flowx, alignx left, wrap 5, gapy 1pt"
				,
				"[27%][left][][]10[]"
				,
				"[][]");	
	}
	public static Mig getPMCheckBoxMigLayout() {
		return new Mig("ins 0, alignx left, wrap 1"
				,
				"[][]"
				,
				"5[][]15");	
	}
	/**
	 * Method a default Mig layout for a combination Label | component 
	 * @return Mig layout object
	 */
	public static Mig getMigLabel()	{
	    return new Mig("ins 0, gapy 0","[40px:70px:100px,grow 20,shrink][50px:100px:90%,grow, shrink 20,fill]","[16px, fill]");
	}
	
	/**
	 * Method a default Mig layout for a tall combination Label | component with a multiline cellule 
	 * @return Mig layout object
	 */
	public static Mig getMigLabelTall()	{
		// Uses the standard label layout with its row constraint replaced by a taller, growable
		// row.
		return new Mig(getMigLabel()).vert("[25px:40px:100px, grow, fill]");
	}

	/**
	 * Method a default Mig layout for multiline cellule without label 
	 * @return Mig layout object
	 */
	public static Mig getMigTall()	{
	    return new Mig("ins 0, gapy 0","[0px, left][150px:200px:1000px,grow, fill]","[100px:130px:200px,grow, fill]");
	}
	
	/**
	 * Method a default Mig layout for the interior component of a 2 side by side Cell 
	 * @return Mig layout object
	 */
	public static Mig getTwoSideBySideInterior()	{
		return new Mig("ins 0, flowx, alignx center","[80px:80px:80px,grow, fill][20px:50px:100px, fill, grow][100px:150px:200px, fill, grow]","[20px:30px:40px, fill, grow]");
	}	
	
	/**
	 * Method a default Mig layout for SideBySide Cell 
	 * @return Mig layout object
	 */
	public static Mig getSideBySide()	{
		return new Mig("ins 0, flowx, alignx center","[1px:1px:1px,grow, fill][50:70px:90px, fill, grow][50:70px:90px, fill, grow]","[20px:30px:40px, fill, grow]");
	}	
	
	public static  TextFeatures getFeaturesSourceCode() {
		return new TextFeatures(RvTranslation.EMPTY , RvTranslation.EMPTY, EditableState.READ_ONLY
	            , JTextArea.class , null	            
	            ,true , null
	            ,"Courier New");
	}
	
	public static void  setEditable(JComponent comp , EditableState state) {		
		if (comp instanceof JLabel) {
			// Labels are always enabled whatever the state.
			comp.setEnabled(true);
		} else	if (comp instanceof JTextComponent) {
			// Text components stay enabled so they are not greyed out; only their editability
			// follows the state. Any state other than ENABLED makes them read-only.
			comp.setEnabled(true);
			((JTextComponent) comp).setEditable(state == EditableState.ENABLED);
		} else {
			comp.setEnabled(state == EditableState.ENABLED);
		}
	}
	
	public static JButton createButton( String label, String iconPath, int iconsize , String tooltip ) {
		return prepareButton( label, iconPath, iconsize, tooltip, new JButton() );
	}
    
    public static JToggleButton createToggleButton( String label, String iconname, int iconsize , String tooltip ) {
    	return prepareButton( label, iconname, iconsize, tooltip, new JToggleButton() );
    }
    public static <T extends AbstractButton> T prepareButton( String label, String iconname, int iconsize , String tooltip, T btn) {
    	
    	final int     sizenormal = iconsize;
		// The rollover icon is 1.2 times the normal size, truncated, e.g. 20 becomes 24 and 15
		// becomes 18.
		final int     sizebig    = (int) (iconsize * 1.2);
    	ImageIcon imageIcon;
    	
    	btn.setText( label );	
		imageIcon 	= RvIconHelper.getScaledIconResourceInAPP(iconname,sizenormal);
		btn.setIcon(imageIcon);
		imageIcon 	= RvIconHelper.getScaledIconResourceInAPP(iconname,sizebig);
		btn.setRolloverIcon(imageIcon);
		btn.setHorizontalAlignment( SwingConstants.CENTER );
		btn.setVerticalAlignment(   SwingConstants.CENTER );
		btn.setToolTipText(tooltip);
		btn.setMargin( new Insets( 0 , 0 , 0 , 0 ));
		// The same shared 7-pixel empty border is used on every button this creates, giving the
		// padding while the margin is zero.
		btn.setBorder(emptyBorder);
		btn.setFocusPainted(false); 
		btn.setOpaque(true);
		btn.setContentAreaFilled(false); //false signifie que l'on dessine pas le fond du bouton
		return btn;
    }

	/**
	 * Set the progress value of the window in the taskbar, in normal state.
	 * 
	 * @param win window hosting the taskBar
	 * @param fPercent value in percent
	 * @return true if set operation successfull, false otherwise.
	 */
	public static boolean setProgressTaskBar(@Nullable Window win,@Nullable Float fPercent) {
		// Returns false without touching the taskbar when either argument is null.
		if (win==null || fPercent == null) return false;

		// Returns false where the platform's task bar shows no window progress.
		if (!Taskbar.isTaskbarSupported() || !Taskbar.getTaskbar().isSupported(Taskbar.Feature.PROGRESS_VALUE_WINDOW)
			|| !Taskbar.getTaskbar().isSupported(Taskbar.Feature.PROGRESS_STATE_WINDOW)) return false;
		final Taskbar taskbar = Taskbar.getTaskbar();

		taskbar.setWindowProgressState(win, Taskbar.State.NORMAL);
		// The percentage is truncated, e.g. 42.7 shows as 42.
		taskbar.setWindowProgressValue(win, fPercent.intValue());
		
		return true;

	}
}
