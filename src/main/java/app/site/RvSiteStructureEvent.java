package app.site;

import app.RvEvent;

/** Something changed in a site structure: the node concerned and what goes with it. */
public class RvSiteStructureEvent extends RvEvent
{
	private final Object m_node;
	private final Object m_userData;

	public RvSiteStructureEvent(Object source, Object node, Object userData)
	{
		super(source);
		m_node = node;
		m_userData = userData;
	}

	public Object node() { return m_node; }

	public Object userData() { return m_userData; }
}
