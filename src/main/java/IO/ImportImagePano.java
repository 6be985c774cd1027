/*
 * Builds a station builder from the active project and the view matrix, lays out the fields and
 * shows itself from the constructor. OK checks the image for the UHD type, copies the fields into
 * the builder, and runs the computation and the save in the background with a progress
 * notification. The dialog closes at once and does not wait for that work.
 */
package IO;

import app.appstate.RvSelectionManager;
import app.project.RvProject;

import demolition.RvVirtualStationBuilder;

import io.LocSourceType;

import java.awt.Window;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

import notifications.IRvNotifProgress;
import notifications.RvNotificationsManager;

import object.misc.RvSnapshotItem;

import tuples.Matrices.Mat4d;

import util.RvTranslation;
import util.logging.Rvlog;

/**
 * Dialog creating a station where the view stands: a virtual station computed from the clouds,
 * a point of interest, or an ultra-HD station made from a panoramic image that the user picks.
 * The station goes under the builder's parent node.
 */
public class ImportImagePano extends JDialog {

	private static final long serialVersionUID = 1L;

	private final RvVirtualStationBuilder m_builder;
	private final JTextField m_tfName = new JTextField(30);
	private final JTextField m_tfComment = new JTextField(30);
	private final JTextField m_tfImage = new JTextField(30);

	/** A station at the place of a snapshot, named and commented after it. */
	public ImportImagePano(Window parent, Mat4d matFrustumToCommon, RvSnapshotItem snapshot) {
		// The delegated constructor has already shown the dialog, so the comment field is filled
		// in while the dialog is on screen.
		this(parent, matFrustumToCommon, LocSourceType.VIRTUAL, snapshot.getName());
		m_tfComment.setText(snapshot.comments());
	}

	public ImportImagePano(Window parent, Mat4d matFrustumToCommon, LocSourceType type, String sNamePreferred) {
		super(parent, RvTranslation.getString("ContextualMenuManager.createVirtualStationHere"));
		RvProject project = RvSelectionManager.getActiveProject();
		// The builder is made before the fields are filled, so the name field starts with the
		// builder's name rather than the preferred name as given.
		m_builder = RvVirtualStationBuilder.create(project, matFrustumToCommon, type, sNamePreferred, true);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// Three columns: a label, a field that grows, then a narrow cell. The name and comment
		// fields span the last two, and only the image row uses the third one for its button.
		getContentPane().setLayout(new MigLayout("wrap 3", "[][grow,fill][]", ""));
		getContentPane().add(new JLabel("Name"));
		m_tfName.setText(m_builder.getName());
		getContentPane().add(m_tfName, "span 2");
		getContentPane().add(new JLabel("Comment"));
		getContentPane().add(m_tfComment, "span 2");
		if (type == LocSourceType.UHD) {
			getContentPane().add(new JLabel("Panoramic image"));
			getContentPane().add(m_tfImage);
			JButton btnBrowse = new JButton("...");
			btnBrowse.addActionListener(e -> {
				JFileChooser chooser = new JFileChooser();
				if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
					m_tfImage.setText(chooser.getSelectedFile().getPath());
			});
			getContentPane().add(btnBrowse);
		}
		JButton btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(e -> dispose());
		JButton btnOk = new JButton("OK");
		btnOk.addActionListener(e -> createStation(type));
		// "skip 1" leaves the label column empty, so Cancel and OK share the last two cells,
		// aligned right.
		getContentPane().add(btnCancel, "skip 1, split 2, align right");
		getContentPane().add(btnOk);
		getRootPane().setDefaultButton(btnOk);
		pack();
		setLocationRelativeTo(parent);
		setVisible(true);
	}

	private void createStation(LocSourceType type) {
		// Blank text gives a null file, so types other than UHD save with no image.
		File fileImage = m_tfImage.getText().isBlank() ? null : new File(m_tfImage.getText().trim());
		// Returns without disposing, so the user can pick an image and press OK again.
		if (type == LocSourceType.UHD && (fileImage == null || !fileImage.isFile())) {
			JOptionPane.showMessageDialog(this, "Choose the panoramic image of the station.", getTitle(), JOptionPane.WARNING_MESSAGE);
			return;
		}
		m_builder.setName(m_tfName.getText().trim());
		m_builder.setComment(m_tfComment.getText());
		// The notification starts at 0 and is finished by the save callback, or failed by the
		// exceptionally handler.
		IRvNotifProgress notif = (IRvNotifProgress) RvNotificationsManager.createNotif("", m_builder.getName(), 0f);
		m_builder.calculate()
				.thenCompose(v -> m_builder.saveStation(null, fileImage, m_builder.getNodeParent(), bOk -> notif.finish(), notif))
				.exceptionally(t -> {
					Rvlog.logger.error(Rvlog.toString(t));
					notif.fail(t.getMessage());
					return null;
				});
		// Runs right after the calculation starts; the lambdas keep the builder and the
		// notification, so the save still goes on after the dialog is gone.
		dispose();
	}
}
