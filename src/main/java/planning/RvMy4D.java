/*
 * Holds the module's browser settings as static state. Each tab's table layout, sort flag, row
 * height, title renderers and cell renderers are read from paramManager under the tab prefix plus
 * a fixed suffix, and the defaults coded here apply when an entry is absent. The private helpers
 * structure, sortable, rowHeight, titleRenderer and rendererManager do the lookups, and the public
 * per-tab methods only pass their prefix. Images are loaded from the classpath on first request
 * and stay cached for the life of the class.
 */
package planning;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;

import util.components.treeTable.RvTreeTableHelper;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * Settings of the 4D planning module: the parameters of its browsers (paramManager, where a
 * "planning...BrowserTable..." entry overrides the default layout of a tab) and the table layouts
 * of its tabs, plus the small images the planning views draw.
 */
public class RvMy4D {
	/** Browser parameters of the module; an entry "<tab>BrowserTableStructure" (';'-separated columns) replaces a default layout. */
	public static RvConfigurationManager paramManager = new RvConfigurationManager();

	/**
	 * Appended to a date field name after '#', as in "startDateString#dd.MM.yyyy HH:mm", so the
	 * display pattern travels with the field.
	 */
	private static final String DATE = "#dd.MM.yyyy HH:mm";
	/**
	 * Row height used when a tab has no row height entry or only an unparsable one.
	 */
	private static final int ROW_HEIGHT = 20;
	/** Where the planning's images are, by key ("IMG_HAS_COACTIVITY" -> planning/ICONS/IMG_HAS_COACTIVITY.png). */
	private static final String IMAGE_FOLDER = "/planning/ICONS/";
	/**
	 * Cache of loaded images by key; a key whose image is missing or unreadable is stored with
	 * null, so it is not searched for again.
	 */
	private static final HashMap<String, BufferedImage> images = new HashMap<String, BufferedImage>();

	/**
	 * Looks up "<tab>BrowserTableStructure". A String value is split on ';', so "header: A, field:
	 * a;header: B, field: b" gives two column specs; a missing or non-String value gives the
	 * defaults.
	 */
	private static String[] structure(String tab, String... defaultColumns) {
		Object value = paramManager.getConfigurationItem(tab + "BrowserTableStructure");
		return value instanceof String ? ((String) value).split(";") : defaultColumns;
	}

	private static boolean sortable(String tab) {
		Object value = paramManager.getConfigurationItem(tab + "BrowserTableIsSortable");
		// An absent entry means sortable; otherwise only text equal to "true", ignoring case,
		// counts, so "yes" gives false.
		return value == null || Boolean.parseBoolean(value.toString());
	}

	private static int rowHeight(String tab) {
		Object value = paramManager.getConfigurationItem(tab + "BrowserTableRowHeight");
		try {
			// An absent entry gives 20; the text is trimmed, so " 25 " gives 25, and a non-number
			// such as "abc" falls back to 20.
			return value == null ? ROW_HEIGHT : Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException e) {
			return ROW_HEIGHT;
		}
	}

	private static ArrayList<RvConfigurationManager> titleRenderer(String tab) {
		// The entry is cast to String, so it must be a string or absent; null is passed on to the
		// helper as it is.
		return RvTreeTableHelper.getTableTitleRenderer((String) paramManager.getConfigurationItem(tab + "BrowserTableTitleRenderer"));
	}

	private static RvConfigurationManager rendererManager(String tab) {
		// Same rule as titleRenderer, here for the tab's cell renderers.
		return RvTreeTableHelper.getTableRendererManager((String) paramManager.getConfigurationItem(tab + "BrowserTableRenderers"));
	}

