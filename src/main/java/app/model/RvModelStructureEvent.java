/*
 * Carries the model-structure node an event concerns, alongside the source handed to the base
 * event.
 */
package app.model;

import app.RvEvent;

public class RvModelStructureEvent extends RvEvent
{
	private final Object m_node;

	public RvModelStructureEvent(Object node, Object source)
	{
		super(source);
		m_node = node;
	}

	public Object node() { return m_node; }
}
