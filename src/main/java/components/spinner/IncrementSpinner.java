/*
 * A Swing panel for moving or turning the selected element along one axis by a typed amount. Three
 * toggle buttons pick the axis, a number spinner holds the amount, and the left and right arrow
 * buttons call applyTransform with -1 or +1. applyTransform reads the spinner text as a length or
 * an angle, depending on the current edit context's action type. It takes the axis from the
 * manipulator's pivot frame, has the manipulator manager compute a transformation, and multiplies
 * that into the element. updateLabel rewrites the summary label and tooltip after axis clicks,
 * model changes, key releases and unit observer calls.
 */
package components.spinner;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Observable;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.EventListenerList;

import net.miginfocom.swing.MigLayout;

import preferences.Translation;

import system.MySurveyConfiguration;

import tuples.Vectors.Vector3d;

import ui.edition.RvEditMode.ActionType;
import ui.edition.RvManipulator;
import ui.edition.RvManipulatorManager;
import ui.edition.RvManipulatorManager.RvManipulatorParams;

import util.components.RvIconHelper;
import util.config.RvConfiguration.MetricUnits;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.logging.Rvlog;
import util.units.DimensionUniverse;
import util.units.RvMeasurement;
import util.units.RvUtilUnits;
import util.units.UnitOfAngle;
import util.units.UnitOfLength;

public class IncrementSpinner extends JPanel {

	private static final long serialVersionUID = 1L;
	private JPanel contentPanel;
	/**
	 * Set while check_modifiedoptions notifies listeners, so that a listener calling back into it
	 * is not notified again.
	 */
	private boolean selfmodified=false;
	public static final String AXIS_X="AXIS X";
	public static final String AXIS_Y="AXIS Y";
	public static final String AXIS_Z="AXIS Z";
	public static final int SPINNER_TRANSLATION_TYPE = 1;
	public static final int SPINNER_ROTATION_TYPE = 2;
	
	
	/**
	 * Holds one of the three AXIS constants. applyTransform switches on it, and updateLabel strips
	 * "AXIS " from it so that only the letter is shown.
	 */
	private String concernedAxis=AXIS_X;
	private int m_spinnertype=IncrementSpinner.SPINNER_TRANSLATION_TYPE;
	private RvAppState appState = null;

	

	/**
	 * Holds SpinnerListener entries; check_modifiedoptions is the only method shown that fires
	 * them.
	 */
	private final EventListenerList m_listeners = new EventListenerList();

	private JSpinner m_spinner_increment;
	private SpinnerNumberModel m_spinnerNumberModel;
	private JButton btn_right;
	private JButton btn_left;
	private int btnMargin = 1;

	/**
	 * Starts at 1, while the model's own step starts at 0.01, until set_incrementValueFromCaret
	 * assigns both.
	 */
	private double m_incrementValue=1;
	private JPanel m_panel;
	private JToggleButton m_btnX;
	private JToggleButton m_btnY;
	private JToggleButton m_btnZ;
	
	private final ButtonGroup buttonGroup = new ButtonGroup();
	private JPanel m_panel1;
	private JLabel m_labelInfo;
	private MetricUnits m_units = MySurveyConfiguration.get_currentUnits();

	public JSpinner getSpinner_increment() {
		return m_spinner_increment;
	}

	/**
	 *  manage Events
	 */
	public void addListener(SpinnerListener listener) {
		m_listeners.add(SpinnerListener.class, listener);
	}

	public void removeListener(SpinnerListener listener) {
		m_listeners.remove(SpinnerListener.class, listener);
	}

	public SpinnerListener[] getListeners() {
		return m_listeners.getListeners(SpinnerListener.class);
	}

	
	public MetricUnits get_units() {
		return m_units;
	}

	public void set_units(MetricUnits m_units) {
		this.m_units = m_units;
	}

	
	/**
	 * Parses the editor's current text rather than the model value, so text that has not yet been
	 * committed is used. TRANSLATE reads it as a length and ROTATE as degrees. Any other action
	 * type, or an interpretation that yields null, returns null.
	 */
	public Double get_spinnerValue(ActionType actionType) {
		JFormattedTextField textField = getTextField(m_spinner_increment);
		String text = textField.getText();
		RvMeasurement<?> measurement=null;
		
		switch (actionType) {
		case TRANSLATE:
			measurement = RvUtilUnits.interpretString(text, DimensionUniverse.LENGTH);			
			break;
		case ROTATE:
			measurement = UnitOfAngle.DEGREE.interpretString( text,true);			
			break;
		default:
			break;			
		}
		if (measurement!=null)
			return measurement.doubleValue();
		return null;
	}