	// Tasks: businesses and activities
	public static String[] taskBrowserTableStructure() {
		// Five default task columns: name, WBS, start, end and duration, with both dates carrying
		// the DATE pattern.
		return structure("task", "header: Nom, field: name, width: 200", "header: WBS, field: wbs, width: 50",
				"header: Début, field: startDateString" + DATE + ", width: 100", "header: Fin, field: endDateString" + DATE + ", width: 100",
				"header: Durée, field: durationSmartString, width: 80");
	}
	/**
	 * The task tab's settings only pass the "task" prefix to the shared lookups.
	 */
	public static boolean taskBrowserTableIsSortable() {return sortable("task");}
	public static int taskBrowserTableRowHeight() {return rowHeight("task");}
	/**
	 * The type field name is fixed to "type", and no parameter changes it.
	 */
	public static String taskBrowserTableTypeFieldName() {return "type";}
	public static ArrayList<RvConfigurationManager> taskBrowserTableTitleRenderer() {return titleRenderer("task");}

	// Volumes
	public static String[] volumeBrowserTableStructure() {
		return structure("volume", "header: Nom, field: name, width: 200", "header: Activités, field: nbActivities, width: 60");
	}
	public static boolean volumeBrowserTableIsSortable() {return sortable("volume");}
	public static int volumeBrowserTableRowHeight() {return rowHeight("volume");}
	public static String volumeBrowserTableTypeFieldName() {return "type";}
	public static ArrayList<RvConfigurationManager> volumeBrowserTableTitleRenderer() {return titleRenderer("volume");}

	// Co-activities
	public static String[] coactivityBrowserTableStructure() {
		// Default co-activity columns: each of the two activities with its volume, then the
		// activity start, end and duration.
		return structure("coactivity", "header: Nom, field: name, width: 80", "header: Activité 1, field: nameActivity1, width: 150",
				"header: Volume 1, field: nameVolume1, width: 100", "header: Activité 2, field: nameActivity2, width: 150",
				"header: Volume 2, field: nameVolume2, width: 100", "header: Début, field: activityStartDateString" + DATE + ", width: 100",
				"header: Fin, field: activityEndDateString" + DATE + ", width: 100", "header: Durée, field: durationSmartString, width: 80");
	}
	public static boolean coactivityBrowserTableIsSortable() {return sortable("coactivity");}
	public static int coactivityBrowserTableRowHeight() {return rowHeight("coactivity");}
	public static String coactivityBrowserTableTypeFieldName() {return "type";}
	public static ArrayList<RvConfigurationManager> coactivityBrowserTableTitleRenderer() {return titleRenderer("coactivity");}
	public static RvConfigurationManager coactivityBrowserTableRendererManager() {return rendererManager("coactivity");}

	// Move conflicts
	public static String[] moveConflictBrowserTableStructure() {
		// Default move-conflict columns: each of the two scenarios with its element, then start,
		// end and duration.
		return structure("moveConflict", "header: Nom, field: name, width: 80", "header: Scénario 1, field: scenario1, width: 120",
				"header: Elément 1, field: scenarioElement1, width: 120", "header: Scénario 2, field: scenario2, width: 120",
				"header: Elément 2, field: scenarioElement2, width: 120", "header: Début, field: startDateString" + DATE + ", width: 100",
				"header: Fin, field: endDateString" + DATE + ", width: 100", "header: Durée, field: durationSmartString, width: 80");
	}
	public static boolean moveConflictBrowserTableIsSortable() {return sortable("moveConflict");}
	public static int moveConflictBrowserTableRowHeight() {return rowHeight("moveConflict");}
	public static String moveConflictBrowserTableTypeFieldName() {return "type";}
	public static ArrayList<RvConfigurationManager> moveConflictBrowserTableTitleRenderer() {return titleRenderer("moveConflict");}

	// Inconsistencies
	public static String[] inconsistencyBrowserTableStructure() {
		// Default inconsistency columns: name, type, origin object type and name, then the
		// message, which is the widest column at 400.
		return structure("inconsistency", "header: Nom, field: name, width: 60", "header: Type, field: type, width: 150",
				"header: Objet, field: originSourceType, width: 80", "header: Nom objet, field: originSourceName, width: 150",
				"header: Message, field: message, width: 400");
	}
	public static boolean inconsistencyBrowserTableIsSortable() {return sortable("inconsistency");}
	public static int inconsistencyBrowserTableRowHeight() {return rowHeight("inconsistency");}
	public static String inconsistencyBrowserTableTypeFieldName() {return "type";}

