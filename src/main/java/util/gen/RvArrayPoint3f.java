package util.gen;

import java.util.ArrayList;
import java.util.Collection;

import tuples.Points;

/** A list of float points (a polygon contour or hole). */
public class RvArrayPoint3f extends ArrayList<Points.Point3f>
{
	private static final long serialVersionUID = 1L;

	public RvArrayPoint3f() {}

	public RvArrayPoint3f(Collection<? extends Points.Point3f> c) { super(c); }

	/** The list itself. */
	public RvArrayPoint3f get() { return this; }
}