	/**
	 * Reads the committed model value; updateLabel uses this overload, not the text-parsing one.
	 */
	public double get_spinnerValue() {
		return m_spinnerNumberModel.getNumber().doubleValue();
	}
	
	
	public double get_incrementValueFromCaret() {
		return m_incrementValue;
	}

	
	/**
	 * Sets the step from the caret's distance to the dot, or to the end when there is no dot. For
	 * example, "12.34" with the caret at 0 gives 2 - 0 + 1 = 3, and "125" with the caret at 3
	 * gives 1. A caret anywhere after the dot also gives 1.
	 */
	public void set_incrementValueFromCaret() {
		JFormattedTextField editor = getTextField(m_spinner_increment);

		int caretpos = editor.getCaretPosition();
		String str = editor.getText();
		int len = str.length();
		int dotpos=str.indexOf(".");
		int increment=1;
		// The step grows linearly, not by powers of ten: "125" with the caret at 0 gives 3 - 0 + 1
		// = 4, and with the caret at 2 it gives 2.
		if (dotpos==-1)
			increment*=(len-caretpos+1);
		else
			increment*=Math.max(1, dotpos-caretpos+1);
		// The model's step and m_incrementValue both take the new value.
		m_incrementValue = increment;
		m_spinnerNumberModel.setStepSize(increment);
		System.out.println("increment changed to "+ m_incrementValue );
	}
		
	
	/**
	 * Create the panel.
	 */
	public IncrementSpinner(RvAppState appState, Container container,
			String title, int deviation, int value) {
		// The parts are built in a fixed order. Any exception is logged at debug level, and the
		// panel keeps whatever was built before it.
		setBorder(null);
		this.appState = appState;


	   try {
		     contentPanel = new JPanel();
			 setLayout(new MigLayout("ins 0", "[350.00,grow]", "[grow]"));
			 setPreferredSize(new Dimension(120, 86));
			
			contentPanel.setLayout(new MigLayout("ins 0", "[][57.00,grow][]", "[][grow][grow]"));	
			this.add(contentPanel, "cell 0 0,grow");
			
			btn_left = new JButton("");
			btn_left.setIcon(RvIconHelper.setImageIcon("icons/dialogues/","arrowblueleft16.png",16));			
		    btn_left.setMargin(new Insets(0, btnMargin, 0, btnMargin));
		    // The left arrow applies the transform with a negative sign and the right arrow with a
		    // positive one.
		    btn_left.addActionListener(event -> applyTransform(-1));

		    m_panel = new JPanel();
		    contentPanel.add(m_panel, "cell 0 0 3 1,grow");
		    m_panel.setLayout(new MigLayout("ins 0", "[::30px][grow][]", "[]"));

		    m_btnX = new JToggleButton("");
		    // X starts selected, and concernedAxis is set to the same axis so that the label and
		    // the transform agree before any click.
		    m_btnX.setSelected(true);
		    concernedAxis = "AXIS X";
		    // The ButtonGroup keeps exactly one axis toggle selected at a time.
		    buttonGroup.add(m_btnX);
		    String path = "icons/components/coord_24/";
		    m_btnX.setIcon(RvIconHelper.setImageIcon(path,"x_grey.png",24));
		    m_btnX.setSelectedIcon(RvIconHelper.setImageIcon(path,"x_red.png",24));
		    m_btnX.setToolTipText("axe X");
			m_btnX.setMargin(new Insets(0, 0, 0, 0));
			m_btnX.setBorderPainted(false);
			m_btnX.setOpaque(true);
	    	m_btnX.setContentAreaFilled(false);
		    m_btnX.addActionListener(event -> {
			    concernedAxis = AXIS_X;
			   updateLabel();
			   });
		    
		    m_panel.add(m_btnX, "cell 0 0,alignx center,growy");
			
		    m_btnY = new JToggleButton("");
		    buttonGroup.add(m_btnY);
		    m_btnY.setIcon(RvIconHelper.setImageIcon(path,"y_grey.png",24));
		    m_btnY.setSelectedIcon(RvIconHelper.setImageIcon(path,"y_green.png",24));
		    m_btnY.setToolTipText("axe Y");
			m_btnY.setMargin(new Insets(0, 0, 0, 0));
			m_btnY.setBorderPainted(false);
			m_btnY.setFocusPainted(true);
		    m_btnY.setOpaque(true);
	    	m_btnY.setContentAreaFilled(false);
		    m_btnY.addActionListener(event -> {				
				concernedAxis = AXIS_Y;
				updateLabel();
				});
			    	
		    m_panel.add(m_btnY, "cell 1 0,alignx center");
		    
		    m_btnZ = new JToggleButton("");
		    buttonGroup.add(m_btnZ);
		    m_btnZ.setIcon(RvIconHelper.setImageIcon(path,"z_grey.png",24));
		    m_btnZ.setSelectedIcon(RvIconHelper.setImageIcon(path,"z_blue.png",24));
		    m_btnZ.setToolTipText("axe Z");
			m_btnZ.setMargin(new Insets(0, 0, 0, 0));
			m_btnZ.setBorderPainted(false);
			m_btnZ.setFocusPainted(true);
		    m_btnZ.setOpaque(true);
	    	m_btnZ.setContentAreaFilled(false);
		    m_btnZ.addActionListener(event -> {				
				concernedAxis = AXIS_Z;
				updateLabel();
				});
			   
		    m_panel.add(m_btnZ, "cell 2 0,alignx center");
					    		    
			contentPanel.add(btn_left, "cell 0 1,grow");
						
			double min = 0;
			double svalue = 1.0;
			double stepSize = 0.01;
			
			// The value runs from 0 to 1000 and starts at 1.0 with a step of 0.01. Each model
			// change refreshes the label.
			m_spinnerNumberModel = new SpinnerNumberModel(svalue, min, 1000.0, stepSize);
			m_spinnerNumberModel.addChangeListener(e -> updateLabel());
			m_spinner_increment = new JSpinner(m_spinnerNumberModel);
			
			JSpinner.NumberEditor editor = (JSpinner.NumberEditor)m_spinner_increment.getEditor();
			editor.getFormat(); 
			
			contentPanel.add(m_spinner_increment, "cell 1 1,grow");
    	    JFormattedTextField ftf = getTextField(m_spinner_increment);
    	    if (ftf!=null) {
	    	    ftf.setHorizontalAlignment(JTextField.CENTER);
	    	    ftf.setMargin(new Insets(0,btnMargin,0,btnMargin));
	    	    ftf.setFont(new Font("Tahoma", Font.BOLD, 10));
    	    }
    	    
			// Refreshes the label on each key release; the label still reads the model value, not
			// the raw text.
			ftf.addKeyListener(new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent e) {
					updateLabel();
				}
			});
			
