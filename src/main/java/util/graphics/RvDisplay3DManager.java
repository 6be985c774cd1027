package util.graphics;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Hashtable;

import app.appstate.RvAppState;
import tuples.Col3f;
import util.orga.RvConfigurationManager;

/**
 * The shared colours, composites and text attributes of the 3D scene and of the 2D overlays drawn
 * over it. The composites can be set in the configuration ("fillCompositeAlpha",
 * "fillCompositeSelectedAlpha").
 */
public class RvDisplay3DManager
{
	public static final Col3f COLOR_RED = new Col3f(1f, 0f, 0f);
	public static final Col3f COLOR_GREEN = new Col3f(0f, 0.8f, 0f);
	public static final Col3f COLOR_BLUE = new Col3f(0f, 0f, 1f);

	public static final Color COLOR_RED_2D = Color.RED;
	public static final Color COLOR_GREEN_2D = new Color(0, 204, 0);
	public static final Color COLOR_BLUE_2D = Color.BLUE;
	public static final Color COLOR_WHITE_2D = Color.WHITE;
	public static final Color COLOR_BLACK_2D = Color.BLACK;
	public static final Color COLOR_LIGHT_GRAY_2D = Color.LIGHT_GRAY;
	public static final Color COLOR_DARK_GRAY_2D = Color.DARK_GRAY;

	public static final Hashtable<TextAttribute, Object> TEXT_ATTRIBUTES_DEFAULT = new Hashtable<>();
	static
	{
		TEXT_ATTRIBUTES_DEFAULT.put(TextAttribute.FAMILY, Font.SANS_SERIF);
		TEXT_ATTRIBUTES_DEFAULT.put(TextAttribute.FOREGROUND, Color.BLACK);
		TEXT_ATTRIBUTES_DEFAULT.put(TextAttribute.SIZE, 12f);
	}

	/**
	 * The composite of the filling of overlay handles, and of selected ones.
	 */
	public static Composite fillComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
	public static Composite fillCompositeSelected = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f);

	/**
	 * Reads the overlay settings of the configuration.
	 */
	public static void initializeDefaultParameters(RvAppState appState)
	{
		final RvConfigurationManager cfg = appState == null ? null : appState.configurationManager();
		if (cfg == null)
			return;
		fillComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, clamp(cfg.getFloat("fillCompositeAlpha", 0.5f)));
		fillCompositeSelected = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, clamp(cfg.getFloat("fillCompositeSelectedAlpha", 0.8f)));
	}

	private static float clamp(float a)
	{ return Math.max(0f, Math.min(1f, a)); }

	/**
	 * The AWT colour of a 3D colour.
	 */
	public static Color getColor(Col3f col)
	{ return col == null ? null : new Color(clamp(col.x), clamp(col.y), clamp(col.z)); }
}
