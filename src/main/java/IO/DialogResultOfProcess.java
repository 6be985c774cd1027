/*
 * Shows a modal window with an HTML header, a read-only scrollable detail text and a row of
 * buttons. The constructor builds the layout, fills the text, adds the buttons, then scrolls to
 * the top and centers on the parent. The buttons copy the details to the clipboard, open the most
 * recent error log or its folder, or hide the window. Escape also hides the window rather than
 * disposing it.
 */
package IO;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import license.LicenceTypeSelectionDialog;

import net.miginfocom.swing.MigLayout;

import util.HyperPath;
import util.RvTranslation;
import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 * Dialogue d'affichage final du resultat d'un processus, avec acces aux
 * logs d'erreurs
 */
public class DialogResultOfProcess extends JDialog {

	private static final String DEF_TITLE = "Informations";
	private static final long serialVersionUID = 1L;

	private JScrollPane scrollPane;
	private JTextArea textArea;

	/**
	 *
	 * @param parent
	 * @param title titre de la fenetre (peut etre null pour le titre par defaut)
	 * @param headerText
	 * @param details
 */
	public DialogResultOfProcess(Window parent, String title, String headerText, String details) {
		// Application-modal blocks input to the application's other windows while this dialog is
		// shown. The exclusion type set next keeps this dialog from being blocked by other
		// application-modal dialogs.
		super(parent, ModalityType.APPLICATION_MODAL);
		
		setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		
		// A null or empty title falls back to DEF_TITLE.
		if (RvUtil.isNullOrEmpty(title))
			title = DEF_TITLE;
		
		setTitle(title);
		
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // The escape listener field is initialized before this constructor body runs, so it is
        // non-null here. WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child component has
        // focus.
        rootPane.registerKeyboardAction(escapeKeyActionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW); 
		
		this.setIconImage(Toolkit.getDefaultToolkit().getImage(
				LicenceTypeSelectionDialog.class.getResource("/PROGRAMDATA/RESOURCES/icons/logo16x16.png")));
		// The layout has three rows: the header, a growing text area, then the buttons.
		getContentPane().setLayout(
				new MigLayout("wrap 1", "[384px, grow, fill]", "[56.00px][28px,grow][]"));

		JPanel panel = new JPanel();
		getContentPane().add(panel, "cell 0 0,grow");
		panel.setLayout(new MigLayout("", "[63px,grow]", "[34.00,grow]"));

		JLabel enteteLabel = new JLabel("New label");
		enteteLabel.setFont(new Font("Tahoma", Font.BOLD, 12));
		// The html prefix makes the label render headerText as HTML, so the header may carry
		// markup.
		enteteLabel.setText("<html><body>" + headerText);

		panel.add(enteteLabel, "cell 0 0,growx,aligny top");

		scrollPane = new JScrollPane();
		getContentPane().add(scrollPane, "cell 0 1,grow");

		textArea = new JTextArea();
		textArea.setLineWrap(true);
		textArea.setEditable(false);
		textArea.setText(details);
		scrollPane.setViewportView(textArea);

		// The copy action uses the details string passed here, not the text area's contents.
		createPanelButtons(details);

		// Moving the caret to 0 makes the scroll pane show the first line of a long detail text.
		scrollToTop();

		this.setMinimumSize(new Dimension(800, 600));
		this.setPreferredSize(new Dimension(100, 800));

		// centree sur le parent
		this.setLocationRelativeTo(parent);
	}

	private void createPanelButtons(String details) {

		JPanel pnlButtons = new JPanel();
		getContentPane().add(pnlButtons, "cell 0 2, growx");
		// Six columns leave slots 0, 2, 3 and 5 for the buttons, with the first column
		// left-aligned and the last right-aligned.
		pnlButtons.setLayout(new MigLayout("fillx", "[left][][][][][right]",
				"[]"));

		// -------- button copy ---------
		JButton copyButton = new JButton(RvTranslation.getString("DialogResultOfProcess.ttc.copyToClipboard"));
		pnlButtons.add(copyButton, "cell 0 0");
		copyButton.setToolTipText("Copier dans le presse-papier");
		copyButton.addActionListener(e -> {
			try {
				// Création d'un objet StringSelection à partir du
				// text
				final StringSelection stringSelection = new StringSelection(
						details);
				// Création d'un objet Clipboard
				Clipboard clpbrd = Toolkit.getDefaultToolkit()
						.getSystemClipboard();
				// Placement du texte précédent dans le presse-papier
				clpbrd.setContents(stringSelection, null);
			} catch (Exception ex) {
				Rvlog.logger.error("Did not achieve to copy the text to the clipboard.");
			}
		});
		
		// ---------- error log -------
		JButton btnLog = new JButton(RvTranslation.getString("DialogResultOfProcess.ttc.openLogErr"));
		pnlButtons.add(btnLog, "cell 2 0,growx");

		// log & LogFolder BUTTONS	
		JButton btnLogFolder = new JButton(RvTranslation.getString("DialogResultOfProcess.ttc.openLogFolder"));
		pnlButtons.add(btnLogFolder, "cell 3 0,growx");

		// Only the newest error log is fetched; when there is none, both log buttons stay disabled
		// and get no listener.
		final File []vLogs = Rvlog.getLatestLogs(Rvlog.LOGERREXTENSION, 1);
		if (vLogs.length == 0)
		{
			btnLog.setEnabled(false);
			btnLogFolder.setEnabled(false);
		}
		else
		{
			// vLogs is captured by the listeners, so they open the log found when the dialog was
			// built, not one created later.
			btnLog.addActionListener(arg0 -> {
				File f = vLogs[0];
				HyperPath.open(f);
			});
			
			btnLogFolder.addActionListener(arg0 -> {
				File f = vLogs[0].getParentFile();
				HyperPath.open(f);
			});
		}
		
		// -------- OK button ---------------
		JButton btnOK = new JButton(RvTranslation.getString("RFFrame_ImportResult.ttc.closeWindow"));
		pnlButtons.add(btnOK, "cell 5 0,growx");		
		// Closing only hides the dialog, as Escape does, so the caller can show it again or
		// dispose it.
		btnOK.addActionListener(ae -> setVisible(false));

	}
	
	public void scrollToTop()
	{
		// Scroll back to top
		textArea.setCaretPosition(0);
	}

	/**
	 * la fenêtre est masquee
	 */
	private void DiscardAndCloseDialog() {
		this.setVisible(false);
	}
		
	// ---------------------------------------------------------------------
    private ActionListener escapeKeyActionListener = e -> DiscardAndCloseDialog();

	public static void main(String[] args) {

	}

}
