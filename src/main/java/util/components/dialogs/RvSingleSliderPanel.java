package util.components.dialogs;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;

/** Panel containing a single slider and a spinner or combo box. */
public class RvSingleSliderPanel extends JPanel
{
	private static final long serialVersionUID = 1l;

	/** slider. */
	private JSlider m_slider;
	/** Associated spinner, if created with a range. */
	private JSpinner m_spinner;
	/** Associated label . */
	private JLabel m_label;
	/** Flag used to prevent recursive events. */
	private boolean m_interacting;
	/** Flag used to prevent recursive events. */
	private boolean m_stopEvents;
	/** Current value. */
	private int m_value;
	/** Top line of the panel, containing the labels and the spinner/combo. */
	private JPanel m_topFrame;
	/** Associated combo box, if choice is set. */
	private JComboBox<String> m_combo;
	/** Secondary component depending on combo or spinner. */
	private JComponent m_secondaryComponent;

	private final List<ActionListener> m_listeners = new ArrayList<>();

	/** Create a slider containing a combo box with ranges. */
	public RvSingleSliderPanel(String title, final String[] values, int initValue)
	{
		// In combo mode the slider range is 0 to values.length-1, so the slider value is the combo
		// index.
		init(title, 0, values.length - 1, initValue);

		// create the combobox.
		m_combo = new JComboBox<>(values);
		m_combo.setSelectedIndex(m_value);
		m_combo.addActionListener((ActionEvent e) ->
		{
			int newValue = m_combo.getSelectedIndex();
			// An index of -1 (no selection) is ignored.
			if (newValue < values.length && newValue >= 0)
				if (!m_interacting)
				{
					// Only m_interacting is raised, so the slider does not write back to the
					// combo but listeners are still notified.
					m_interacting = true;
					m_slider.setValue(newValue);
					m_interacting = false;
				}
		});

		// Combobox is sized on its longest string.
		String longest = "";
		for(String str : values)
			if (str.length() > longest.length())
				longest = str;
		// The padding widens the prototype beyond the longest entry.
		m_combo.setPrototypeDisplayValue(longest + "       ");

		m_spinner = null;
		m_topFrame.add(m_combo);
		m_secondaryComponent = m_combo;
	}

	/** Create a slider with a spinner. */
	public RvSingleSliderPanel(final String title, final int min, final int max, int initValue)
	{	
		init(title, min, max, initValue);

		// create the spinner.
		SpinnerNumberModel model = new SpinnerNumberModel(m_value, min, max, 1);
		m_spinner = new JSpinner(model);
		m_spinner.addChangeListener((ChangeEvent e) ->
		{
			int newValue = (Integer) m_spinner.getValue();
			if (newValue <= m_slider.getMaximum() && newValue >= min)
				if (!m_stopEvents)
				{
					// Only m_interacting is raised, so the slider does not write back to the
					// spinner but listeners are still notified.
					m_interacting = true;
					m_slider.setValue(newValue);
					m_interacting = false;
				}
		});

		m_spinner.setAlignmentY(0.5f);
		m_combo = null;
		m_topFrame.add(m_spinner);
		m_secondaryComponent = m_spinner;
	}

	/** Private method to create the part of methods common to constructors. */
	private void init(String title, final int min, final int max, int value)
	{
		final RvSingleSliderPanel mySelf = this;

		// Underlying value is used to check if a value must fire an event.
		if (value > max)
			value = max;
		if (value < min)
			value = min;
		m_value = value;

		// Create the slider.
		m_slider = new JSlider(min, max, value);
		m_slider.addChangeListener((ChangeEvent e) ->
		{
			int newValue = m_slider.getValue();
			// A change that starts at the slider is mirrored to the spinner or combo.
			if (!m_interacting)
			{
				m_interacting = true;
				if (m_spinner != null)
					m_spinner.setValue(newValue);
				if (m_combo != null)
					m_combo.setSelectedIndex(newValue);
				m_interacting = false;
			}

			// Fire event if needed. Check for recursive event before.
			if (!m_stopEvents && newValue != m_value)
			{
				m_value = newValue;
				if (m_listeners.size() > 0)
				{
					ActionEvent event = new ActionEvent(mySelf, 0,"changeValue",newValue);
					for (ActionListener l : m_listeners)
						l.actionPerformed(event);
				}
			}
		});

		// flow panel will contain labels and spinner/combo
		JPanel first = new JPanel();

		// the label of the slider
		m_label = new JLabel(title);
		m_label.setHorizontalAlignment(SwingConstants.LEFT);


		first.setLayout(new BoxLayout(first, BoxLayout.X_AXIS));
		BoxLayout layout = new BoxLayout(this, BoxLayout.Y_AXIS);
		setLayout(layout);

		Component glue = Box.createHorizontalGlue();
		first.add(m_label);

		first.add(glue);
		first.setAlignmentX(0.5f);
		m_topFrame = first;
		add(first);
		add(m_slider);
	}

	@Override
	public void setEnabled(boolean value)
	{
		super.setEnabled(value);
		m_secondaryComponent.setEnabled(value);
		m_slider.setEnabled(value);
		m_label.setEnabled(value);
	}

	@Override
	public void doLayout()
	{
		// fit the slider to the panel width
		m_slider.setSize(getWidth(), m_slider.getPreferredSize().height);

		// labels will split available space to add spinner at right
		m_secondaryComponent.setMaximumSize(new Dimension((int) (getWidth() * 0.6), 25));
		m_secondaryComponent.setMinimumSize(new Dimension((int) (getWidth() * 0.4), 25));

		// Makes top frame height as secondary component vertical size.
		m_topFrame.setMinimumSize(new Dimension(getWidth(), m_secondaryComponent.getPreferredSize().height));

		super.doLayout();
	}

	/** @return current min value. */
	public Integer getMinValue()
	{
		return m_slider.getMinimum();
	}

	/** @return current max value. */
	public Integer getMaxValue()
	{
		return m_slider.getMaximum();
	}

	/** @return current value. */
	public Integer getValue()
	{
		return m_value;
	}

	/**
	* set value of the slider, without fired events.
	* @param value
	*/
	public void setValueQuiet(int value)
	{
		// All three controls and m_value are updated without notifying listeners.
		m_stopEvents = true;
		if (m_spinner != null)
			m_spinner.setValue(value);
		if (m_combo != null)
			m_combo.setSelectedIndex(value);
		m_slider.setValue(value);
		m_value = m_slider.getValue();
		m_stopEvents = false;
	}

	/**
	* set value of the slider, maybe distributing event at the end.
	* @param value
	*/
	public void setValue(int value)
	{
		// Listeners fire only if the value differs from m_value.
		m_slider.setValue(value);
	}

	/**
	* set max value of the slider.
	* @param value
	*/
	public void setMaxValue(int value)
	{
		// The spinner model follows the new maximum.
		if (m_spinner != null)
			((SpinnerNumberModel) m_spinner.getModel()).setMaximum(value);
		m_slider.setMaximum(value);
	}

	/**
	* set min value of the slider.
	* @param value
	*/
	public void setMinValue(int value)
	{
		m_slider.setMinimum(value);
	}

	/**
	 * Adds action listener.
	 * @param l        action listener
	 */
	public void addActionListener(ActionListener l)
	{
		// Adding the same listener twice has no effect.
		if (!m_listeners.contains(l))
			m_listeners.add(l);
	}
	
	/**
	 * Removes action listener.
	 * @param l        action listener
	 */
	public void removeActionListener(ActionListener l)
	{
		m_listeners.remove(l);
	}
}
