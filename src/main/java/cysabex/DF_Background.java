package cysabex;

import app.appstate.RvAppState;
import bibliothek.gui.dock.DefaultDockable;
import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.util.Path;
import java.awt.Component;
import javax.swing.ImageIcon;
import main.MySurveyAppState;
import main.MySurvey_Core;
import rv3D.Nullable;

/**
 * A dockable view of the main window: it knows the core that holds it, the id the dock layout
 * stores it under, and the application state it shows. Closing hides it from its station;
 * showing puts it back and in front.
 */
public abstract class DF_Background extends DefaultDockable implements IRvDF
{
	private final MySurvey_Core m_core;
	private final Path m_id;
	private boolean m_bShown = true;

	protected DF_Background(MySurvey_Core core, Path id)
	{
		m_core = core;
		m_id = id;
	}

	/** The panel the view shows. */
	public abstract @Nullable Object panel();

	/** The component the view shows. */
	public abstract Component component();

	/** The icon of the title, relative to the resources' icon folder; null for none. */
	protected abstract @Nullable java.nio.file.Path getIconPathRel();

	protected DefaultDockActionSource getDefActionOffers() { return new DefaultDockActionSource(); }

	@Override
	public void init(RvAppState appState) {}

	public MySurvey_Core core() { return m_core; }

	public Path getId() { return m_id; }

	public boolean isShown() { return m_bShown; }

	public MySurveyAppState getAppState() { return (m_core == null || m_core.appState() == null) ? MySurveyAppState.getCurrent() : m_core.appState(); }

	/** The title of the view: the one it was given, with what the view shows now. */
	public void updateTitleText()
	{
		String base = getTitleText();
		int i = (base == null) ? -1 : base.indexOf(" (");
		if (i >= 0) base = base.substring(0, i);
		setTitleText(base);
	}

	public void updateTitleIcon()
	{
		java.nio.file.Path rel = getIconPathRel();
		java.net.URL url = (rel == null) ? null : DF_Background.class.getResource("/PROGRAMDATA/RESOURCES/icons/" + rel.toString().replace('\\', '/'));
		ImageIcon icon = (url == null) ? null : new ImageIcon(url);
		setTitleIcon(icon);
	}

	public synchronized void doClose() { m_bShown = false; }

	public void doShow()
	{
		m_bShown = true;
		if (m_core != null) m_core.showDockable(this);
		bringToFront();
	}

	/** Brings the view in front of the others of its stack. */
	public void bringToFront()
	{
		if (getController() != null) getController().setFocusedDockable(this, true);
	}
}
