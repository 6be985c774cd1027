/*
 * A dockable that hosts one 3D panel of the site. It builds the panel from the application state
 * once that state exists, titles itself with a one-based view number, and turns the panel's shown
 * flag on and off as the dock shows or closes it.
 */
package cysabex;

import app.appstate.RvAppState;
import bibliothek.util.Path;
import java.awt.BorderLayout;
import main.MySurvey_Core;
import rv3D.Nullable;
import view.threed.RvPanel3D;

/** The dockable holding a 3D view of the site. */
public class DF_3DView extends DF_Background
{
	private final String m_sViewNumber;
	private @Nullable RvPanel3D m_panel;

	public DF_3DView(MySurvey_Core core, int viewNum, String viewNumberString)
	{
		// The dock id uses the zero-based number, so view 0 is stored as "view3d0" while its title
		// reads "3D 1".
		super(core, new Path("view3d" + viewNum));
		m_sViewNumber = viewNumberString;
		setLayout(new BorderLayout());
		setTitleText("3D " + (viewNum + 1));
		updateTitleIcon();
		// Runs after the layout is set so the panel goes in CENTER; without an application state
		// it does nothing and can be called again later.
		init(getAppState());
	}

	/** Makes the 3D panel (once) and shows it. */
	@Override
	public void init(RvAppState appState)
	{
		// The null check keeps a repeated init from adding a second panel.
		if (m_panel != null || appState == null) return;
		m_panel = new RvPanel3D(appState, RvAppState.PanelContentMode.AUTOMATIC, true, null);
		// its navigation panel (moves, views, projection), built when the settings ask for it
		m_panel.enableActionPanel(true);
		add(m_panel, BorderLayout.CENTER);
		appState.registerPanel(m_panel);
	}

	@Override
	public @Nullable RvPanel3D panel() { return m_panel; }

	@Override
	public RvPanel3D component() { return m_panel; }

	@Override
	protected @Nullable java.nio.file.Path getIconPathRel()
	{
		// The icon comes from the configuration item named by the view-number string plus " ICON";
		// when that item is absent the view has no icon.
		Object obj = getAppState() == null ? null : getAppState().configurationManager().getConfigurationItem(m_sViewNumber + " ICON");
		return (obj == null) ? null : java.nio.file.Paths.get(obj.toString());
	}

	@Override
	public synchronized void doClose()
	{
		super.doClose();
		if (m_panel != null && m_panel.isShown()) m_panel.setShown(false);
	}

	@Override
	public void doShow()
	{
		super.doShow();
		if (m_panel != null) m_panel.setShown(true);
	}
}
