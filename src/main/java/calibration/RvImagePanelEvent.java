package calibration;

import util.orga.RvConfigurationManager;

/** A point was picked in an image panel: its data are named entries. */
public class RvImagePanelEvent extends java.util.EventObject
{
	private final RvConfigurationManager m_data;

	public RvImagePanelEvent(Object source, RvConfigurationManager data)
	{
		super(source);
		m_data = data;
	}

	public RvConfigurationManager dataManager() { return m_data; }
}
