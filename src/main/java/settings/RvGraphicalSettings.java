package settings;

import app.appstate.RvAppState;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jogamp.java3d.Transform3D;

import preferences.QualityDB;

import tuples.Matrices;

import util.config.RvConfiguration;
import util.gen.RvUtilParsing;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.gen.RvPanel;

/**
 * Display settings: mipmapping, image levels (brightness, contrast, saturation), depth-buffer
 * quality, picking precision, what the views show and how panels redraw. The values are static,
 * so every instance reads and writes the same ones. An instance links them to the graphical.conf
 * files, read like algo.conf: the application's, then the main project's, then the user's, which
 * is the one saved.
 */
public class RvGraphicalSettings
{
	public static final String GRAPHICAL_CONFIG_FILENAME = "graphical.conf";

	/** How a panel is redrawn. */
	public enum RedrawMethod implements Consumer<RvPanel>
	{
		/** re-applies the camera, so the 3D view renders again */
		LOOKAT { @Override public void accept(RvPanel panel) { reapplyLookAt(panel); } },
		/** repaints the Swing layers (overlays, toolbars) */
		REPAINT { @Override public void accept(RvPanel panel) { panel.repaint(); } },
		/** both of the above */
		BOTH { @Override public void accept(RvPanel panel) { reapplyLookAt(panel); panel.repaint(); } };

		private static void reapplyLookAt(RvPanel panel)
		{
			if (panel == null || panel.canvas() == null)
				return;
			Transform3D lookAt = panel.canvas().getLookAt();
			if (lookAt == null)
				return;
			Matrices.Mat4d mtx = new Matrices.Mat4d();
			lookAt.get(mtx);
			panel.canvas().setLookAt(mtx, null, false);
		}
	}

	// ---- panoramic views
	public static boolean SETTING_MIPMAPPING = true;
	public static boolean SETTING_MIPMAPPING_UHD = true;
	public static boolean SETTING_LOAD_FULLRESO = true;
	public static boolean SETTING_OPTIMIZE_RENDERING = true;
	public static boolean SETTING_CLONE_TEXTURES_TO_AVOID_EYEBUG = false;
	public static boolean SETTING_PRECISE_PICKING = false;
	/** depth buffer quality; set from the performance settings */
	private static QualityDB s_qualityDB = QualityDB.MEDIUM;

	// ---- image levels: brightness is added (0 is neutral), contrast and saturation multiply (1 is neutral)
	public static final float DEFAULT_BRIGHTNESS = 0f;
	public static final float DEFAULT_CONTRAST = 1f;
	public static final float DEFAULT_SATURATION = 1f;
	public static float SETTING_BRIGHTNESS = DEFAULT_BRIGHTNESS;
	public static float SETTING_CONTRAST = DEFAULT_CONTRAST;
	public static float SETTING_SATURATION = DEFAULT_SATURATION;
	public static float SETTING_BWBRIGHTNESS = DEFAULT_BRIGHTNESS;
	public static float SETTING_BWCONTRAST = DEFAULT_CONTRAST;
	/** intensity window of black and white images, 0..255 */
	public static int SETTING_BWINTENSITY_MIN = 0;
	public static int SETTING_BWINTENSITY_MAX = 255;
	/** step of one keyboard change of brightness or contrast */
	public static final float LEVEL_STEP = 0.05f;

	// ---- what is shown
	public static boolean SHOW_ITEMS = true;
	public static boolean SETTING_SHOW_3D_FOV_ON_PLAN = true;
	public static boolean SETTING_MESH_PRECISE_DISTANCE = false;
	public static boolean AUTOCOMPUTE_PRECISE_BEST_LOCATOR = false;
	public static boolean SETTING_WITH_MODEL_BROWSER = true;
	public static boolean SETTING_WITH_ANNOTATION_BROWSER = true;
	public static boolean SETTING_WITH_KEYPLAN = true;
	public static boolean SETTING_NAVIGATION_PANEL_PANO = false;
	public static boolean SETTING_NAVIGATION_PANEL_3D = false;
	public static boolean SETTING_MODE_SANS_ECHEC_SINGLE_VIEW = false;
	public static boolean SETTING_MODE_SANS_ECHEC_ICON_POV = false;
	public static boolean SETTING_MODE_SANS_ECHEC_ICON_TEXTURE = false;
	public static double TOUCH_PANEL_ROW_INCREASE = 1.0;
	public static RedrawMethod SETTING_REDRAW_METHOD = RedrawMethod.BOTH;

