/*
 * Maps each choosable look name to a Swing look-and-feel class and switches the running interface
 * to it. The name and class arrays share indexes; "System" is resolved to the platform's look when
 * chosen, and a null class falls back to the cross-platform look. A successful switch records the
 * name and redraws every open window, while a failure is logged and leaves the recorded name
 * unchanged.
 */
package preferences;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import java.awt.Window;
import util.logging.Rvlog;

/**
 * The looks the user may choose for the windows. Entry 8, "Default", is the cross-platform look
 * the preferences put on before applying another one.
 */
public final class LookAndFeel
{
	private LookAndFeel() {}

	public static final String[] LAF_NAMES = { "System", "Metal", "Nimbus", "Motif", "GTK", "Windows", "WindowsClassic", "Aqua", "Default" };
	/**
	 * Index for index with LAF_NAMES; null entries are resolved in setLookAndFeel_byId.
	 */
	private static final String[] LAF_CLASSES = {
			null,
			"javax.swing.plaf.metal.MetalLookAndFeel",
			"javax.swing.plaf.nimbus.NimbusLookAndFeel",
			"com.sun.java.swing.plaf.motif.MotifLookAndFeel",
			"com.sun.java.swing.plaf.gtk.GTKLookAndFeel",
			"com.sun.java.swing.plaf.windows.WindowsLookAndFeel",
			"com.sun.java.swing.plaf.windows.WindowsClassicLookAndFeel",
			"com.apple.laf.AquaLookAndFeel",
			null };
	public static final String[] LAF_LOCALIZEDNAMES = new String[LAF_NAMES.length];
	public static final String APPDISP_LAF_DEFAULT = LAF_NAMES[8];

	static {
		// Keys are built from the names, e.g. "LookAndFeel.Nimbus".
		for (int i = 0; i < LAF_NAMES.length; i++) LAF_LOCALIZEDNAMES[i] = Translation.getString("LookAndFeel." + LAF_NAMES[i]);
	}

	/**
	 * Name of the last look put on successfully; "Default" before any call.
	 */
	private static String s_current = APPDISP_LAF_DEFAULT;

	public static String getLookAndFeelName() { return s_current; }

	/** Puts on the look of this name; false if it is unknown or not available here. */
	public static boolean setLookAndFeel_byName(String name)
	{
		// Case-insensitive, so "nimbus" selects id 2.
		for (int i = 0; i < LAF_NAMES.length; i++) if (LAF_NAMES[i].equalsIgnoreCase(name)) return setLookAndFeel_byId(i);
		return false;
	}

	public static boolean setLookAndFeel_byId(int id)
	{
		if (id < 0 || id >= LAF_NAMES.length) return false;
		String cls = LAF_CLASSES[id];
		if (id == 0) cls = UIManager.getSystemLookAndFeelClassName();
		if (cls == null) cls = UIManager.getCrossPlatformLookAndFeelClassName();
		try {
			UIManager.setLookAndFeel(cls);
		} catch (Exception e) {
			Rvlog.logger.warn("look " + LAF_NAMES[id] + " not available here: " + e.getMessage());
			return false;
		}
		s_current = LAF_NAMES[id];
		// Components already built keep the old look until their trees are updated.
		for (Window w : Window.getWindows()) SwingUtilities.updateComponentTreeUI(w);
		return true;
	}
}
