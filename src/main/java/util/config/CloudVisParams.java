package util.config;

import java.awt.Color;

/**
 * The user's point-cloud display settings: point budget (millions), point size enhancement
 * (percent), degraded display while moving, 3D background colour.
 */
public class CloudVisParams
{
	private int m_budget = 5;
	private int m_sizeEnhance = 100;
	private boolean m_doDegrade = true;
	private Color m_colorBG = Color.BLACK;

	public int getBudget() { return m_budget; }
	public void setBudget(int v) { m_budget = v; }
	public int getSizeEnhance() { return m_sizeEnhance; }
	public void setSizeEnhance(int v) { m_sizeEnhance = v; }
	public boolean isDoDegrade() { return m_doDegrade; }
	public void setDoDegrade(boolean v) { m_doDegrade = v; }
	public Color getColorBG() { return m_colorBG; }
	public void setColorBG(Color c) { m_colorBG = c; }
}
