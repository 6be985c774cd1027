/*
 * Builds a Swing dialog that records one of the application's 3D panels into an MP4 file. The user
 * picks a panel by its custom name and a destination folder or file, then drives the recording
 * with the record and stop buttons. Record turns the chosen path into a free .mp4 name, creates a
 * VideoRecordingManager and starts it; stop stops that manager and drops it. The field m_vrm holds
 * the running manager, and every change to the buttons goes through updateDialogState. Progress
 * reported by the manager drives the progress bar, and a value of 100 brings the dialog back to
 * READY.
 */
package IO.video;

import IO.Dialog_Export;

import app.project.RvProjectManager;

import components.pathPanel.FolderPanelEvent;
import components.pathPanel.FolderPanelListener;
import components.pathPanel.SystemFolderPanel;

import io.project.IRvProject;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;

import util.components.RvIconHelper;
import util.components.RvProgressBar;
import util.logging.Rvlog;

import view.gen.RvPanel;

/**
 * Cette boite de dialogue gère toute l'interface graphique qui a besoin d'être faite pour pouvoir enregister une
 * vidéo.
 */
@SuppressWarnings("serial")
public class Dialog_VideoRecording extends JDialog implements FolderPanelListener
{

  /**
   * The system's separator joins the chosen folder and the file name when building candidate
   * output paths.
   */
  private static final String SEPARATOR   = File.separator;
  /**
   * Base name of the default file and of the numbered names tried when the target exists:
   * MySurveyRecord, then MySurveyRecord1, MySurveyRecord2, and so on.
   */
  protected static final String DEFAULT_NAME = "MySurveyRecord";
  protected static final String FORMATMP4 = "mp4";
  /**
   * Appended to base names when building the output path; FORMATMP4 alone is compared
   * case-insensitively against the extension the user typed.
   */
  protected static final String EXTENSIONMP4 = "."+FORMATMP4;



  // STATES

  private static enum State{
    /**
     * REINITIALIZING is transient: updateDialogState resets the bar and buttons, then moves
     * straight on to READY. FINALIZING lasts until the manager reports a progress of 100.
     */
    REINITIALIZING,
    RECORDING,
    PAUSED,
    READY,
    FINALIZING
  }
  private final JPanel contentPanel = new JPanel();

  private SystemFolderPanel m_systemFolderPanel;
  private JComboBox<String> m_panelToRecordComboBox;

  /**
   * Set when a start succeeds, and cleared after a failed start or a successful stop;
   * startRecording refuses to start while it is set.
   */
  private VideoRecordingManager m_vrm;

  /**
   * The three buttons share one group, so at most one shows as selected; clearSelection releases
   * the record button after a failed start and on stop.
   */
  private final ButtonGroup m_buttonGroup   = new ButtonGroup();

  private AbstractButton    m_btnToggleStop   = new JButton();
  private AbstractButton    m_btnTogglePause  = new JToggleButton();
  private AbstractButton    m_btnToggleRecord = new JToggleButton();

  /**
   * Last state given to updateDialogState; close resets it to READY without refreshing the
   * buttons.
   */
  private State             m_state           = State.READY;
  /**
   * Keyed by each panel's custom name, so panels sharing a name keep only the last one. The
   * combo's order follows the HashMap's key order.
   */
  private Map<String, RvPanel> m_rvPanelMap  = new HashMap<>();
  private RvProgressBar m_progressBar;