			btn_right = new JButton("");
			btn_right.addActionListener(event -> applyTransform(1));
			btn_right.setMargin(new Insets(0, btnMargin, 0, btnMargin));
			btn_right.setIcon(RvIconHelper.setImageIcon("icons/dialogues/","arrowblueright16.png",16));			
			contentPanel.add(btn_right, "cell 2 1,grow");
			
			m_panel1 = new JPanel();
			contentPanel.add(m_panel1, "cell 0 2 3 1,growx,aligny center");
			m_panel1.setLayout(new MigLayout("ins 0", "[54px,grow]", "[14px]"));
			
			// Placeholder text, replaced the first time updateLabel formats a value.
			m_labelInfo = new JLabel("- 1 m axe X");
			m_panel1.add(m_labelInfo, "cell 0 0,alignx center,aligny center");
			
			// Registers updateLabel with the unit machinery for every length and angle measurable.
			RvUtilUnits.observe(this::updateLabel, DimensionUniverse.LENGTH.getMeasurables());
			RvUtilUnits.observe(this::updateLabel, DimensionUniverse.ANGLE.getMeasurables());
		   
		   } catch (Exception e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}

	}
	
	
	/**
	 * Observer-style adapter that ignores its arguments and refreshes the label.
	 */
	public void updateLabel(Observable obs,Object value) {
		updateLabel();
	}
	
	/**
	 * Formats the label from the edit context's action type. In TRANSLATE mode the model value
	 * goes through getStringDistance, and in ROTATE mode through getStringAngle in degrees. For
	 * example, ROTATE with 45 and the Z toggle selected gives "-/+ " followed by the formatted
	 * angle, the translated axis word and "Z". Any other action type returns with the label and
	 * tooltip unchanged.
	 */
	public void updateLabel() {
		appState.getCurrentManipulator();
		RvEditContextManager editContextManager= RvEditContextManager.getCurrent();
		ActionType actionType = editContextManager.actionType;
		String format="";
		String axis="";
		String tooltiptext="";
		String text;
		switch (actionType) {
		case TRANSLATE:
			format="-/+" + " %s " +
				Translation.getString("IncrementSpinner.ttc.axe") + " %s";
			axis=concernedAxis.replace("AXIS ", "");
			text=String.format(format, RvUtil.getStringDistance(get_spinnerValue()), axis);
			m_labelInfo.setText(text);
			tooltiptext=Translation.getString("IncrementSpinner.ttc.TranslationTooltip");			
			// The tooltip's format string takes the unit name as its only argument: the pivot
			// length unit in TRANSLATE mode and degrees in ROTATE mode.
			tooltiptext=String.format(tooltiptext, UnitOfLength.PIVOT.name());
			
			break;
		case ROTATE:
			format="-/+" + " %s " +
			Translation.getString("IncrementSpinner.ttc.axe") + " %s";
			axis=concernedAxis.replace("AXIS ", "");
			text=String.format(format, RvUtil.getStringAngle(get_spinnerValue(), UnitOfAngle.DEGREE), axis);
			m_labelInfo.setText(text);
			tooltiptext=Translation.getString("IncrementSpinner.ttc.RotationTooltip");			
			tooltiptext=String.format(tooltiptext, UnitOfAngle.DEGREE.name());
			
			break;

		default:
			return;
		}		
		
		this.setToolTipText(tooltiptext);
		
	}
	
	/**
	 * Returns null when the spinner's editor is not a DefaultEditor; callers here dereference the
	 * result.
	 */
	public  JFormattedTextField getTextField(JSpinner spinner) {
        JComponent editor = spinner.getEditor();
        if (editor instanceof JSpinner.DefaultEditor) {
            return ((JSpinner.DefaultEditor)editor).getTextField();
        } else {
            System.err.println("Unexpected editor type: " + spinner.getEditor().getClass() + " isn't a descendant of DefaultEditor");
            return null;
        }
    }

	/**
	 * sens is -1 or +1, as passed by the arrow buttons. The method does nothing if there is no
	 * current manipulator or selected element, if the action type is DEFAULT, if the axis is
	 * unmatched, if the element refuses the action, or if the text cannot be read.
	 */
	public void applyTransform(int sens) {
		RvManipulator manipulator = appState.getCurrentManipulator();
		if (manipulator==null)
			return;
		RvEditContextManager editContextManager= RvEditContextManager.getCurrent();
		RvDEElement element = RvSelectionManager.getSelectedElement();
		if (element==null)
			return;
		
		Rvlog.logger.debug("contextmanager node : "+element.name());
		Rvlog.logger.debug("selected item : "+ (RvSelectionManager.getSelectedItem()!=null ? RvSelectionManager.getSelectedItem().getName():""));


		
		ActionType actionType = editContextManager.actionType; 
		if (actionType == ActionType.DEFAULT)
			return;

		
		RvCartesianSystem cartesian = manipulator.getPivotCartesian();
		Vector3d axis = null;
		// X is reversed, Y and Z are swapped
		switch (concernedAxis) {
		case AXIS_X:
			axis = new Vector3d(cartesian.axisX());
			axis.negate();
			break;
		case AXIS_Y:
			axis = new Vector3d(cartesian.axisZ());
			break;
		case AXIS_Z:
			axis = new Vector3d(cartesian.axisY());
			break;	
		}

		// Only null when concernedAxis holds a string other than the three AXIS constants.
		if (axis == null)
			return;
		
		
		if (! element.allowsActionType(actionType,null))
			return;
		   
		
		// Reads the typed text for this action type, so a transform can use digits the spinner
		// model has not yet committed.
		Double val = get_spinnerValue(actionType);
		if (val==null) {
			return;
		}
		double value = val.doubleValue();
		//value is in m or Degrees
		//need to be converted in m or radians
		
		
		if (actionType==ActionType.ROTATE) 
			value = value*0.017453292519943295; // from degrees to radians

		// Order matters here. The manager is loaded for this action type, then getTransformation
		// writes its result into the manager, and only then are its params and mtx multiplied into
		// the element.
		RvManipulatorManager manipulatorManager = RvManipulatorManager.getInstance();
		manipulatorManager.loadIfNotDoneYet(actionType, manipulator, element.getManipulatorInput(actionType,editContextManager.mouseEvent), element.getRelatedProject());
		manipulator.getTransformation(element, axis, value*sens,manipulatorManager);
		
		RvManipulatorParams params = manipulatorManager.getManipulatorParams();
		element.multiplyMatrix(params,manipulatorManager.mtx);
		// Called after the matrix has been applied, so that the element's structure change is
		// acknowledged.
		element.acknowledgeStructureModificationDone();
	}

	/**
	 * Builds one SpinnerEvent lazily, only when at least one listener exists, and passes that same
	 * event to every listener. selfmodified blocks reentry during the loop.
	 */
	private void check_modifiedoptions() {
		try {
			if (!selfmodified) {
				selfmodified = true;
				SpinnerEvent event = null;
				
				for (SpinnerListener listener : getListeners()) {		
					if (event==null)
						event = new SpinnerEvent(this);
					listener.fieldsModified(event);			
				}
				selfmodified = false;	
			}
		}
		catch (Exception e) { Rvlog.logger.error("Error "+e.getMessage());
		}
		// Reset again after the catch, so that an exception thrown by a listener does not leave
		// notifications blocked.
		selfmodified=false;

	}

}