	// ---- start and performance
	public static boolean ALLOW_QUICK_MODE = true;
	public static boolean START_IN_QUICK_MODE = false;
	public static boolean START_IN_QUICK_MODE_IF_NETWORK = false;
	public static boolean INIT_SIOC_ONSTART = false;
	/** a machine with at least 8 GB of heap shows stations and items farther away */
	public static boolean IS_HIGHPERF = Runtime.getRuntime().maxMemory() >= (8L << 30);
	public static double MAX_DISTANCE_STATIONS = 200.0;
	public static double MAX_DISTANCE_STATIONS_HIGHPERF = 1000.0;
	public static double MAX_DISTANCE_OBJECTS = 100.0;
	public static double MAX_DISTANCE_OBJECTS_HIGHPERF = 500.0;
	/** set by the project access configuration when the UHD parts of a project are encrypted */
	public static boolean UHDPartsAreObfuscated = false;

	private final RvConfigurationManager m_cmGraphical = new RvConfigurationManager();

	public RvGraphicalSettings(RvAppState appState)
	{
	}

	public static QualityDB getQualityDB() { return s_qualityDB; }

	public static void setQualityDB(QualityDB quality)
	{
		if (quality != null)
			s_qualityDB = quality;
	}

	/** @return false when no depth buffer is to be loaded (quality NONE, as in quick mode). */
	public static boolean isLoadDB() { return getQualityDB() != QualityDB.NONE; }

	/** @return true when picking uses the best depth buffer available rather than the picking one. */
	public static boolean isPrecisePicking() { return SETTING_PRECISE_PICKING; }

	public static double getMaxDistanceStations() { return IS_HIGHPERF ? MAX_DISTANCE_STATIONS_HIGHPERF : MAX_DISTANCE_STATIONS; }

	public static double getMaxDistanceObjects() { return IS_HIGHPERF ? MAX_DISTANCE_OBJECTS_HIGHPERF : MAX_DISTANCE_OBJECTS; }

	/**
	 * A keyboard change of the image levels: reset, or one step up or down of the brightness, or of
	 * the contrast with alt. It applies to the colour or black and white levels of every view.
	 */
	public static class SettingsUpdate
	{
		private final boolean m_bReinit;
		private final boolean m_bPlus;
		private final boolean m_bAlt;

		public SettingsUpdate(boolean isReinit, boolean isPlus, boolean isAlt)
		{
			m_bReinit = isReinit;
			m_bPlus = isPlus;
			m_bAlt = isAlt;
		}

		public void apply()
		{
			if (m_bReinit)
			{
				SETTING_BRIGHTNESS = SETTING_BWBRIGHTNESS = DEFAULT_BRIGHTNESS;
				SETTING_CONTRAST = SETTING_BWCONTRAST = DEFAULT_CONTRAST;
			}
			else
			{
				float delta = m_bPlus ? LEVEL_STEP : -LEVEL_STEP;
				if (m_bAlt)
				{
					SETTING_CONTRAST = Math.max(0f, SETTING_CONTRAST + delta);
					SETTING_BWCONTRAST = Math.max(0f, SETTING_BWCONTRAST + delta);
				}
				else
				{
					SETTING_BRIGHTNESS += delta;
					SETTING_BWBRIGHTNESS += delta;
				}
			}
			RvAppState appState = RvAppState.getCurrent();
			if (appState != null)
				appState.processChangeInApplication(RvAppState.OperationType.UPDATE_GRAPHICAl_SETTINGS, this);
		}
	}

	// ======================================================================================
	//                                      file
	// ======================================================================================

