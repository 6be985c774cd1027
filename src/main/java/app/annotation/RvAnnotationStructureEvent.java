/*
 * Event naming the annotation structure node it concerns, alongside the object it comes from.
 */
package app.annotation;

import app.RvEvent;

public class RvAnnotationStructureEvent extends RvEvent
{
	private final RvAnnotationStructureNode m_node;

	public RvAnnotationStructureEvent(RvAnnotationStructureNode node, Object source)
	{
		super(source);
		m_node = node;
	}

	public RvAnnotationStructureNode node() { return m_node; }
}
