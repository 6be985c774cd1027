package app;

import pov.RvLocator;

/** A point-of-view panel went from one station to another. */
public class RvPovChangedEvent extends RvEvent
{
	public final RvLocator locOld;
	public final RvLocator locNew;

	public RvPovChangedEvent(RvLocator locOld, RvLocator locNew, Object panel)
	{
		super(panel);
		this.locOld = locOld;
		this.locNew = locNew;
	}
}