	/** The settings kept in the file, by key. */
	private static Map<String, Setting> settings()
	{
		Map<String, Setting> m = new LinkedHashMap<>();
		m.put("SETTING_MIPMAPPING", bool(() -> SETTING_MIPMAPPING, v -> SETTING_MIPMAPPING = v));
		m.put("SETTING_MIPMAPPING_UHD", bool(() -> SETTING_MIPMAPPING_UHD, v -> SETTING_MIPMAPPING_UHD = v));
		m.put("SETTING_LOAD_FULLRESO", bool(() -> SETTING_LOAD_FULLRESO, v -> SETTING_LOAD_FULLRESO = v));
		m.put("SETTING_OPTIMIZE_RENDERING", bool(() -> SETTING_OPTIMIZE_RENDERING, v -> SETTING_OPTIMIZE_RENDERING = v));
		m.put("SETTING_CLONE_TEXTURES_TO_AVOID_EYEBUG", bool(() -> SETTING_CLONE_TEXTURES_TO_AVOID_EYEBUG, v -> SETTING_CLONE_TEXTURES_TO_AVOID_EYEBUG = v));
		m.put("SETTING_PRECISE_PICKING", bool(() -> SETTING_PRECISE_PICKING, v -> SETTING_PRECISE_PICKING = v));
		m.put("SETTING_BRIGHTNESS", num(() -> SETTING_BRIGHTNESS, v -> SETTING_BRIGHTNESS = v.floatValue()));
		m.put("SETTING_CONTRAST", num(() -> SETTING_CONTRAST, v -> SETTING_CONTRAST = v.floatValue()));
		m.put("SETTING_SATURATION", num(() -> SETTING_SATURATION, v -> SETTING_SATURATION = v.floatValue()));
		m.put("SETTING_BWBRIGHTNESS", num(() -> SETTING_BWBRIGHTNESS, v -> SETTING_BWBRIGHTNESS = v.floatValue()));
		m.put("SETTING_BWCONTRAST", num(() -> SETTING_BWCONTRAST, v -> SETTING_BWCONTRAST = v.floatValue()));
		m.put("SETTING_BWINTENSITY_MIN", num(() -> SETTING_BWINTENSITY_MIN, v -> SETTING_BWINTENSITY_MIN = v.intValue()));
		m.put("SETTING_BWINTENSITY_MAX", num(() -> SETTING_BWINTENSITY_MAX, v -> SETTING_BWINTENSITY_MAX = v.intValue()));
		m.put("SHOW_ITEMS", bool(() -> SHOW_ITEMS, v -> SHOW_ITEMS = v));
		m.put("AUTOCOMPUTE_PRECISE_BEST_LOCATOR", bool(() -> AUTOCOMPUTE_PRECISE_BEST_LOCATOR, v -> AUTOCOMPUTE_PRECISE_BEST_LOCATOR = v));
		m.put("SETTING_WITH_MODEL_BROWSER", bool(() -> SETTING_WITH_MODEL_BROWSER, v -> SETTING_WITH_MODEL_BROWSER = v));
		m.put("SETTING_WITH_ANNOTATION_BROWSER", bool(() -> SETTING_WITH_ANNOTATION_BROWSER, v -> SETTING_WITH_ANNOTATION_BROWSER = v));
		m.put("SETTING_WITH_KEYPLAN", bool(() -> SETTING_WITH_KEYPLAN, v -> SETTING_WITH_KEYPLAN = v));
		m.put("SETTING_NAVIGATION_PANEL_PANO", bool(() -> SETTING_NAVIGATION_PANEL_PANO, v -> SETTING_NAVIGATION_PANEL_PANO = v));
		m.put("SETTING_NAVIGATION_PANEL_3D", bool(() -> SETTING_NAVIGATION_PANEL_3D, v -> SETTING_NAVIGATION_PANEL_3D = v));
		m.put("SETTING_MODE_SANS_ECHEC_SINGLE_VIEW", bool(() -> SETTING_MODE_SANS_ECHEC_SINGLE_VIEW, v -> SETTING_MODE_SANS_ECHEC_SINGLE_VIEW = v));
		m.put("SETTING_MODE_SANS_ECHEC_ICON_POV", bool(() -> SETTING_MODE_SANS_ECHEC_ICON_POV, v -> SETTING_MODE_SANS_ECHEC_ICON_POV = v));
		m.put("SETTING_MODE_SANS_ECHEC_ICON_TEXTURE", bool(() -> SETTING_MODE_SANS_ECHEC_ICON_TEXTURE, v -> SETTING_MODE_SANS_ECHEC_ICON_TEXTURE = v));
		m.put("TOUCH_PANEL_ROW_INCREASE", num(() -> TOUCH_PANEL_ROW_INCREASE, v -> TOUCH_PANEL_ROW_INCREASE = v.doubleValue()));
		m.put("SETTING_REDRAW_METHOD", new Setting(() -> SETTING_REDRAW_METHOD.name(), s -> SETTING_REDRAW_METHOD = RedrawMethod.valueOf(s.trim().toUpperCase())));
		m.put("ALLOW_QUICK_MODE", bool(() -> ALLOW_QUICK_MODE, v -> ALLOW_QUICK_MODE = v));
		m.put("START_IN_QUICK_MODE", bool(() -> START_IN_QUICK_MODE, v -> START_IN_QUICK_MODE = v));
		m.put("START_IN_QUICK_MODE_IF_NETWORK", bool(() -> START_IN_QUICK_MODE_IF_NETWORK, v -> START_IN_QUICK_MODE_IF_NETWORK = v));
		m.put("INIT_SIOC_ONSTART", bool(() -> INIT_SIOC_ONSTART, v -> INIT_SIOC_ONSTART = v));
		m.put("IS_HIGHPERF", bool(() -> IS_HIGHPERF, v -> IS_HIGHPERF = v));
		m.put("MAX_DISTANCE_STATIONS", num(() -> MAX_DISTANCE_STATIONS, v -> MAX_DISTANCE_STATIONS = v.doubleValue()));
		m.put("MAX_DISTANCE_STATIONS_HIGHPERF", num(() -> MAX_DISTANCE_STATIONS_HIGHPERF, v -> MAX_DISTANCE_STATIONS_HIGHPERF = v.doubleValue()));
		m.put("MAX_DISTANCE_OBJECTS", num(() -> MAX_DISTANCE_OBJECTS, v -> MAX_DISTANCE_OBJECTS = v.doubleValue()));
		m.put("MAX_DISTANCE_OBJECTS_HIGHPERF", num(() -> MAX_DISTANCE_OBJECTS_HIGHPERF, v -> MAX_DISTANCE_OBJECTS_HIGHPERF = v.doubleValue()));
		return m;
	}

