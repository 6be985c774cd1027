/*
 * Static user-interface actions on a dynamic scenario and its elements, each started from a module
 * that supplies the planning, the animation manager and the views. Most actions first read the
 * active status of the scenario (or of an element's parent scenario): while it is set, linking,
 * editing and deleting are refused with an information dialog. Activation moves a scenario into
 * that state only after the animation player is stopped, no move conflict is found and every
 * element is complete, and deactivation reverses it. Other actions open editing panels, export the
 * scenario to a file, or move the planning and 3D views to an element.
 */
package planning.my4DElement.scenario;

import algo.IRvElement4D;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;

import io.CountingDataOutputStream;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTreeTable;

import planning.IHM.My4DKinematicHookPanel;
import planning.IHM.My4DObjectVisualizationTimePanel;
import planning.IHM.My4DPivotManagementPanel;
import planning.IHM.My4DTopChronoAnchorFreePanel;
import planning.IHM.scenario.My4DScenarioEdition_Dialog;
import planning.IHM.scenario.My4DScenarioElementEdition_Dialog;
import planning.RvAnimationManager;
import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.RvMy4DynScenarioPlanningSelectionContext;
import planning.RvPanelScenarioPlanning;
import planning.RvPanelTaskPlanning;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.moveConflict.RvMy4DMoveConflictElement;
import planning.my4DElement.tasks.My4DTask;
import planning.my4DElement.tasks.RvMy4DActivityNode;
import planning.my4DElement.tasks.RvMy4DBusinessNode;
import planning.my4DElement.volumes.RvMy4DVolume;

import tuples.Points;

import util.RvFileChooser;
import util.RvTranslation;
import util.components.RvAlternateTableModel;
import util.components.RvAlternateTableNode;
import util.components.RvLinkagePanel;
import util.components.popup.RvPopupMenu;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.units.UnitOfTime;

/**
 * Holds no state; every method takes what it needs as arguments and reaches the planning through
 * the module.
 */
public class My4DynScenarioHelper {
    
