/*
 * Shows a modal dialog that asks for one length, edited in metres through a measurement editor
 * placed inside a JOptionPane with OK and Cancel. While the dialog is visible it registers with
 * RvAppState as an event consumer and takes every key event; hiding or closing it removes that
 * registration. A button press is caught in propertyChange, which records whether OK was chosen
 * and hides the dialog. After setVisible(true) returns, the caller reads statusIsOk and, when the
 * value is admissible, getValue.
 */
package util.components.dialogs;

import app.appstate.RvAppState;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.stream.Stream;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.RvMeasurementPropertyEditor;
import properties.TypeField;

import util.RvTranslation;
import util.components.RvUtilComponent;
import util.units.UnitOfLength;

import view.gen.IEventConsumer;

/** 
 * This dialog shows a field to edit a length value.
 */
public class RvFloatFieldDialog extends JDialog
	implements ActionListener, PropertyChangeListener, IEventConsumer, IRvPropertyProvider
{
	private JOptionPane m_optionPane;
	/**
	 * Starts false and becomes true only when the OK option is chosen in propertyChange.
	 */
	private boolean m_bStatusIsOk = false;
	/**
	 * The option pane's value is one of these objects, and propertyChange finds OK by its
	 * "Base.OK" key.
	 */
	private static final RvTranslation[] BUTTONS = { new RvTranslation("Base.OK"), new RvTranslation("Base.CANCEL") };
	
	private RvMeasurementPropertyEditor m_editor;

	/**
	* Getter
	*/
	public JOptionPane optionPane() { return m_optionPane; }

	/**
	* Getter
	*/
	public boolean statusIsOk() { return m_bStatusIsOk; }

	/**
	* Tests if the value is valid
	*/
	public boolean isValueAdmissible()
	{
		// A value counts as admissible when the editor can build one from its current text;
		// getValue dereferences that same result, so it should be checked here first.
		if (m_editor != null && m_editor.getValueFromGUI() != null)
			return true;
		return false;
	}

	/**
	* Constructor
	*/
	public RvFloatFieldDialog(
		JFrame frame,
		Component parentComponent,
		float initialValue,
		RvTranslation title,
		RvTranslation label)
	{
		// Modal, so showing the dialog blocks the caller until it is hidden.
		super(frame, true);
		m_editor = RvUtilComponent.createMeasurementEditor(TypeField.LENGTH, UnitOfLength.METRE, initialValue, "LENGTH", label);
		
		// Don't block the main window.
		setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);

		setResizable(false);
		setTitle(title.toString());
		// The dialog is placed at half the parent's width and height with a fixed 300 by 110 size,
		// e.g. a parent of 800 by 600 gives (400, 300).
		Dimension parentSize = parentComponent != null ? parentComponent.getSize() : new Dimension(0, 0);
		if (parentSize != null)
		{ 
			setLocationRelativeTo(parentComponent);
			setBounds(parentSize.width / 2, parentSize.height / 2, 300, 110);
		}
		
		JPanel panel = new JPanel();
		panel.setLayout(new MigLayout("ins 0, flowx", "[400px]", "[30px][30px]"));

		// creates a field to show the numerical value
		final JComponent comp = m_editor.getComponent();
		if (m_editor instanceof RvMeasurementPropertyEditor)
			m_editor.selectDigitsOnly();
		panel.add(comp, "cell 0 1,grow");

		// Creates an empty image to use as icon.
		Image image = new BufferedImage (1, 1, BufferedImage.TYPE_INT_ARGB);

		// Create the JOptionPane.
		this.m_optionPane = new JOptionPane(
			panel,
			JOptionPane.WARNING_MESSAGE,
			JOptionPane.DEFAULT_OPTION,
			new ImageIcon(image),
			BUTTONS,
			BUTTONS[0]);

		setContentPane(m_optionPane);

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Closing the window unregisters the consumer and sets the pane value to CLOSED_OPTION,
		// which is not an RvTranslation, so the status stays not OK.
		this.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent we)
			{			
				RvAppState.getCurrent().removeConsumer(RvFloatFieldDialog.this);
				m_optionPane.setValue(new Integer(JOptionPane.CLOSED_OPTION));
			}
		});

		// register as event consumer when shown.
		this.addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentShown(ComponentEvent ce)
			{
				RvAppState.getCurrent().pushConsumer(RvFloatFieldDialog.this);
			}
		});

		// each click on one of the buttons "OK" or "Annulation"
		// is reacted on here.
		m_optionPane.addPropertyChangeListener(this);
		if (frame != null)
			setLocationRelativeTo(frame);
	}
	
	public float getValue()
	{
		// Converts whatever unit the user entered into metres before narrowing to float.
		return m_editor.getValueFromGUI().convertTo(UnitOfLength.METRE).floatValue();
	}

	@Override
	public void actionPerformed(ActionEvent e){}

	@Override
	public void propertyChange(PropertyChangeEvent e)
	{
		String prop = e.getPropertyName();

		// on appuie sur OK ou Annulation
		if (isVisible()
			&& (e.getSource() == m_optionPane)
			&& (JOptionPane.VALUE_PROPERTY.equals(prop) || JOptionPane.INPUT_VALUE_PROPERTY.equals(prop)))
		{
			Object value = m_optionPane.getValue();
			if (value instanceof RvTranslation && "Base.OK".equals(((RvTranslation) value).getKey()))
				m_bStatusIsOk = true;
			RvAppState.getCurrent().removeConsumer(RvFloatFieldDialog.this);
			setVisible(false);
		}
	}

	@Override
	public boolean consumeKeyEvent(KeyEvent e)
	{
		// Returns true while the dialog is visible, so key events do not reach other consumers in
		// the meantime.
		return isVisible(); // always consume key press/release when visible.
	}

	@Override
	public void setVisible(boolean value)
	{
		// The consumer is registered before super.setVisible, because on a modal dialog
		// setVisible(true) does not return until the dialog is hidden.
		if (value)
			RvAppState.getCurrent().pushConsumer(this);
		else
			RvAppState.getCurrent().removeConsumer(this);
		super.setVisible(value);
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream()
	{
		// Exposes no properties.
		return Stream.of();
	}

	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context)
	{
		return IProperty.EditableState.UNKNOWN;
	}

	@Override
	public String contextDependentType()
	{
		return "Float Dialog";
	}
}
