/*
 * Shows the picture file attached to a photo item in a non-modal dialog and keeps it in step with
 * item and selection events. Both listener methods lead back to show(), which sets m_item, the one
 * piece of shared state, and then reloads the label.
 */
package view.gen;

import app.appstate.RvSelectionEvent;
import app.appstate.RvSelectionListener;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemListener;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import object.obj3d.points.RvPhotoItem;

import util.logging.Rvlog;

/**
 * The window that shows the picture attached to the selected photo item, and follows the
 * selection and the changes of that item.
 */
public class RvPhotoPanel extends JDialog implements RvDEItemListener, RvSelectionListener {

	private static final long serialVersionUID = 1L;

	private final JLabel m_picture = new JLabel("", SwingConstants.CENTER);
	private RvDEItem m_item;

	public RvPhotoPanel(JFrame owner) {
		super(owner, false);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(m_picture), BorderLayout.CENTER);
		setSize(640, 480);
	}

	/** Shows the picture of a photo item; anything else empties the window. */
	public void show(RvDEItem item) {
		// A null or non-photo item sets m_item to null, which leaves the window empty and makes
		// later item events be ignored.
		m_item = item instanceof RvPhotoItem ? item : null;
		Path path = m_item == null ? null : m_item.attachedFilePath();
		// The old picture is cleared first, so a missing or unreadable file leaves the label
		// blank.
		m_picture.setIcon(null);
		m_picture.setText("");
		if (path != null && Files.isRegularFile(path)) {
			try {
				BufferedImage img = ImageIO.read(path.toFile());
				// ImageIO.read gives null when no reader accepts the file. A width of -1 keeps the
				// aspect ratio while the height is capped at 2000, so a 3000×4500 image shows at
				// 2000×3000.
				if (img != null)
					m_picture.setIcon(new ImageIcon(img.getScaledInstance(-1, Math.min(img.getHeight(), 2000), Image.SCALE_SMOOTH)));
			} catch (IOException e) {
				Rvlog.logger.error("cannot read the photo " + path + ": " + e.getMessage());
			}
		}
		if (m_item != null)
			setTitle(m_item.name());
	}

	/** The deleted item leaves the window. */
	public void itemDeleted_PORKASS(RvDEItem item) {
		if (item != null && item == m_item) {
			show((RvDEItem) null);
			setVisible(false);
		}
	}

	@Override
	public void onEventItem(RvDEItemEvent e) {
		// Events are matched by reference, so only the item now shown reacts.
		if (e.item() == null || e.item() != m_item)
			return;
		if (e.type() == RvDEItemEvent.Type.ITEM_DELETED)
			itemDeleted_PORKASS(e.item());
		else if (e.type() == RvDEItemEvent.Type.ATTACHED_FILE_MODIFIED)
			show(m_item);
	}

	@Override
	public void onEventSelection(RvSelectionEvent event) {
		RvDEItem selected = event.getCurrentSelectedItem();
		if (selected instanceof RvPhotoItem) {
			show(selected);
			// A hidden window opens only when a picture was loaded, so a photo without a readable
			// file does not pop up an empty dialog.
			if (isShowing() || m_picture.getIcon() != null)
				setVisible(true);
		}
	}
}
