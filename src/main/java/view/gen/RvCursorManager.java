package view.gen;

import app.appstate.RvAppState;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import util.cursor.RvCursor;

/**
 * The mouse cursors of the application by name: each one is made from the icon the application
 * state loaded for that name, or from the nearest standard cursor when there is no icon.
 */
public class RvCursorManager {

	public static final String defaultCursorKey = "";
	static final String PICK_CURSOR_KEY = "CROSS";
	static final String CREATE_CURSOR_KEY = "EDIT";
	static final String HAND_CURSOR_KEY = "POINT AT";

	private final Map<String, RvCursor> m_cursors = new LinkedHashMap<>();

	public RvCursorManager(RvAppState appState) {
		put(defaultCursorKey, standard(Cursor.DEFAULT_CURSOR, defaultCursorKey));
		add(appState, "NO MATCH", Cursor.DEFAULT_CURSOR);
		add(appState, "POINT AT", Cursor.HAND_CURSOR);
		add(appState, "HSCROLL", Cursor.E_RESIZE_CURSOR);
		add(appState, "HSCROLL_L", Cursor.W_RESIZE_CURSOR);
		add(appState, "HSCROLL_R", Cursor.E_RESIZE_CURSOR);
		add(appState, "CROSS", Cursor.CROSSHAIR_CURSOR);
		add(appState, "MOVING", Cursor.MOVE_CURSOR);
		add(appState, "EDIT", Cursor.CROSSHAIR_CURSOR);
		URL none = appState != null ? appState.cursorIcon("NONE") : null;
		if (none != null)
			put("NONE", new RvCursor(none, new Point(0, 0), "NONE"));
		else
			put("NONE", new RvCursor(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), new Point(0, 0), "NONE"));
	}

	private void add(RvAppState appState, String id, int standardType) {
		URL icon = appState != null ? appState.cursorIcon(id) : null;
		RvCursor c = icon != null ? new RvCursor(icon, new Point(15, 15), id) : null;
		put(id, c != null && c.cursor() != null ? c : standard(standardType, id));
	}

	private static RvCursor standard(int type, String id) {
		RvCursor c = new RvCursor(type);
		c.setId(id);
		return c;
	}

	private void put(String id, RvCursor c) {
		m_cursors.put(id, c);
	}

	/** the cursor of this name, the default one for an unknown name */
	public RvCursor getRvCursorById(String id) {
		RvCursor c = id == null ? null : m_cursors.get(id);
		return c != null ? c : m_cursors.get(defaultCursorKey);
	}

	/** the name of this cursor, the default name when it is none of ours */
	public String getRvCursorId(Cursor cursor) {
		for (RvCursor c : m_cursors.values())
			if (c.cursor() == cursor)
				return c.id();
		return defaultCursorKey;
	}
}