	// Scenarios
	public static String[] scenarioBrowserTableStructure() {
		return structure("scenario", "header: Nom, field: name, width: 200", "header: Début, field: startDateString" + DATE + ", width: 100",
				"header: Fin, field: endDateString" + DATE + ", width: 100", "header: Durée, field: durationSmartString, width: 80");
	}
	public static boolean scenarioBrowserTableIsSortable() {return sortable("scenario");}
	public static int scenarioBrowserTableRowHeight() {return rowHeight("scenario");}
	public static String scenarioBrowserTableTypeFieldName() {return "type";}
	public static ArrayList<RvConfigurationManager> scenarioBrowserTableTitleRenderer() {return titleRenderer("scenario");}
	public static RvConfigurationManager scenarioObjectBrowserTableRendererManager() {return rendererManager("scenario");}

	// Kinematics
	public static String[] kinematicBrowserTableStructure() {
		return structure("kinematic", "header: Nom, field: name, width: 200", "header: Durée, field: durationSmartString, width: 80",
				"header: Commentaire, field: comment, width: 200");
	}
	public static boolean kinematicBrowserTableIsSortable() {return sortable("kinematic");}
	public static int kinematicBrowserTableRowHeight() {return rowHeight("kinematic");}
	public static String kinematicBrowserTableTypeFieldName() {return "type";}
	public static ArrayList<RvConfigurationManager> kinematicBrowserTableTitleRenderer() {return titleRenderer("kinematic");}

	// Animated objects
	public static String[] animatedObjectBrowserTableStructure() {
		// Only a name column by default; more columns can be set through the parameter.
		return structure("animatedObject", "header: Nom, field: name, width: 200");
	}
	public static boolean animatedObjectBrowserTableIsSortable() {return sortable("animatedObject");}
	public static int animatedObjectBrowserTableRowHeight() {return rowHeight("animatedObject");}
	public static String animatedObjectBrowserTableTypeFieldName() {return "type";}
	public static ArrayList<RvConfigurationManager> animatedObjectBrowserTableTitleRenderer() {return titleRenderer("animatedObject");}
	public static RvConfigurationManager animatedObjectBrowserTableRendererManager() {return rendererManager("animatedObject");}

	// Remote-controlled objects
	public static String[] remoteControlObjectBrowserTableStructure() {
		return structure("remoteControlObject", "header: Nom, field: name, width: 200");
	}
	public static boolean remoteControlObjectBrowserTableIsSortable() {return sortable("remoteControlObject");}
	public static int remoteControlObjectBrowserTableRowHeight() {return rowHeight("remoteControlObject");}
	public static String remoteControlObjectBrowserTableTypeFieldName() {return "type";}
	public static RvConfigurationManager remoteControlObjectBrowserTableRendererManager() {return rendererManager("remoteControlObject");}

	/**
	 * The image of this key (planning/ICONS/key.png among the resources), loaded once; null when
	 * there is none, and the views then draw no image.
	 */
	public static BufferedImage getBufferedImage(String key) {
		// A null or empty key returns null at once and is not cached.
		if (key == null || key.isEmpty()) {
			return null;
		}
		// The lock covers the check, the load and the store, so threads asking for the same key
		// load it only once.
		synchronized (images) {
			if (!images.containsKey(key)) {
				BufferedImage image = null;
				// The leading slash makes the path absolute on the classpath, and
				// try-with-resources closes the stream even when reading fails.
				try (InputStream in = RvMy4D.class.getResourceAsStream(IMAGE_FOLDER + key + ".png")) {
					if (in != null) {
						image = ImageIO.read(in);
					}
				} catch (Exception e) {
					Rvlog.logger.debug(Rvlog.toString(e));
				}
				images.put(key, image);
			}
			return images.get(key);
		}
	}
}
