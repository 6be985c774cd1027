/*
 * Groups field descriptors into one panel; the constructors drop null entries. render lays the
 * fields out in a MigLayout body and wraps it in a titled border, or under a toggle button once
 * collapsable has been called. The AtomicBoolean is read for the starting open state and written
 * on each toggle, so sections sharing the flag open in the same state. getProvider returns the
 * first non-null provider among the fields, and toScript writes a header line followed by each
 * field one level deeper.
 */
package properties;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import util.RvTranslation;

/**
 * A titled group of fields of a property panel; when collapsable, its title button folds it, and
 * the folded state is kept in the given flag for the next panels.
 */
public class PM_FieldSection implements IFieldDescriptor
{
	private final RvTranslation m_title;
	private final int m_iColumns;
	private final RvConstraints m_constraints;
	private final List<IFieldDescriptor> m_vFields = new ArrayList<>();
	/**
	 * Null means the section cannot fold; collapsable must be called before render for the toggle
	 * button to appear.
	 */
	private AtomicBoolean m_bExpanded = null;

	public PM_FieldSection(RvTranslation title, List<IFieldDescriptor> vFields)
	{ this(title, 0, null, vFields == null ? new IFieldDescriptor[0] : vFields.toArray(new IFieldDescriptor[0])); }

	public PM_FieldSection(RvTranslation title, IFieldDescriptor... vFields)
	{ this(title, 0, null, vFields); }

	public PM_FieldSection(RvTranslation title, int iColumns, IFieldDescriptor... vFields)
	{ this(title, iColumns, null, vFields); }

	/**
	 * @param iColumns number of columns when no constraints are given (one when 0)
	 * @param vFields null entries are skipped
	 */
	public PM_FieldSection(RvTranslation title, int iColumns, RvConstraints constraints, IFieldDescriptor... vFields)
	{
		m_title = title;
		m_iColumns = iColumns;
		m_constraints = constraints;
		if (vFields != null)
			Arrays.stream(vFields).filter(f -> f != null).forEach(m_vFields::add);
	}

	/**
	 * Makes the section foldable; the flag holds whether it is open.
	 */
	public PM_FieldSection collapsable(AtomicBoolean bExpanded)
	{ m_bExpanded = bExpanded; return this; }

	public boolean isEmpty()
	{ return m_vFields.isEmpty(); }

	public List<IFieldDescriptor> getFields()
	{ return m_vFields; }

	@Override public int id() { return -1; }

	@Override public IProperty getProperty() { return IRvPropertyGetter.SECTION_PROPERTY; }

	@Override
	public IRvPropertyProvider getProvider()
	{ return m_vFields.stream().map(IFieldDescriptor::getProvider).filter(p -> p != null).findFirst().orElse(null); }

	@Override public RvConstraints getConstraints() { return m_constraints; }

	@Override
	public JComponent render()
	{
		// Default example: iColumns 3 gives "ins 0, fillx, wrap 3"; 0 or a negative count gives
		// "wrap 1".
		final RvConstraints constraints = m_constraints != null ? m_constraints
			: new RvConstraints.Mig("ins 0, fillx, wrap " + Math.max(1, m_iColumns), "[grow,fill]", "");
		// Only Mig constraints carry per-child constraints; any other kind adds each child with an
		// empty string.
		final String sChild = constraints instanceof RvConstraints.Mig ? ((RvConstraints.Mig) constraints).getChild() : "";
		final JPanel body = new JPanel(constraints.construct());
		body.setOpaque(false);
		for (IFieldDescriptor f : m_vFields)
			body.add(PM_Helper.render(f), sChild);
		final String sTitle = m_title == null ? "" : m_title.toString();
		// With no title and no fold flag, the bare body is returned without a frame.
		if (sTitle.isEmpty() && m_bExpanded == null)
			return body;
		final JPanel section = new JPanel(new BorderLayout());
		section.setOpaque(false);
		if (m_bExpanded != null)
		{
			final JToggleButton btn = new JToggleButton(sTitle, m_bExpanded.get());
			btn.setHorizontalAlignment(JToggleButton.LEFT);
			// The body starts hidden when the flag is false.
			body.setVisible(m_bExpanded.get());
			btn.addActionListener(e -> {
				m_bExpanded.set(btn.isSelected());
				body.setVisible(btn.isSelected());
				// Revalidating lets the layout give back or reclaim the space of the body once it
				// is hidden or shown.
				section.revalidate();
			});
			section.add(btn, BorderLayout.NORTH);
		}
		else
			section.setBorder(BorderFactory.createTitledBorder(sTitle));
		section.add(body, BorderLayout.CENTER);
		return section;
	}

	@Override
	public boolean toScript(List<String> vLines, int iIndent)
	{
		// The indent is two spaces per level, and a negative level gives none; the title's key is
		// written rather than its translated text.
		vLines.add(" ".repeat(Math.max(0, iIndent * 2)) + "Section : " + (m_title == null ? "" : m_title.getKey()));
		for (IFieldDescriptor f : m_vFields)
			f.toScript(vLines, iIndent + 1);
		return true;
	}
}
