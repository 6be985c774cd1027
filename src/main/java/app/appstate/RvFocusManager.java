package app.appstate;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import rv3D.Nullable;
import view.gen.RvPanel;

/**
 * Which view the user works in: the panel that last had the focus (or was clicked) and the
 * component under the mouse. The application state registers it on each of its panels.
 */
public class RvFocusManager implements FocusListener
{
	private static final RvFocusManager s_current = new RvFocusManager();

	private @Nullable RvPanel m_activePanel;
	private @Nullable Component m_activeComponent;
	private @Nullable Component m_hovered;

	public static RvFocusManager getCurrent() { return s_current; }

	public @Nullable RvPanel activePanel() { return m_activePanel; }

	public @Nullable Component activeComponent() { return m_activeComponent; }

	public void setActivePanel(@Nullable RvPanel panel)
	{
		m_activePanel = panel;
		m_activeComponent = panel;
	}

	public @Nullable Component getHoveredComponent() { return m_hovered; }

	public void setHoveredComponent(@Nullable Component c) { m_hovered = c; }

	/** The mouse left the component: nothing is hovered unless another component took over. */
	public void leaveHoveredComponent(Component c) { if (m_hovered == c) m_hovered = null; }

	@Override
	public void focusGained(FocusEvent e)
	{
		Component c = e.getComponent();
		m_activeComponent = c;
		if (c instanceof RvPanel panel) m_activePanel = panel;
	}

	@Override
	public void focusLost(FocusEvent e) {}
}
