package util.components.filterbox;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import app.appstate.RvAppState;
import util.components.treeTable.RvTreeTableHelper;

/**
 * A search box above a browser: the user picks one of the configured conditions and types a
 * text, and every listener keeps only the rows that match. A condition is written
 * "header: Nom, field: name, operator: CONTAINS, valueType: STRING".
 */
public class RvFilterBox extends JPanel
{
	private static final long serialVersionUID = 1L;

	public enum Operator { CONTAINS, EQUALS, STARTS_WITH, GREATER, LESS }

	public enum ValueType { STRING, NUMBER }

	/**
	 * One filter condition: which field is compared to the typed text, and how.
	 */
	public static class FilterCondition
	{
		public final String header, field;
		public final Operator operator;
		public final ValueType valueType;

		public FilterCondition(String header, String field, Operator operator, ValueType valueType)
		{ this.header = header; this.field = field; this.operator = operator; this.valueType = valueType; }

		/**
		 * Unknown operators fall back to CONTAINS and unknown value types to STRING.
		 */
		public static FilterCondition parse(String description)
		{
			final Map<String, String> pairs = RvTreeTableHelper.parsePairs(description);
			Operator op = Operator.CONTAINS;
			ValueType vt = ValueType.STRING;
			try { op = Operator.valueOf(pairs.getOrDefault("operator", "CONTAINS").toUpperCase(Locale.ROOT)); }
			catch (IllegalArgumentException e) { /* default kept */ }
			try { vt = ValueType.valueOf(pairs.getOrDefault("valueType", "STRING").toUpperCase(Locale.ROOT)); }
			catch (IllegalArgumentException e) { /* default kept */ }
			final String field = pairs.getOrDefault("field", "name");
			return new FilterCondition(pairs.getOrDefault("header", field), field, op, vt);
		}

		/**
		 * Whether a field value passes this condition for the typed text. An empty text lets
		 * every value pass; text comparisons ignore case.
		 */
		public boolean matches(Object value, String text)
		{
			if (text == null || text.isEmpty())
				return true;
			if (value == null)
				return false;
			if (valueType == ValueType.NUMBER)
			{
				try
				{
					final double v = value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
					final double t = Double.parseDouble(text.trim());
					switch (operator)
					{
						case GREATER: return v > t;
						case LESS: return v < t;
						case EQUALS: return v == t;
						default: break;
					}
				}
				catch (NumberFormatException e)
				{
					return false;
				}
			}
			final String v = value.toString().toLowerCase(Locale.ROOT), t = text.toLowerCase(Locale.ROOT);
			switch (operator)
			{
				case EQUALS: return v.equals(t);
				case STARTS_WITH: return v.startsWith(t);
				case GREATER: return v.compareTo(t) > 0;
				case LESS: return v.compareTo(t) < 0;
				default: return v.contains(t);
			}
		}

		@Override
		public String toString() { return header; }
	}

	private final List<RvStructureFilterListener> m_listeners = new ArrayList<>();
	private final JComboBox<FilterCondition> m_comboConditions = new JComboBox<>();
	private final JTextField m_text = new JTextField();

	public RvFilterBox(RvAppState appState, String[] conditions)
	{
		super(new BorderLayout());
		if (conditions != null)
			for (String c : conditions)
				if (c != null && !c.trim().isEmpty())
					m_comboConditions.addItem(FilterCondition.parse(c));
		if (m_comboConditions.getItemCount() > 1)
			add(m_comboConditions, BorderLayout.WEST);
		add(m_text, BorderLayout.CENTER);
		final JButton clear = new JButton("x");
		clear.addActionListener(e -> cancelSearch());
		add(clear, BorderLayout.EAST);
		m_text.getDocument().addDocumentListener(new DocumentListener() {
			@Override public void insertUpdate(DocumentEvent e) { fireFilter(); }
			@Override public void removeUpdate(DocumentEvent e) { fireFilter(); }
			@Override public void changedUpdate(DocumentEvent e) { fireFilter(); }
		});
		m_comboConditions.addActionListener(e -> fireFilter());
	}

	public void addListener(RvStructureFilterListener listener)
	{
		if (listener != null && !m_listeners.contains(listener))
			m_listeners.add(listener);
	}

	public void removeListener(RvStructureFilterListener listener)
	{ m_listeners.remove(listener); }

	public FilterCondition getCondition()
	{ return (FilterCondition) m_comboConditions.getSelectedItem(); }

	public String getText()
	{ return m_text.getText(); }

	public void setText(String text)
	{ m_text.setText(text); }

	/**
	 * Empties the text, which shows every row again.
	 */
	public void cancelSearch()
	{
		if (m_text.getText().isEmpty())
			return;
		m_text.setText("");
	}

	protected void fireFilter()
	{
		final FilterCondition cond = getCondition();
		if (cond == null)
			return;
		final String text = m_text.getText();
		for (RvStructureFilterListener l : new ArrayList<>(m_listeners))
			l.applyFilter(cond, text);
	}
}
