package app.site;

import app.RvEvent;
import app.de.RvDENode;

/** Something changed in a site structure: the node concerned and what goes with it. */
public class RvSiteStructureEvent extends RvEvent
{
	private final RvDENode m_node;
	private final Object m_userData;

	public RvSiteStructureEvent(Object source, RvDENode node, Object userData)
	{
		super(source);
		m_node = node;
		m_userData = userData;
	}

	public RvDENode node() { return m_node; }

	public Object userData() { return m_userData; }
}