	/** Reads the graphical.conf files: application, main project, then user, the last read winning. */
	public void load_ConfigurationGraphical(RvAppState appState)
	{
		RvConfiguration conf = RvConfiguration.getcurrent();
		readIfExists(conf.get_APPLICATION_DATAPATH().resolve(GRAPHICAL_CONFIG_FILENAME));
		IRvProject main = RvProjectManager.getCurrent() != null ? RvProjectManager.getCurrent().getMainProject() : null;
		if (main != null)
			readIfExists(main.getPath().resolve(Paths.get(main.getDataFolderName(), GRAPHICAL_CONFIG_FILENAME)));
		readIfExists(conf.get_OS_USER_APPLICATION_DATAPATH().resolve(GRAPHICAL_CONFIG_FILENAME));
		apply(m_cmGraphical);
	}

	private void readIfExists(Path path)
	{
		File f = path.toFile();
		if (f.exists())
		{
			Rvlog.logger.info("Loading graphical configuration file : " + path);
			RvUtilParsing.readConfigFile(f, m_cmGraphical);
		}
		else
			Rvlog.logger.info("Graphical configuration file not found : " + path);
	}

	/** Copies every known key present in the manager into the settings; a bad value is logged and skipped. */
	static void apply(RvConfigurationManager cm)
	{
		for (Map.Entry<String, Setting> e : settings().entrySet())
		{
			if (!cm.containsConfigurationItem(e.getKey()))
				continue;
			String value = String.valueOf(cm.getConfigurationItem(e.getKey())).trim();
			try
			{
				e.getValue().setter.accept(value);
			}
			catch (RuntimeException ex)
			{
				Rvlog.logger.error("Bad graphical setting " + e.getKey() + ":: " + value);
			}
		}
	}

	/** Writes every setting to the user's graphical.conf, as "KEY:: value" lines. */
	public void save_userProjectConfigurationGraphical(RvAppState appState)
	{
		save(RvConfiguration.getcurrent().get_OS_USER_APPLICATION_DATAPATH().resolve(GRAPHICAL_CONFIG_FILENAME));
	}

	static void save(Path path)
	{
		try (PrintWriter out = new PrintWriter(path.toFile(), "UTF-8"))
		{
			for (Map.Entry<String, Setting> e : settings().entrySet())
				out.println(e.getKey() + ":: " + e.getValue().getter.get());
		}
		catch (IOException e)
		{
			Rvlog.logger.error("Could not save graphical configuration file " + path + " : " + e);
		}
	}

	private static final class Setting
	{
		final Supplier<Object> getter;
		final Consumer<String> setter;

		Setting(Supplier<Object> getter, Consumer<String> setter)
		{
			this.getter = getter;
			this.setter = setter;
		}
	}

	private static Setting bool(Supplier<Boolean> getter, Consumer<Boolean> setter)
	{
		return new Setting(getter::get, s -> setter.accept(s.equals("1") || s.equalsIgnoreCase("true")));
	}

	private static Setting num(Supplier<Number> getter, Consumer<Double> setter)
	{
		return new Setting(getter::get, s -> setter.accept(Double.valueOf(s)));
	}
}
