/*
 * Runs the user-facing actions on one kinematic from Swing dialogs: editing, viewing, copying,
 * exporting to a file and deleting. Each method is static and hands the real work to the planning
 * object or to a panel, adding only checks and confirmations in front. Edit and delete first ask
 * the planning which scenario elements use the kinematic and stop with an information dialog when
 * that list is not empty; delete then asks for confirmation, and asks a second time when some
 * scenario element still uses it.
 */
package planning.my4DElement.kinematics;

import io.CountingDataOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import planning.IHM.kinematic.My4DKinematicSmartEditionPanel;
import planning.IHM.kinematic.My4DKinematicVisualizationPanel;
import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.my4DElement.scenario.My4DynScenarioElement;

import util.RvFileChooser;
import util.RvTranslation;
import util.logging.Rvlog;

public class My4DynKinematicHelper
{
  public static void editKinematic(RvMy4DModule module, final My4DynKinematic kinematic)
  {
    RvMy4DPlanning my4dPlanning = module.getMy4DPlanning();

    // The planning is asked with both flags true; any returned scenario element blocks the edit
    // before a panel opens.
    final ArrayList<My4DynScenarioElement> kinematicUsedInAScenarioElt = my4dPlanning.isKinematicUsedInAScenarioElt(kinematic, true, true);

    if (kinematicUsedInAScenarioElt.size() > 0)
    {
      new JOptionPane();
      String txt = "Cinématique ne peut pas être modifiée. Utilisée dans au moins un scénario actif.";
      JOptionPane.showMessageDialog(module, txt, "Information", JOptionPane.INFORMATION_MESSAGE);
      return;
    }

    My4DKinematicSmartEditionPanel panel = new My4DKinematicSmartEditionPanel(my4dPlanning, kinematic);
    panel.setVisible(true);
    panel.pack();    
  }

  public static void kinematicVisualization(RvMy4DPlanning my4DPlanning, final My4DynKinematic kinematic)
  {
    My4DKinematicVisualizationPanel panel = new My4DKinematicVisualizationPanel(my4DPlanning, kinematic);
    panel.setVisible(true);
    panel.pack();
  }

  public static void copyKinematic(RvMy4DPlanning my4DPlanning, final My4DynKinematic kinematic)
  {
    // The planning builds the copy, which is then registered with addKinematic; the kinematic
    // passed in is not touched here.
    My4DynKinematic kinematicScenario = my4DPlanning.copyKinematic(kinematic);
    my4DPlanning.addKinematic(kinematicScenario, true);
  }

  public static void exportKinematic(RvMy4DModule module, final My4DynKinematic kinematic)
  {
    RvFileChooser fdialog = new RvFileChooser();
    fdialog.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.fileSelection"));
    fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fdialog.setAcceptAllFileFilterUsed(false);
    fdialog.addChoosableFileFilter(RvMy4DModule.filter_kinematic);
    fdialog.setFileFilter(RvMy4DModule.filter_kinematic);

    // The dialog is preset to the kinematic's name as a file name, resolved against the current
    // working directory by getAbsoluteFile.
    File file = new File(kinematic.getName());
    fdialog.setSelectedFile(file.getAbsoluteFile());

    int returnValue = fdialog.showDialog(module, RvTranslation.getString("RvElementGCFrame.ttc.export"));   

    // Only approval exports; cancelling or closing the dialog does nothing.
    if (returnValue == JFileChooser.APPROVE_OPTION)
    {
      // ".cin" is appended unless the chosen name already ends with it.
      String filePath = fdialog.getSelectedFile().getAbsolutePath();
      if (!filePath.toLowerCase().endsWith(".cin"))
        filePath += ".cin";
      // Errors are logged and shown to the user. Try-with-resources closes the file stream.
      try (FileOutputStream   fos      = new FileOutputStream(filePath))
      {
        CountingDataOutputStream data_out = new CountingDataOutputStream(fos);
        kinematic.exportBinary(data_out, "v1.2", "v1.4", null, false, null);
        System.out.println("Export Scenario done");
      } 
      catch (Exception e) 
      { Rvlog.logger.error("Error in exporting kinematic : " + Rvlog.toString(e));
        JOptionPane.showMessageDialog(module, "Erreur lors de l'export de la cinématique.", "Erreur", JOptionPane.ERROR_MESSAGE); }
      fdialog.setVisible(true);
    }
  }

  public static void deleteKinematic(RvMy4DModule module, My4DynKinematic kinematic)
  {
    RvMy4DPlanning my4dPlanning = module.getMy4DPlanning();
    // The blocking check here passes flags (true, false), unlike editing, which passes (true,
    // true).
    final ArrayList<My4DynScenarioElement> kinematicUsedInAnActiveScenarioElt = 
      my4dPlanning.isKinematicUsedInAScenarioElt(kinematic, true, false);
    if (kinematicUsedInAnActiveScenarioElt.size() > 0)
    {
      new JOptionPane();
      String txt = "Cinématique ne peut pas être supprimée. Utilisée dans au moins un scénario actif.";
      JOptionPane.showMessageDialog(module, txt, "Information", JOptionPane.INFORMATION_MESSAGE);
      return;
    }

    String msg = "Voulez-vous vraiment supprimer la cinématique?";
    int result  = JOptionPane.showConfirmDialog(module, msg, "Suppression Cinématique", JOptionPane.YES_NO_OPTION);
    if (result == JOptionPane.YES_OPTION)
    {
      // After the first confirmation a lookup with both flags false finds any remaining users; if
      // there are some, the user must confirm again or the deletion is dropped.
      final ArrayList<My4DynScenarioElement> kinematicUsedInAScenarioElt = my4dPlanning.isKinematicUsedInAScenarioElt(kinematic, false, false);
      if (kinematicUsedInAScenarioElt.size() > 0)
      {
        String msg2 = "Cinématique: \"" + kinematic.getName() + "\" " +
                      "est utilisée dans au moins un scearioElement, voulez-vous vraiment le supprimer?";
        int result2 = JOptionPane.showConfirmDialog(module, msg2, "Suppression Cinématique", JOptionPane.YES_NO_OPTION);
        if (result2 != JOptionPane.YES_OPTION)
          return;
      }

      // The planning deletes the kinematic only after one or two Yes answers.
      my4dPlanning.deleteKinematic(kinematic);
    }
  }

}
