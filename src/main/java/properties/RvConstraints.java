package properties;

import java.awt.LayoutManager;

import net.miginfocom.swing.MigLayout;

/**
 * Layout constraints of a property panel, turned into a layout manager by {@link #construct()}.
 */
public abstract class RvConstraints
{
	/**
	 * A new layout manager for these constraints.
	 */
	public abstract LayoutManager construct();

	/**
	 * The constraints written as text, for scripts and logs.
	 */
	public abstract String toScript();

	/**
	 * Whether nothing is constrained.
	 */
	public abstract boolean isEmpty();

	@Override
	public String toString() { return toScript(); }

	/**
	 * MigLayout constraints: layout ("gen"), columns ("horiz"), rows ("vert"), and the
	 * constraints given to each child component ("child").
	 */
	public static class Mig extends RvConstraints
	{
		private String m_sGen = "", m_sHoriz = "", m_sVert = "", m_sChild = "";

		public Mig() {}

		public Mig(String sGen, String sHoriz, String sVert)
		{ gen(sGen).horiz(sHoriz).vert(sVert); }

		public Mig(Mig other)
		{
			if (other != null)
			{ m_sGen = other.m_sGen; m_sHoriz = other.m_sHoriz; m_sVert = other.m_sVert; m_sChild = other.m_sChild; }
		}

		public Mig gen(String s) { m_sGen = s == null ? "" : s; return this; }
		public Mig horiz(String s) { m_sHoriz = s == null ? "" : s; return this; }
		public Mig vert(String s) { m_sVert = s == null ? "" : s; return this; }
		public Mig child(String s) { m_sChild = s == null ? "" : s; return this; }

		/**
		 * Adds "debug" to the layout constraints, which outlines the cells (or removes it).
		 */
		public Mig debug(boolean bDebug)
		{
			m_sGen = m_sGen.replaceAll("(,\\s*)?\\bdebug\\b", "").replaceAll("^\\s*,\\s*", "");
			if (bDebug)
				m_sGen = m_sGen.isEmpty() ? "debug" : m_sGen + ", debug";
			return this;
		}

		public String getGen() { return m_sGen; }
		public String getHoriz() { return m_sHoriz; }
		public String getVert() { return m_sVert; }
		public String getChild() { return m_sChild; }

		@Override
		public MigLayout construct()
		{ return new MigLayout(m_sGen, m_sHoriz, m_sVert); }

		@Override
		public String toScript()
		{ return String.format("\"%s\", \"%s\", \"%s\", \"%s\"", m_sGen, m_sHoriz, m_sVert, m_sChild); }

		@Override
		public boolean isEmpty()
		{ return m_sGen.isEmpty() && m_sHoriz.isEmpty() && m_sVert.isEmpty() && m_sChild.isEmpty(); }
	}
}