  public Dialog_VideoRecording(Window parent)
  {
    super(parent);
    m_progressBar = new RvProgressBar();

   setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    // The window's close button stops a running recording as Cancel does.
    addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowClosing(WindowEvent e)
      {
        close();
      }
    });
   setSize(new Dimension(650, 530));

    if(parent != null)
    {
     setLocationRelativeTo(parent);
    }

   getContentPane().setLayout(new MigLayout("", "[434px,grow][15.00]", "[228px,grow][33px]"));
   contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
   getContentPane().add(contentPanel, "cell 0 0,grow");
   contentPanel.setLayout(new MigLayout("", "[561.00,grow]", "[][][51.00][58.00,grow][grow]"));

    // Calls ignoreApplicationKeyEvents when the dialog gains focus and manageApplicationKeyEvents
    // when it loses focus, switching the application's key handling with the dialog's focus.
    addWindowFocusListener(new WindowAdapter()
    {

      @Override
      public void windowGainedFocus(WindowEvent e)
      {
        MySurveyAppState.getCurrent().ignoreApplicationKeyEvents();
      }

      @Override
      public void windowLostFocus(WindowEvent e)
      {
        MySurveyAppState.getCurrent().manageApplicationKeyEvents();
      }

    });

    // /////////////////////////////// VIEW SELECTION
    JPanel pnl_viewSelection = new JPanel();
    pnl_viewSelection.setBorder(new TitledBorder(null, "Enregistrement", TitledBorder.LEADING, TitledBorder.TOP, null, null));
   contentPanel.add(pnl_viewSelection, "cell 0 0,grow");
    pnl_viewSelection.setLayout(new MigLayout("", "[561.00,grow]", "[][]"));

    JLabel lblVueEnregistrer = new JLabel("Sélectionner la vue à enregistrer :");
    pnl_viewSelection.add(lblVueEnregistrer, "cell 0 0");


    // Only the panels that exist when the dialog is built are listed.
    for (RvPanel p: MySurveyAppState.getCurrent().panels().toArray(new RvPanel[0]))
      m_rvPanelMap.put(p.customName(), p);


      ComboBoxModel<String> panelSelectionModel = new DefaultComboBoxModel<>(m_rvPanelMap.keySet().toArray(new String[0]));

      m_panelToRecordComboBox = new JComboBox<>(panelSelectionModel);
      // During a recording this switches the running manager to the new panel. With no manager,
      // the selection is only read when recording starts.
      m_panelToRecordComboBox.addActionListener(e -> changePanelToRecord((m_rvPanelMap.get(m_panelToRecordComboBox.getSelectedItem()))));
   pnl_viewSelection.add(m_panelToRecordComboBox, "cell 0 1,growx");

    // /////////////////////////////// CHOIX DU DOSSIER
    IRvProject mainproject = RvProjectManager.getCurrent().getMainProject();
    // Default target is the project export folder plus MySurveyRecord.mp4, the folder made if
    // missing as the exports make it.
    String exportFolderPath = Dialog_Export.getSuggestedExportFolder(mainproject).resolve(DEFAULT_NAME + EXTENSIONMP4).toString();

    // file name
    m_systemFolderPanel = new SystemFolderPanel(this, null, null, "Choisir un dossier :", exportFolderPath,
        "Choisir le chemin d'export de l'image", false, false, true);
    m_systemFolderPanel.set_title("Choisir un dossier de destination :");
    // The selected path already holds the file name, so startRecording can treat it as a file
    // rather than a folder.
    m_systemFolderPanel.set_selectedPathAsString(exportFolderPath);
   contentPanel.add(m_systemFolderPanel, "cell 0 1,growx,aligny top");

    // /////////////////////////////// LABEL INFORMATION
    JPanel pnl_informations = new JPanel();
    pnl_informations.setLayout(new MigLayout("", "[grow]", "[23px]"));

   m_progressBar.setInfoLabel("Enregistrement...");
   // The bar stays hidden while recording; FINALIZING shows it.
   m_progressBar.setMyComponentsVisible(false);
   m_progressBar.setProgress(0);
   pnl_informations.add(m_progressBar, "cell 0 0,grow");

   contentPanel.add(pnl_informations, "cell 0 2,grow");

    // /////////////////////////////// EDITION

    JPanel pnl_edition = new JPanel();
    FlowLayout pnl_editionFL = (FlowLayout) pnl_edition.getLayout();
    pnl_editionFL.setVgap(0);
    pnl_editionFL.setHgap(0);
   contentPanel.add(pnl_edition, "cell 0 3,alignx center,aligny center");

    JPanel panel_1 = new JPanel();
    panel_1.setBorder(new TitledBorder(null, "Édition", TitledBorder.LEADING, TitledBorder.TOP, null, null));
    pnl_edition.add(panel_1);

    m_buttonGroup.add(m_btnToggleRecord);
   m_btnToggleRecord.setBounds(new Rectangle(2, 2, 2, 2));
    panel_1.add(m_btnToggleRecord);
   m_btnToggleRecord.setPreferredSize(new Dimension(100, 100));
   m_btnToggleRecord.setToolTipText("Enregistrer la vue");
   m_btnToggleRecord.setIcon(RvIconHelper.setImageIcon("icons/recording/", "record_off.png", 100));
   m_btnToggleRecord.setSelectedIcon(RvIconHelper.setImageIcon("icons/recording/", "record_on.png", 100));
   m_btnToggleRecord.addActionListener(e -> toggleRecordButton());

    m_buttonGroup.add(m_btnTogglePause);
   m_btnTogglePause.setBounds(new Rectangle(2, 2, 2, 2));
    panel_1.add(m_btnTogglePause);
   m_btnTogglePause.setPreferredSize(new Dimension(100, 100));
   m_btnTogglePause.setToolTipText("Mettre en pause l'enregistrement");
   m_btnTogglePause.setIcon(RvIconHelper.setImageIcon("icons/recording/", "pause_off.png", 100));
   m_btnTogglePause.setSelectedIcon(RvIconHelper.setImageIcon("icons/recording/", "pause_on.png", 100));
   m_btnTogglePause.addActionListener(e -> togglePauseButton());

    m_buttonGroup.add(m_btnToggleStop);
   m_btnToggleStop.setBounds(new Rectangle(2, 2, 2, 2));
    panel_1.add(m_btnToggleStop);
   m_btnToggleStop.setPreferredSize(new Dimension(100, 100));
   m_btnToggleStop.setToolTipText("Arrêter l'enregistrement et sauvegarder la vidéo");
   m_btnToggleStop.setIcon(RvIconHelper.setImageIcon("icons/recording/", "stop_off.png", 100));
   m_btnToggleStop.setPressedIcon(RvIconHelper.setImageIcon("icons/recording/", "stop_on.png", 100));
   m_btnToggleStop.addActionListener(e -> toggleStopButton());

    // /////////////////////////////// BUTTONS
    JPanel pnl_button = new JPanel();
   getContentPane().add(pnl_button, "cell 0 1,alignx right,aligny top");
    pnl_button.setLayout(new MigLayout("", "[65px]", "[23px]"));

    JButton cancelButton = new JButton("Cancel");
    cancelButton.setActionCommand("Cancel");
    cancelButton.addActionListener(e -> close());
    pnl_button.add(cancelButton, "flowx,cell 0 0,alignx left,aligny top");

   // A null argument keeps m_state at READY, so the dialog opens with only the record button
   // enabled.
   updateDialogState(null);
    this.setVisible(true);
  }

  private void changePanelToRecord(RvPanel panel)
  {
    // The equals check skips switching when the same panel is picked again; with no manager
    // nothing happens.
    if (m_vrm != null && !m_vrm.getCurrentPanel().equals(panel))
      m_vrm.changePanel(panel);
  }

  /**
   * A null state re-applies the current m_state. Each case sets the enabled and selected flags of
   * all three buttons, and the UI is revalidated at the end.
   */
  private void updateDialogState(State state)
  {
    if(state != null)
      m_state = state;

   // The pause button is hidden before every case, so no state shows it.
   m_btnTogglePause.setVisible(false);

    switch (m_state)
    {
    case REINITIALIZING:
     m_progressBar.setProgress(0);
     m_progressBar.setMyComponentsVisible(false);

     m_btnToggleRecord.setEnabled(false);
     m_btnTogglePause.setEnabled(false);
     m_btnToggleStop.setEnabled(false);

     m_btnToggleRecord.setSelected(false);
     m_btnTogglePause.setSelected(false);
     m_btnToggleStop.setSelected(false);

      // Reinitialise the ui
      updateDialogState(State.READY);
      break;


    case RECORDING:

     m_btnToggleRecord.setEnabled(true);
     // Makes a disabled record button keep its on icon; FINALIZING puts the off icon back.
     m_btnToggleRecord.setDisabledIcon(m_btnToggleRecord.getSelectedIcon());
     m_btnTogglePause.setEnabled(true);
     m_btnToggleStop.setEnabled(true);

     m_btnToggleRecord.setSelected(true);
     m_btnTogglePause.setSelected(false);
     m_btnToggleStop.setSelected(false);

      // Avoid changing the directory during a recording
     m_systemFolderPanel.setEnabled(false);

      break;


    case PAUSED:

      // We can't pause, as it is not fully implemented
     m_btnToggleRecord.setEnabled(true);
     m_btnTogglePause.setEnabled(false);
     m_btnToggleStop.setEnabled(true);

     m_btnToggleRecord.setSelected(false);
     m_btnTogglePause.setSelected(true);
     m_btnToggleStop.setSelected(false);

      break;


    // Re-enables the combo and the folder panel that RECORDING and FINALIZING disabled.
    case READY:

     m_panelToRecordComboBox.setEnabled(true);
     m_systemFolderPanel.setEnabled(true);

     m_btnToggleRecord.setEnabled(true);
     m_btnTogglePause.setEnabled(false);
     m_btnToggleStop.setEnabled(false);

     m_btnToggleRecord.setSelected(false);
     m_btnTogglePause.setSelected(false);
     m_btnToggleStop.setSelected(false);
      break;


    // setEnableAllEditionButtons also disables the combo, so no panel change happens while the
    // video is finalized.
    case FINALIZING:
     m_progressBar.setVisible(true);
     m_progressBar.setInfoLabelVisible(true);
      setEnableAllEditionButtons(false);

     // All buttons are disabled here, so the record button shows its off icon while encoding
     // finishes.
     m_btnToggleRecord.setDisabledIcon(m_btnToggleRecord.getIcon());

     m_btnToggleRecord.setSelected(false);
     m_btnTogglePause.setSelected(false);
     m_btnToggleStop.setSelected(false);

      break;


    default: Rvlog.logger.error("[VIDEO RECORDING] An error has occured");
    }
   revalidate();
   repaint();

  }

  // //////////////////////////////////////////// REC

  private void toggleRecordButton()
  {
    // On failure the selection is cleared, so the record button does not stay pressed.
    if(startRecording())
    {
      updateDialogState(State.RECORDING);
    }
    else
     m_buttonGroup.clearSelection();
  }

  /**
   * The path is resolved by case. An existing folder gets the first free MySurveyRecordN.mp4
   * inside it. An existing file gets its base name numbered with .mp4, so a.mp4 gives a1.mp4 if
   * that name is free. A missing path without an extension is refused as a missing folder. A
   * missing path with another extension gets .mp4 instead. A missing .mp4 path is used as typed.
   */
  private boolean startRecording()
  {
    Path selectedPath = m_systemFolderPanel.get_selectedPath();

    // check if selected path is an existing folder
    if(selectedPath.toFile().isDirectory())
    {
      // Pass 0 tries the bare name; each later pass appends number before the extension. If
      // MySurveyRecord.mp4 exists but MySurveyRecord1.mp4 does not, the loop stops on the second.
      int number = 0;
      String currentOccurance = "";
      File fullPath;
      do
      {
        fullPath = new File(selectedPath.toString() + SEPARATOR + DEFAULT_NAME + currentOccurance
            + "."+FORMATMP4.toLowerCase());

        number++ ;
        currentOccurance = "" + number;
      }
      while(fullPath.exists());
      selectedPath = Paths.get(fullPath.toString());
    }

    // otherwise, if the selected file already exists, find a free numbered name
    else if(selectedPath.toFile().exists())
    {
      // The first pass rebuilds the selected file itself, which exists, so the first candidate
      // actually tried is the name with 1 appended.
      int number = 0;
      String currentOccurance = "";
      File fullPath;
      do
      {
        fullPath = new File(FilenameUtils.getFullPath(selectedPath.toString()) + SEPARATOR
            + FilenameUtils.getBaseName(selectedPath.toString()) + currentOccurance + EXTENSIONMP4);

        number++ ;
        currentOccurance = "" + number;
      }
      while(fullPath.exists());
      selectedPath = Paths.get(fullPath.toString());
    }

    else if(!FilenameUtils.getExtension(selectedPath.toString()).equalsIgnoreCase(FORMATMP4))
    {
      if("".equals(FilenameUtils.getExtension(selectedPath.toString())))
      {
       JOptionPane.showMessageDialog(this,
            "Le dossier sélectionné n'existe pas.\nVeuillez le créer, ou en choisir un autre.",
            "Erreur lors de la création du dossier", JOptionPane.ERROR_MESSAGE);
        return false;
      }
      else
        selectedPath = Paths.get(
            FilenameUtils.getFullPath(selectedPath.toString()) + FilenameUtils.getBaseName(selectedPath.toString())
                + EXTENSIONMP4);
    }

    // The manager calls this from its encoding thread: -1 while recording, then a percentage once
    // stopped. Reaching 100 sends the dialog through REINITIALIZING to READY.
    Consumer<Float> progressConsumer = f -> {
      m_progressBar.setProgress(f);
      if(f >= 100f)
        updateDialogState(State.REINITIALIZING);};

    // A second start while a manager is held returns false without touching it.
    if(m_vrm == null)
    {
      // The manager's startRecording blocks until its thread has tried to create the encoder and
      // returns whether recording began. An unusable path, such as a missing folder with an .mp4
      // name, ends in the error message below.
      m_vrm = new VideoRecordingManager(m_rvPanelMap.get(m_panelToRecordComboBox.getSelectedItem().toString()), progressConsumer);

      if(m_vrm.startRecording(selectedPath))
        return true;
      // A start that failed (no encoder for the file) leaves no manager, so another start can follow.
      m_vrm = null;
      JOptionPane.showMessageDialog(this, "La vidéo ne peut pas être créée :\n" + selectedPath,
          "Erreur lors de l'enregistrement", JOptionPane.ERROR_MESSAGE);
      return false;
    }
    else
      return false;
  }




  // //////////////////////////////////////////// STOP

  private void toggleStopButton()
  {
   // The selection is cleared first, so the stop button shows as released whatever stopRecording
   // returns.
   m_buttonGroup.clearSelection();

    if(stopRecording())
    {
      updateDialogState(State.FINALIZING);
    }
  }

  private boolean stopRecording()
  {
    // The manager stops frame capture and returns the result of cancelling its capture schedule.
    // Only on true is m_vrm dropped; its encoding thread keeps draining the queued frames and then
    // reports 100.
    if(m_vrm.stopRecording())
    {
      m_vrm = null;
      return true;
    }
    else
      return false;
  }


  // //////////////////////////////////////////// PAUSE

  private void togglePauseButton()
  {
    updateDialogState(State.PAUSED);

    pauseRecording();
  }

  private boolean pauseRecording()
  {
    return false;
  }



  // ////////////////////////////////////////// CLOSE

  private void close(){
    // A running recording is stopped so its frames are still encoded and saved; the dialog is then
    // hidden.
    m_state = State.READY;
    if(m_vrm != null)
      stopRecording();

    setVisible(false);
  }

  // ///////////////////////////////////////////// UTILS

  private void setEnableAllEditionButtons(boolean b)
  {
    // The group holds the record, pause and stop buttons; the folder panel is not affected.
    Enumeration<AbstractButton> elements = m_buttonGroup.getElements();
    while(elements.hasMoreElements())
      elements.nextElement().setEnabled(b);
   m_panelToRecordComboBox.setEnabled(b);
  }


  /**
   * The folder is read when the recording starts, so a change of the field needs nothing more.
   */
  @Override
  public void fieldsModified(FolderPanelEvent e)
  {
  }
}
