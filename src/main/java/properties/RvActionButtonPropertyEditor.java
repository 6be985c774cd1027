package properties;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

import util.components.ButtonFeatures;

/**
 * A button that runs an action: the action of its features when they have one, else it sets the
 * button property of the provider, whose setter does the work.
 */
public class RvActionButtonPropertyEditor extends RvPropertyEditor<Object>
{
	private final PM_ButtonFieldDescriptor m_desc;

	public RvActionButtonPropertyEditor(PM_ButtonFieldDescriptor desc)
	{ super(desc); m_desc = desc; }

	private ButtonFeatures features()
	{
		final Object val = getValueDirectFromProvider();
		if (val instanceof ButtonFeatures)
		{
			final ButtonFeatures ft = (ButtonFeatures) val;
			if (ft.m_action == null && m_desc.m_ftButton != null)
				ft.m_action = m_desc.m_ftButton.m_action;
			return ft;
		}
		return m_desc.m_ftButton;
	}

	@Override
	protected JComponent createComponent()
	{
		final ButtonFeatures ft = features();
		final AbstractButton btn = ft != null ? ft.createButton() : new javax.swing.JButton(getTitle().toString());
		// a button property of its own getter and setter (an item's pivots, segmentation) takes its features back, the others TRUE
		if (ft == null || ft.m_action == null)
			btn.addActionListener(e -> informProvider(getProperty() instanceof ISettable ? features() : Boolean.TRUE));
		listenToMouseEventsFrom(btn);
		return btn;
	}

	@Override
	public AbstractButton getComponent()
	{ return (AbstractButton) super.getComponent(); }

	@Override
	protected void updateComponent(PropertyEvent arg)
	{
		super.updateComponent(arg);
		final ButtonFeatures ft = features();
		if (ft != null && ft.m_editable != null)
		{
			getComponent().setEnabled(ft.m_editable == IProperty.EditableState.ENABLED && getEditable() != IProperty.EditableState.DISABLED);
			getComponent().setVisible(ft.m_editable != IProperty.EditableState.HIDDEN);
		}
	}

	@Override protected void informGUI(Object valueToShow) {}
	@Override protected Object getTypedValueFromProvider() { return getValueDirectFromProvider(); }
	@Override public Object getValueFromGUI() { return Boolean.TRUE; }
}
