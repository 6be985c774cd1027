/*
 * Pairs an AWT Cursor with a string id, built either from a standard cursor type or from an image.
 * An image given by URL is loaded through the default Toolkit and turned into a custom cursor. If
 * no image is available, no cursor is created and cursor() returns null.
 */
package util.cursor;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.net.URL;

import util.logging.Rvlog;

public class RvCursor {

    private String m_id = "";
    private Cursor m_cursor = null;

    /**
     * A shared default-arrow cursor whose id is the empty string.
     */
    public static RvCursor NULL_CURSOR = new RvCursor(Cursor.DEFAULT_CURSOR);

    public void setId(String id) {
        m_id = id;
    }

    public String id() {
        return m_id;
    }

    public Cursor cursor() {
        return m_cursor;
    }

    public RvCursor(int cursorType) {
        // The id stays empty for cursors built from a type.
        m_cursor = new Cursor(cursorType);
    }

    public RvCursor(URL imageName, Point hotSpot, String id) {
        this(getImage(imageName), hotSpot, id);
    }

    private static Image getImage(URL imageName) {

        try {
            Image img = Toolkit.getDefaultToolkit().getImage(imageName);
            return img;
        } catch (Exception e) {
            Rvlog.logger.error("error in RvCursor.getImage(" + imageName + ")");
            Rvlog.logger.error(Rvlog.toString(e));
            return null;
        }

    }

    public RvCursor(Image img, Point hotSpot, String id) {

        if (img != null) {
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            // The hotspot is the click point within the image, and every custom cursor gets the
            // same internal name whatever its id.
            m_cursor = toolkit.createCustomCursor(img, hotSpot, "Pencil");
            m_id = id;
        } else {
            // Here m_cursor stays null and the id stays empty, so callers should check cursor()
            // before using it.
            Rvlog.logger.error("RvCursor (" + id + ") " + " has a null image");
        }

    }


}
