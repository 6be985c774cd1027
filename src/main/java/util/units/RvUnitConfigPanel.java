/*
 * Builds a two-column grid with one row per measurable whose dimension has more than one unit.
 * Each row holds a translated label and a combo box of that dimension's units, and picking a unit
 * calls Measurable.setCurrent.
 */
package util.units;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import util.RvTranslation;

/** The preferences panel where the user chooses the unit shown for each measurable. */
public class RvUnitConfigPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	public RvUnitConfigPanel()
	{
		super(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 4, 2, 4);
		c.anchor = GridBagConstraints.WEST;
		int row = 0;
		for (Measurable m : Measurable.values())
		{
			IRvUnit[] units = m.getDimension().getUnits();
			// A dimension with fewer than two units offers no choice, so it gets no row; row
			// advances only for rows that are shown, which leaves no gaps.
			if (units.length < 2)
				continue;
			c.gridy = row++;
			c.gridx = 0;
			add(new JLabel(new RvTranslation("Units.measurable." + m.name()).toString()), c);
			JComboBox<IRvUnit> combo = new JComboBox<>(units);
			combo.setRenderer(new javax.swing.DefaultListCellRenderer()
			{
				private static final long serialVersionUID = 1L;

				@Override
				public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> list, Object value, int index, boolean sel, boolean focus)
				{
					IRvUnit u = (IRvUnit) value;
					String text = u == null ? "" : u.fullTranslatedName() + (u.shortTranslatedName().isEmpty() ? "" : " (" + u.shortTranslatedName() + ")");
					return super.getListCellRendererComponent(list, text, index, sel, focus);
				}
			});
			// The current unit is selected before the listener is attached, so building the panel
			// does not call setCurrent.
			combo.setSelectedItem(m.getCurrent());
			combo.addActionListener(e -> m.setCurrent((IRvUnit) combo.getSelectedItem()));
			c.gridx = 1;
			add(combo, c);
		}
	}
}