	/**
	 * Builds a two-level tree of businesses and their activities, with the activities already
	 * holding the scenario pre-checked, and shows it in a linkage panel. A click on the checkbox
	 * column records, but does not apply, the change of link.
	 */
	public static void linkageScenarioToTask(RvMy4DModule my4DModule, My4DynScenario scenario){
		
		RvMy4DPlanning my4DPlanning = my4DModule.getMy4DPlanning();
		
		if (scenario.getActifStatut()) {
			// Gestion de l'affectation impossible si le scénario est actif
			JOptionPane popup = new JOptionPane();           
			JOptionPane.showMessageDialog(my4DModule,
					"Scénario actif! : Affectation à une tâche impossible",
					"Information",JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		// The root carries an empty task and is only a container; the loop below fills its
		// children.
		RvAlternateTableModel model = new RvAlternateTableModel(new RvAlternateTableNode(new My4DTask (), false, false)); // Creation d'une entrée simple type
		RvAlternateTableNode rootEntry = model.getRootEntry(); // recuperation de la racine de l'entrée

		RvMy4DActivityNode currentActivityLinkedWith = null;

		// Construction de l'arbre des activités
		for (int i = 0; i< my4DPlanning.getBusinessList().size(); i++) {
			RvMy4DBusinessNode business= my4DPlanning.getBusinessList().get(i);
			// A business without the flag is skipped along with all its activities, even flagged
			// ones.
			if (business.getIsMy4Data()){
				RvAlternateTableNode subEntry = new RvAlternateTableNode(business, false, false);
				for (int j=0; j<business.getChildren().size(); j++) {
					// The cast expects every child of a business to be an activity node; any other
					// child type throws ClassCastException.
					RvMy4DActivityNode activity = (RvMy4DActivityNode)business.getChildren().get(j);
					if (activity.getIsMy4Data()){
						boolean bLinkToScenario = activity.getScenarios().contains(scenario);
						if (bLinkToScenario){
							// If several activities already hold the scenario, the last one in
							// list order is kept here.
							currentActivityLinkedWith = activity;
						}
						subEntry.getChildren().add(new RvAlternateTableNode(activity, bLinkToScenario, true));
					}
				}
				rootEntry.getChildren().add(subEntry);
			}
		}
		
		// The variable above is reassigned in the loop, so it is not effectively final and cannot
		// be captured by the listener or the lambda; this final copy can.
		final RvMy4DActivityNode linkedActivityCopy = currentActivityLinkedWith;

		String title = "Fenêtre d'affectation d'une tâche à un scénario";
		// With no current application state the panel gets no parent window.
		Window parentWindow = (RvAppState.getCurrent() != null)? RvAppState.getCurrent().getApplicationFrame() : null;
		
		RvLinkagePanel activityLinkagePanel = new RvLinkagePanel(parentWindow, model, title);
		
		final JXTreeTable treeTable = activityLinkagePanel.getTreeTable();

		// Only mousePressed acts; the other handlers are empty.
		treeTable.addMouseListener(new MouseListener() {

			@Override
			public void mouseClicked(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
				// récupération de la position de la souris
				Points.Point2f mousePosition = new Points.Point2f((float)e.getX(),(float)e.getY());
				//  récupération du noeud cellule sélectionné
				int row = treeTable.getSelectedRow();
				// Row and column come from the table selection, not from the mouse coordinates;
				// the mouse position is used only to place the popup menu.
				int column = treeTable.getSelectedColumn();

				// on déselectionne toutes les autres cellules
				for (int i=0; i<treeTable.getRowCount(); i++) {
					// Every other row is unchecked, including business rows, so at most one node
					// stays checked and the panel acts like a set of radio buttons.
					if (i != row){
						TreePath path = treeTable.getPathForRow(i);
						RvAlternateTableNode node = (RvAlternateTableNode)path.getLastPathComponent();
						node.setCheck(false);
					}	
				}
				//recherche du noeud
				TreePath path = treeTable.getPathForRow(row);
				// The handler stops when the selected row has no tree path, such as when nothing
				// is selected.
				if (path == null) return;
				RvAlternateTableNode node = (RvAlternateTableNode)path.getLastPathComponent();
				//recherche objet correspondant au noeud cellule
				My4DTask task = (My4DTask) node. getObjet();
				if (task == null)
					return;
				switch (e.getButton()){
				case MouseEvent.BUTTON1 :
					ArrayList<RvMy4DVolume> alternateVolumeList = new ArrayList<RvMy4DVolume>();	

					RvMy4DVolume concernedVolume = null;
					RvMy4DVolume volumeCreated = null;

					boolean bVolumeCreated = false;
					// recherche de l'action associée à la colonne
					if (column == 1){ // si case à cocher seulement
						// Filtrage selon type d'objet selectionné
						if (task instanceof RvMy4DActivityNode){ // cas d'une activité

							// recuperation du status de la case à cocher
							final boolean bValue = (boolean)treeTable.getValueAt(row, column);
							// mise à jour du status de la case à cocher
							node.setCheck(!bValue);

							// The Runnable is handed to the panel instead of being run, so the
							// scenario and tasks are unchanged until the panel calls it.
							Runnable r = () -> { 
								// mise à jour des statuts du scénario et de la task concernée
								if (!bValue){
									scenario.setTopChronoAnchor(task);
									task.addScenario(scenario);
								}else{
									scenario.resetTopChronoAnchor();
									task.removeScenario(scenario);
								}
								my4DPlanning.acknowledgeScenarioModified(scenario);
								// mise à jour de l'ancienne tache liée au scénario, si elle existe
								if (linkedActivityCopy != null && linkedActivityCopy != task){
									linkedActivityCopy.removeScenario(scenario);
									my4DPlanning.acknowledgeActivityModified(linkedActivityCopy);
								}
								// The cast holds because this code runs only in the activity
								// branch.
								my4DPlanning.acknowledgeActivityModified((RvMy4DActivityNode)task);
							};
							activityLinkagePanel.setValidationAction(r);				
						}else{ 
							// A business row can be checked visually, but it never gets a
							// validation action; the user is told instead.
							if (task instanceof RvMy4DBusinessNode){
								JOptionPane popup = new JOptionPane();           
								JOptionPane.showMessageDialog(activityLinkagePanel,
										"Impossible d'associer un scénario à une affaire",
										"Information",JOptionPane.INFORMATION_MESSAGE);
							}
						}
					}
					break;
				// The popup opens at the press position relative to the clicked component.
				case MouseEvent.BUTTON3: // Popup Menu
					RvPopupMenu popupMenu = new RvPopupMenu(task, this);
					popupMenu.show(e.getComponent(), (int)mousePosition.x, (int)mousePosition.y);
					break;
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
			}

		});

		activityLinkagePanel.setAlwaysOnTop(true);
		activityLinkagePanel.setVisible(true);

	}

	/**
	 * Same guard on the active status. After that, constructing the anchor panel is the whole
	 * action, and the instance is not kept.
	 */
	public static void linkageScenarioToFreeTopChrono(RvMy4DModule my4DModule, My4DynScenario scenario){

		RvMy4DPlanning my4DPlanning = my4DModule.getMy4DPlanning();
		
		if (scenario.getActifStatut()) {
			// Gestion de l'affectation impossible si le scénario est actif
			JOptionPane popup = new JOptionPane();           
			JOptionPane.showMessageDialog(my4DModule,
					"Scénario actif! : Affectation à une tâche impossible",
					"Information",JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		new My4DTopChronoAnchorFreePanel(my4DPlanning, scenario);

	}
	/**
	 * An item is first located to its closest station, then shown in the 3D view. A group is only
	 * shown in the 3D view. Any other transformable type leads to no action.
	 */
	public static void locateAnimatedObject(RvMy4DModule my4DModule, My4DynScenarioElement scenarioElt){
		
		RvMy4DPlanning my4DPlanning = my4DModule.getMy4DPlanning();
		
		RvConfigurationManager params = new RvConfigurationManager();
		IRvElement4D transformableItem = scenarioElt.getTransformableItem();
		if (transformableItem instanceof RvDEItem){

			my4DPlanning.getAppState().locateToBasicClosestStation((RvDEElement)transformableItem);

			// Without a main 3D panel, only the station locate takes place for an item.
			if (my4DPlanning.getAppState().getMainPanel3D() != null)
				my4DPlanning.getAppState().locateItemOn3DView((RvDEItem)transformableItem, my4DPlanning.getAppState().getMainPanel3D(), null);
		}
		else{
			if (transformableItem instanceof RvDEItemGroup) {

				params.setConfigurationItem("GROUP", (RvDEItemGroup)transformableItem);
				if (my4DPlanning.getAppState().getMainPanel3D() != null)
					my4DPlanning.getAppState().locateGroupItemsOn3DView((RvDEItemGroup)transformableItem, my4DPlanning.getAppState().getMainPanel3D() );
			}
		}
	}
	/**
	 * The dialog is registered as a planning listener before it is shown, so it receives planning
	 * notifications while it is open.
	 */
	public static void editScenario(RvMy4DModule my4DModule, My4DynScenario scenario){
		if (!scenario.getActifStatut()) {
			My4DScenarioEdition_Dialog panel = new My4DScenarioEdition_Dialog("Editer un scénario", my4DModule, scenario);
			my4DModule.getMy4DPlanning().addListener(panel);
			panel.setVisible(true);
			panel.pack();
		}
		else{
			// Gestion de l'edition impossible si le scénario est actif
			JOptionPane popup = new JOptionPane();           
			JOptionPane.showMessageDialog(my4DModule,
					"Scénario actif! : Edition impossible",
					"Information",JOptionPane.INFORMATION_MESSAGE);
		}

	}

	/**
	 * The active status is read from the parent, and the cast requires that parent to be a
	 * scenario.
	 */
	public static void editScenarioElement(RvMy4DModule my4DModule, My4DynScenarioElement scenarioElt){
		
		RvMy4DPlanning my4DPlanning = my4DModule.getMy4DPlanning();
		
		My4DynScenario parent = (My4DynScenario)scenarioElt.getParent();
		if (!parent.getActifStatut()) {
			My4DScenarioElementEdition_Dialog panel = new My4DScenarioElementEdition_Dialog("Editer un scénario Element", my4DModule, scenarioElt);
			my4DModule.getMy4DPlanning().addListener(panel);
			my4DPlanning.addListener(panel);
			panel.setVisible(true);
			panel.pack();
		}
		else{
			// Gestion de l'edition impossible si le scénario est actif
			JOptionPane popup = new JOptionPane();           
			JOptionPane.showMessageDialog(my4DModule,
					"Scénario actif! : Edition impossible",
					"Information",JOptionPane.INFORMATION_MESSAGE);
		}
		
	}

	/**
	 * Refused while the parent scenario is active. Otherwise only an explicit YES removes the
	 * element; NO or closing the dialog leaves it.
	 */
	public static void deleteScenarioElement(RvMy4DModule my4DModule, My4DynScenarioElement scenarioElt){
		
		RvMy4DPlanning my4DPlanning = my4DModule.getMy4DPlanning();
		
		My4DynScenario parent = (My4DynScenario)scenarioElt.getParent();
		if (parent.getActifStatut()) {
			// Gestion de la suppression impossible si le scénario est actif
			JOptionPane popup = new JOptionPane();           
			JOptionPane.showMessageDialog(my4DModule,
					"Scénario actif! : Suppression impossible",
					"Information",JOptionPane.INFORMATION_MESSAGE);

			return;
		}

		String msg = "Voulez-vous vraiment supprimer le scénario élément?";
		int result = JOptionPane.showConfirmDialog(my4DModule, msg,
				"Suppression Scenario Element", JOptionPane.YES_NO_OPTION);
		

		if (result == JOptionPane.YES_OPTION) {
			my4DPlanning.removeScenarioElement(scenarioElt);
		}

	}

	/**
	 * Unlike the scenario-element deletion, no active-status check is made, only the confirmation.
	 */
	public static void deleteRemoteControlElement(RvMy4DModule my4DModule, My4DynScenarioElement scenarioElt){
		
		RvMy4DPlanning my4DPlanning = my4DModule.getMy4DPlanning();
		
		String msg = "Voulez-vous vraiment supprimer l'objet Piloté?";
		int result = JOptionPane.showConfirmDialog(my4DModule, msg,
				"Suppression Objet Piloté", JOptionPane.YES_NO_OPTION);

		if (result == JOptionPane.YES_OPTION) {
			my4DPlanning.removeRemoteControlObject(scenarioElt);
		}

	}

	/**
	 * Opens the hook panel for the element without checking whether its scenario is active.
	 */
	public static void hoockTo(RvMy4DModule my4DModule, My4DynScenarioElement scenarioElt){
		
		My4DynScenario parent = (My4DynScenario)scenarioElt.getParent();
		My4DKinematicHookPanel panel = new My4DKinematicHookPanel("Gestion de l'Accrochage", my4DModule, scenarioElt);
		panel.setVisible(true);
		panel.pack();

	}

	public static void visualizationObjectManagement(RvMy4DModule my4DModule, My4DynScenarioElement scenarioElt) {
		My4DObjectVisualizationTimePanel panel = new My4DObjectVisualizationTimePanel("Gestion Visualisation de l'objet", my4DModule, scenarioElt);
		// The panel's sub-panels are created before it is shown.
		panel.createPanels();
		panel.setVisible(true);
		panel.pack();

	}

	/**
	 * Opens the pivot panel with no check on the scenario's active status.
	 */
	public static void pivotAddManagement(RvMy4DModule my4DModule, My4DynScenarioElement scenarioElt) {
		My4DPivotManagementPanel panel = new My4DPivotManagementPanel("Gestion de l'Ajout de Pivot", my4DModule, scenarioElt);
		panel.setVisible(true);
		panel.pack();

	}
	
	/**
	 * The planning makes the copy. The copy is added to the planning first and only then linked
	 * with its elements.
	 */
	public static  void copyScenario(RvMy4DPlanning my4DPlanning, My4DynScenario scenario) {
		
		My4DynScenario copyScenario = (My4DynScenario)my4DPlanning.copyScenario(scenario);
		my4DPlanning.addScenario(copyScenario, false);
		my4DPlanning.linkageScenarioWithElements(copyScenario);

	}

	/**
	 * Offers only the scenario filter and preselects a file named after the scenario. Writing
	 * happens only when the user approves.
	 */
	public static void exportScenario(RvMy4DModule my4DModule, My4DynScenario scenario) {
		try {

			RvFileChooser fdialog = new RvFileChooser();

			fdialog.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.fileSelection"));
			fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fdialog.setAcceptAllFileFilterUsed(false);
			fdialog.addChoosableFileFilter(RvMy4DModule.filter_Scenario);
			fdialog.setFileFilter(RvMy4DModule.filter_Scenario);

			// A relative name resolves against the current working directory of the JVM.
			File file = new File(scenario.getName());
			fdialog.setSelectedFile(file.getAbsoluteFile());
			
			int returnValue = fdialog.showDialog(my4DModule, RvTranslation.getString("RvElementGCFrame.ttc.export"));

			if (returnValue == JFileChooser.APPROVE_OPTION) {
				// ".scn" is appended unless the chosen name already ends with it.
				String filePath = fdialog.getSelectedFile().getAbsolutePath();
				// The test ignores case: "plan" becomes "plan.scn", while "Plan.SCN" stays as it
				// is.
				if (!filePath.toLowerCase().endsWith(".scn"))
					filePath += ".scn";
				try (FileOutputStream fos = new FileOutputStream(filePath);){
					// Only the file stream is a resource; closing it at the end of the try closes
					// the file under the counting stream.
					CountingDataOutputStream data_out = new CountingDataOutputStream(fos);
					scenario.exportBinary(data_out, "v1.2", "v1.4",null, false,null);
					System.out.println("Export Scenario done");
				} catch (Exception ex) {
					// Failures are logged and shown to the user. The stream is closed
					// by try-with-resources in every case.
					Rvlog.logger.error("Error in exporting scenario : " +Rvlog.toString(ex));
					JOptionPane.showMessageDialog(my4DModule, "Erreur lors de l'export du scénario.", "Erreur", JOptionPane.ERROR_MESSAGE);
				}

				fdialog.setVisible(true);
			}
		} finally {
		}


	}

	/**
	 * Refused while active; otherwise removed only after an explicit YES.
	 */
	public static void deleteScenario(RvMy4DModule my4DModule, My4DynScenario scenario){
		
		RvMy4DPlanning my4DPlanning = my4DModule.getMy4DPlanning();
		
		if (scenario.getActifStatut()) {
			// Gestion de la suppression impossible si le scénario est actif
			JOptionPane popup = new JOptionPane();           
			JOptionPane.showMessageDialog(my4DModule,
					"Scénario actif! : Suppression impossible",
					"Information",JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		String msg = "Voulez-vous vraiment supprimer le scénario?";
		int result = JOptionPane.showConfirmDialog(my4DModule, msg,
				"Suppression Scenario", JOptionPane.YES_NO_OPTION);
		if (result == JOptionPane.YES_OPTION) {
			my4DPlanning.removeScenario(scenario);
		}

	}

	/**
	 * Reverses activate. It clears the flag, unregisters the scenario from the animation manager,
	 * unlocks each element's animated object, and puts the objects back to their reference
	 * position.
	 */
	public static void deactivate(RvMy4DModule my4DModule, My4DynScenario scenario){
		scenario.setActifStatut(false);
		RvAnimationManager animationManager = my4DModule.getAnimationManager();
		animationManager.unregister(scenario);

		for (My4DynElement child : scenario.getChildren()){
			// Every child is cast to a scenario element; a child of another type throws
			// ClassCastException.
			My4DynScenarioElement elt = (My4DynScenarioElement)child;
			elt. animableObjectCapabilityReadOnly(false);
		}

		scenario.resetObjectToReferencePosition();
	}

	/**
	 * Sets the flag, compiles each element's kinematic settings and locks its animated object,
	 * then registers the scenario and resets the objects to the reference position.
	 */
	public static void activate(RvMy4DModule my4DModule, My4DynScenario scenario){

		scenario.setActifStatut(true);

		RvAnimationManager animationManager = my4DModule.getAnimationManager();

		// Unregistering before the loop means each activation starts from an unregistered
		// scenario. Registration follows only after every element is compiled and locked.
		animationManager.unregister(scenario);
		for (My4DynElement child : scenario.getChildren()){
			My4DynScenarioElement elt = (My4DynScenarioElement)child;
			elt.compilekinematicSetting();
			elt. animableObjectCapabilityReadOnly(true);
		}

		animationManager.register(scenario);
		scenario.resetObjectToReferencePosition();
	}
	
	/**
	 * Acts only while the animation manager reports a stopped status. Activation also needs no
	 * move conflict with the scenarios already active and a complete set of elements; deactivation
	 * has no further check.
	 */
	public static void activateScenario(RvMy4DModule my4DModule, My4DynScenario scenario, boolean activationStatus) { 

		RvAnimationManager animationManager = my4DModule.getAnimationManager();
		// While the player runs, the message names the requested operation, and nothing changes.
		if (!animationManager.getStopStatus() && !animationManager.getStopStatus()) {
			// Gestion impossible si le lecteur média est en cours de jeu
			JOptionPane popup = new JOptionPane();           
			JOptionPane.showMessageDialog(my4DModule,
					((activationStatus) ? "Activation": "Désactivation") + " impossible!\n"
							+ "Média Player en cours de jeu...\n"
							+ "Veuillez l'arrêter puis réessayer.",
							"Information",JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		RvMy4DPlanning my4DPlanning = my4DModule.getMy4DPlanning();

		if (activationStatus){

			// detection des colisionnements potentiels avec les scénarios déja activés
			ArrayList<RvMy4DMoveConflictElement> moveConflictList = my4DPlanning.detectMoveConflictForOneScenario(scenario);
			// The conflict check runs before the completeness check, so a conflicting scenario is
			// refused even if its elements are complete.
			if (!moveConflictList.isEmpty()){
				// des conflits existent -> activation impossible
				JOptionPane popup = new JOptionPane();           
				JOptionPane.showMessageDialog(my4DModule, "Scénario non activable: au moins un conflit de mouvement avec les scénarios en cours", "Information",JOptionPane.INFORMATION_MESSAGE);
				return;
			} // boucler sur les scenario element contrôlant un obket non null et s'il en detecter un c la bronc
			// The first element without an animated object or a kinematic aborts the whole
			// activation. Because activate runs only after this loop, no element is changed on
			// refusal.
			for (My4DynElement child : scenario.getChildren()){
				My4DynScenarioElement elt = (My4DynScenarioElement)child;
				if (elt.getTransformableItem() == null || elt.getKinematic() == null) { // activation impossible --> popup
					JOptionPane popup = new JOptionPane();           
					JOptionPane.showMessageDialog(my4DModule, "Scénario non activable: au moins un scénarioElement incomplet. Vérifier la présence d'un objet animé et/ou d'une cinématique", "Information",JOptionPane.INFORMATION_MESSAGE);
					return;
				}

			}

			activate(my4DModule, scenario); // Activation du scenario piloté

		}else{ // désactivation du scénario piloté

			deactivate(my4DModule, scenario);
		}

		// Reached only after an actual activation or deactivation; every refusal returns before
		// it.
		my4DModule.setAnimationManagerBounds();
	}


	/**
	 * Does nothing for a null element. Otherwise it scrolls so the element's row sits mid-height,
	 * centres the calendar on its start date at a granularity chosen from its duration, switches
	 * to the scenario planning tab and selects the element.
	 */
	public static void locateDynElementInPlanning(RvMy4DModule my4DModule, My4DynElement dynElt) {

		RvMy4DPlanning myPlanning = my4DModule.getMy4DPlanning();
		RvPanelScenarioPlanning panelPlanning = my4DModule.getPanelScenarioPlanning();
		Calendar calendar =  panelPlanning.getCalendar();
		RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity = panelPlanning.getPlanningDisplayGranularity();
		RvMy4DynScenarioPlanningSelectionContext selectionContext = (RvMy4DynScenarioPlanningSelectionContext)panelPlanning.selectionContext();

		if (dynElt != null){
			int pos = dynElt.getPosY() - RvPanelTaskPlanning.HORIZONTAL_HEARDER_LINE_POS2;
			int middle = (my4DModule.getHeight() / 2);
			// Example: if the position minus the header offset is 700 and the module is 400 high,
			// the scrollbar is set to 700 - 200 = 500.
			my4DModule.getScrollPane().getVerticalScrollBar().setValue(pos - middle);
			calendar.setTime(dynElt.getStartDate().getTime());
			UnitOfTime durationUnit = RvMy4DHelper.getDurationUnit((long) dynElt.getDuration());
			planningDisplayGranularity.m_displayGranularity = RvPanelTaskPlanning.DisplayGranularity.fromTimeUnit(durationUnit);
			// Moving back half the column count puts the start date in the middle. With 20 columns
			// the calendar moves 10 columns earlier.
			panelPlanning.moveCalendar(calendar, planningDisplayGranularity.m_displayGranularity, -planningDisplayGranularity.m_numberOfColumn / 2);

			// The map must contain this key; a missing key gives null, and unboxing it to int
			// throws NullPointerException.
			int tabId = my4DModule.getTabbedPaneIdHashMap().get("scenarioPlanning");
			my4DModule.getTabPane().setSelectedIndex(tabId);
			// The element becomes the planning panel's current selection.
			selectionContext.m_selectedMy4DynElt = dynElt;
		}
	}

	/**
	 * Shows the planning of one scenario in its own window, with a new panel sized to the full
	 * planning height and shown in a vertically scrolling view.
	 */
	public static  void displayScenarioPlanningForSelectedScenario(RvMy4DModule my4DModule, My4DynScenario scenario) {

		RvMy4DPlanning my4DPlanning = my4DModule.getMy4DPlanning();
		// Réinitialisation du pannel scenario planning
		RvPanelScenarioPlanning panelScenarioPlanning = null;
		JScrollPane panelScenarioPlanningScrollPane = null;
		// Y positions are updated before the panel is built, so the full height read below
		// reflects them.
		my4DPlanning.updateScenarioYPosition(scenario);

		panelScenarioPlanning = new RvPanelScenarioPlanning(my4DModule, scenario);
		panelScenarioPlanningScrollPane = new JScrollPane(panelScenarioPlanning);
		panelScenarioPlanningScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		panelScenarioPlanningScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS); 

		// The panel keeps a reference to its own scroll pane.
		panelScenarioPlanning.setScrollPane(panelScenarioPlanningScrollPane);

		int planningFullHeight = panelScenarioPlanning.getPlanningFullHeight();
		Dimension dim = new Dimension(my4DModule.getWidth(), planningFullHeight);

		panelScenarioPlanningScrollPane.getVerticalScrollBar().setUnitIncrement(RvMy4DModule.verticalScrollUnitIncrement);
		panelScenarioPlanning.setPreferredSize(dim);

		JFrame frame = new JFrame("Planning du scénario: " + scenario.getName());
		// Closing disposes only this frame; the rest of the application keeps running.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		frame.getContentPane().add(panelScenarioPlanningScrollPane, BorderLayout.CENTER);
		// The frame also asks for the full planning height, and the always-shown vertical
		// scrollbar handles anything the screen cannot fit.
		frame.setPreferredSize(dim);
		frame.pack();
		frame.setVisible(true);


	}
}
