package util;

import java.awt.Color;

/** The program's default colours. */
public final class Rv_DefaultColors
{
	private Rv_DefaultColors() {}

	public static final Color Orange = new Color(255, 140, 0);
	public static final Color BlueLight = new Color(173, 216, 230);
	/** Background of selected rows. */
	public static final Color selectedColor = new Color(184, 207, 229);
}
