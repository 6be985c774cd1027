/*
 * Lists each annotation tool with the setting choosers that apply to it. SaveData holds the chosen
 * values.
 */
package welrovik;

import java.awt.Color;

/** The annotation tools of the screenshot window, and the settings each one offers. */
public enum ToolProperties
{
	/**
	 * Flags in order: thickness, text size, colour, background colour, several forms.
	 */
	NOTHING(false, false, false, false, false),
	ARROWS(true, false, true, false, false),
	RECTANGLES(true, false, true, false, false),
	CIRCLES(true, false, true, false, false),
	/**
	 * Texts take a size, a colour and a background but no thickness; no tool here sets several
	 * forms.
	 */
	TEXTS(false, true, true, true, false);

	/** The settings last chosen, kept from one screenshot to the next. */
	public static class SaveData
	{
		public int thickness = 3;
		public int textSize = 20;
		public Color foreground = Color.RED;
		/**
		 * White at alpha 128 of 255, so the image shows through the text boxes.
		 */
		public Color background = new Color(255, 255, 255, 128);
	}

	private final boolean m_thickness;
	private final boolean m_textSize;
	private final boolean m_color;
	private final boolean m_background;
	private final boolean m_severalForms;

	ToolProperties(boolean thickness, boolean textSize, boolean color, boolean background, boolean severalForms)
	{
		m_thickness = thickness;
		m_textSize = textSize;
		m_color = color;
		m_background = background;
		m_severalForms = severalForms;
	}

	public boolean hasThicknessChooser() { return m_thickness; }
	public boolean hasTextSizeChooser() { return m_textSize; }
	public boolean hasColorChooser() { return m_color; }
	public boolean hasBackgroundColorChooser() { return m_background; }
	public boolean hasSeveralForms() { return m_severalForms; }
}
