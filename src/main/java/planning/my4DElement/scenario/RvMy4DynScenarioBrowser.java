/*
 * Shows the scenarios of a scenario structure as a tree table, with one row per scenario and one
 * per scenario element, and keeps it in step with that structure. The structure calls the listener
 * methods here. Each refresh rebuilds the whole table from
 * m_structure.toTreeTableUserObjectStructure() and then clears the selection, unless the
 * action-initiator flag is set, in which case every handler returns at once. Mouse presses push
 * the clicked element's 3D item into the current RvSelectionManager, and a right click opens a
 * popup menu chosen by row type and column. locateDynEltInScenarioTab lets other code select a
 * scenario or element and bring the scenarios tab to the front.
 */
package planning.my4DElement.scenario;

import algo.IRvElement4D;

import app.appstate.RvSelectionManager;
import app.de.RvDEElement;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JTabbedPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import planning.RvMy4DModule;
import planning.helper.IRvTopChrono;
import planning.my4DElement.kinematics.My4DynKinematic;

import tuples.Points;

import util.components.filterbox.RvStructureFilterListener;
import util.components.popup.RvPopupMenu;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvConfigurationManager;

import view.pov.IRvMenuProvider;

/**
 * **************************************************************************************************************
 * Description: Browser qui affiche les informations de tous les scénarios 3D créés
 * **************************************************************************************************************
 */
public class RvMy4DynScenarioBrowser extends RvTreeTable implements RvMy4DynScenarioStructureListener, RvStructureFilterListener, ActionListener {
	/**
	 * Field name the model must report for the task progress column; the constructors compare it
	 * with aModel.getFieldNames() by exact, case-sensitive equality.
	 */
	private static final String taskProgressMethodName = "getTaskProgress";
	/**
	 * Source of every rebuild; both constructors assign it only after the superclass constructor
	 * has run, so it is still null during that call.
	 */
	private RvMy4DynScenarioStructure m_structure = null;
	/**
	 * qui dit que cette classe est la source de l'évènement de changement de la structure
	 * donc la source de la modification du document.
	 */
	private boolean m_isActionInitiator = false;


	@Override
	public void setActionInitiator(boolean val) {
		// While true, structureModified, structureModifiedLight, scenarioCreated, scenarioModified
		// and scenarioDeleted all return without touching the table.
		m_isActionInitiator = val;
	}


	@Override
	public boolean isActionInitiator() {
		return m_isActionInitiator;
	}


	//----------------------------------------------------------------------------------------------------------------------
	//
	//	ACCESSEURS
	//
	//----------------------------------------------------------------------------------------------------------------------
	/**
	 * colonne d'état de la tache associée au scénario
	 */
	private int m_taskProgressColumnId = -1;


	/**
	 * Returns -1 when no model field is named getTaskProgress, so callers must check the value
	 * before using it as a column index.
	 */
	public int taskProgressColumnIndex() {
		return m_taskProgressColumnId;
	}


	//----------------------------------------------------------------------------------------------------------------------
	//
	//	CONSTRUCTEURS
	//
	//----------------------------------------------------------------------------------------------------------------------
	public RvMy4DynScenarioBrowser(RvMy4DynScenarioStructure structure,
			RvTreeTableModel aModel,
			String[] tableStructure,
			RvConfigurationManager resourceManager,
			boolean bSortable,
			int tableRowHeight,
			RvConfigurationManager columnRendererLinkManager,
			RvConfigurationManager columnWidthManager,
			ArrayList<RvConfigurationManager> tableTitleRenderer,
			RvConfigurationManager rendererManager) {
		super(aModel, resourceManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager, tableTitleRenderer, rendererManager);

		// Scans every field name without breaking, so if the name appears twice the last index
		// wins; e.g. fields {getName, getTaskProgress, getTaskProgress} give 2.
		String[] fieldNames = aModel.getFieldNames();
		for(int i = 0 ; i < fieldNames.length ; i++) {
			if(fieldNames[i].equals(taskProgressMethodName)) {
				m_taskProgressColumnId = i;
			}
		}

		m_structure = structure;
	}


	//----------------------------------------------------------------------------------------------------------------------


	public RvMy4DynScenarioBrowser(RvMy4DynScenarioStructure structure,
			RvTreeTableModel aModel,
			TreeCellRenderer cellRenderer,
			int tableRowHeight) {
		super(aModel, cellRenderer, tableRowHeight);

		// Same column lookup as the first constructor; the index stays -1 when the field is
		// absent.
		String[] fieldNames = aModel.getFieldNames();
		for(int i = 0 ; i < fieldNames.length ; i++) {
			if(fieldNames[i].equals(taskProgressMethodName)) {
				m_taskProgressColumnId = i;
			}
		}

		m_structure = structure;
	}

	//----------------------------------------------------------------------------------------------------------------------
	//
	//	INTERACTION
	//
	//----------------------------------------------------------------------------------------------------------------------
	/**
	 * selectionne l'element de dyn donnée en parametre d'une scenario dans l'onglet des scénarios
	 *
	 * @param clientModule
	 * @param dynElt
	 */
	public void locateDynEltInScenarioTab(RvMy4DModule clientModule, My4DynElement dynElt) {

		// If either argument is null, nothing is selected and the tab is not switched.
		if(dynElt == null || clientModule == null) {
			return;
		}

		// Only the rows the table currently reports are scanned; the first row whose component is
		// dynElt is selected and expanded, and that ends the scan.
		for(int i = 0 ; i < getRowCount() ; i++) {

			TreePath path = getPathForRow(i);
			RvTreeTableNode node = (RvTreeTableNode) path.getLastPathComponent();
			RvTreeTableUserObject rvTreeTableUserObject = node.getTreeTableUserObject();

			// A row holds either a scenario or a scenario element; dynElt is compared with each
			// kind by reference, not by equals.
			if(rvTreeTableUserObject.getTreeTableComponent() instanceof My4DynScenario) {
				My4DynScenario currentScenario = (My4DynScenario) rvTreeTableUserObject.getTreeTableComponent();
				if(currentScenario == dynElt) {
					setRowSelectionInterval(i, i);
					expandPath(path);
					break;
				}

			} else {
				if(rvTreeTableUserObject.getTreeTableComponent() instanceof My4DynScenarioElement) {
					My4DynScenarioElement currentScenarioElt = (My4DynScenarioElement) rvTreeTableUserObject.getTreeTableComponent();
					if(currentScenarioElt == dynElt) {
						//je le selectionne
						setRowSelectionInterval(i, i);
						expandPath(path);
						break;
					}
				}
			}
		}

		// The tab switch runs whether or not a row matched, using the index the module registered
		// under the key Scénarios.
		HashMap<String, Integer> tabbedPaneIdHashMap = clientModule.getTabbedPaneIdHashMap();
		JTabbedPane tabPane = clientModule.getTabPane();
		tabPane.setSelectedIndex(tabbedPaneIdHashMap.get("Scénarios"));
	}


	@Override
	public void valueChanged(TreeSelectionEvent e) {
		// Keeps the inherited selection fields pointing at the lead path of the new selection;
		// when the selection is cleared, both become null.
		m_selectedTreePath = e.getNewLeadSelectionPath();
		if(m_selectedTreePath == null) {
			m_selectedNode = null;
			return;
		}
		m_selectedNode = (RvTreeTableNode) m_selectedTreePath.getLastPathComponent();
	}


	@Override
	public void keyPressed(KeyEvent e) {}


	@Override
	public void keyReleased(KeyEvent e) {}


	@Override
	public void keyTyped(KeyEvent e) {}


	@Override
	public void actionPerformed(ActionEvent e) {
	}


	@Override
	protected void actionToPerformBeforeFilter() {

		// Deselects every element in the current selection manager before filtering; this step is
		// skipped when no selection manager is current.
		if(RvSelectionManager.getCurrent() != null) {
			RvSelectionManager.getCurrent().deselectAllElements();
		}
	}


	/**
	 * Met à jour la structure
	 */
	@Override
	public void structureModified(RvMy4DynScenarioStructureEvent e) {

		if(isActionInitiator()) {
			return;
		}

		// Rebuilds the whole tree from the structure rather than patching one row, then removes
		// every selected path, so nothing stays selected in the table after a structure change.
		RvTreeTableUserObjectStructure treeTableObjectStructure = m_structure.toTreeTableUserObjectStructure();
		update(treeTableObjectStructure, true, true);

		TreeSelectionModel selectionModel = getTreeSelectionModel();
		TreePath[] selectedPaths = selectionModel.getSelectionPaths();
		selectionModel.removeSelectionPaths(selectedPaths);
	}


	@Override
	public void structureModifiedLight(RvMy4DynScenarioStructureEvent e) {

		if(isActionInitiator()) {
			return;
		}

		// A light change only repaints, keeping the current rows and selection.
		repaint();
	}


	/**
	 * Un scénario a été créé
	 */
	@Override
	public void scenarioCreated(RvMy4DynScenarioStructureEvent e) {

		if(isActionInitiator()) {
			return;
		}

		// Same full rebuild and selection clearing as structureModified; the event's data is not
		// read.
		RvTreeTableUserObjectStructure treeTableObjectStructure = m_structure.toTreeTableUserObjectStructure();
		update(treeTableObjectStructure, true, true);

		TreeSelectionModel selectionModel = getTreeSelectionModel();
		TreePath[] selectedPaths = selectionModel.getSelectionPaths();
		selectionModel.removeSelectionPaths(selectedPaths);
	}


	/**
	 * Un scénario a été modifié
	 */
	@Override
	public void scenarioModified(RvMy4DynScenarioStructureEvent e) {

		if(isActionInitiator()) {
			return;
		}

		// Same full rebuild and selection clearing as structureModified; the event's data is not
		// read.
		RvTreeTableUserObjectStructure treeTableObjectStructure = m_structure.toTreeTableUserObjectStructure();
		update(treeTableObjectStructure, true, true);

		TreeSelectionModel selectionModel = getTreeSelectionModel();
		TreePath[] selectedPaths = selectionModel.getSelectionPaths();
		selectionModel.removeSelectionPaths(selectedPaths);
	}


	/**
	 * Temporary scenario changes do not refresh the table.
	 */
	@Override
	public void scenarioModifiedTemporary(RvMy4DynScenarioStructureEvent e) {}


	/**
	 * Un scénario a été supprimé
	 */
	@Override
	public void scenarioDeleted(RvMy4DynScenarioStructureEvent e) {

		if(isActionInitiator()) {
			return;
		}

		// Same full rebuild and selection clearing as structureModified, now without the deleted
		// scenario.
		RvTreeTableUserObjectStructure treeTableObjectStructure = m_structure.toTreeTableUserObjectStructure();
		update(treeTableObjectStructure, true, true);

		TreeSelectionModel selectionModel = getTreeSelectionModel();
		TreePath[] selectedPaths = selectionModel.getSelectionPaths();
		selectionModel.removeSelectionPaths(selectedPaths);
	}


	@Override
	protected Runnable updateSelectionPathFunction() {
		// Returns an empty task, so whatever the superclass runs to update the selection path does
		// nothing for this browser.
		return () -> {
		};
	}


	/**
	 * Sélectionne l'élément cliqué et ouvre, au clic droit, le menu contextuel correspondant à la colonne
	 */
	@Override
	public void mousePressed(MouseEvent e) {


		// The coordinates are kept as floats and cast back to int for each popup, which places the
		// menu at the press point in the source component's coordinates.
		final Points.Point2f mousePosition = new Points.Point2f(e.getX(), e.getY());

		Point point = new Point(e.getX(), e.getY());
		int row = this.rowAtPoint(point);
		int column = this.columnAtPoint(point);
		final TreePath path = this.getPathForRow(row);
		// When the pressed row has no tree path, the press is ignored.
		if(path == null) {
			return;
		}
		RvTreeTableNode node = (RvTreeTableNode) path.getLastPathComponent();
		RvTreeTableUserObject rvTreeTableUserObject = node.getTreeTableUserObject();


		// For any button, pressing a scenario element row selects its transformable item globally
		// when that item is an RvDEElement; scenario rows select nothing.
		if(rvTreeTableUserObject.getTreeTableComponent() instanceof My4DynScenarioElement) {

			My4DynScenarioElement my4DynScenarioElement = (My4DynScenarioElement) rvTreeTableUserObject.getTreeTableComponent();
			IRvElement4D transformableItem = my4DynScenarioElement.getTransformableItem();
			if(transformableItem instanceof RvDEElement) {
				RvSelectionManager.getCurrent().selectElement((RvDEElement) transformableItem);
			}
		}

		// Only the right button opens menus; left, middle and other buttons stop after the
		// selection step above.
		switch (e.getButton()) {

		case MouseEvent.BUTTON1:
			break;

		case MouseEvent.BUTTON3:

			if(rvTreeTableUserObject.getTreeTableComponent() instanceof My4DynScenario) {

				My4DynScenario scenario = (My4DynScenario) rvTreeTableUserObject.getTreeTableComponent();

				// Column 3 shows the menu of the anchored task, but only if that task also
				// implements IRvMenuProvider; column 0 shows the scenario's own menu; other
				// columns show nothing.
				if(column == 3) {

					IRvTopChrono task = scenario.getTopChronoAnchor();
					if(task instanceof IRvMenuProvider menuProvider) {
						RvPopupMenu popupMenu = new RvPopupMenu(menuProvider, this);
						popupMenu.show(e.getComponent(), (int) mousePosition.x, (int) mousePosition.y);
					}

				} else if(column == 0) {

					IRvMenuProvider menuProvider = scenario;
					RvPopupMenu popupMenu = new RvPopupMenu(menuProvider, this);
					popupMenu.show(e.getComponent(), (int) mousePosition.x, (int) mousePosition.y);

				}

			} else if(rvTreeTableUserObject.getTreeTableComponent() instanceof My4DynScenarioElement) {

				My4DynScenarioElement scenarioElt = (My4DynScenarioElement) rvTreeTableUserObject.getTreeTableComponent();

				// Element columns map to menus: 0 for the element, 1 for its transformable item, 2
				// for its kinematic; null items and other columns show nothing.
				if(column == 0) {

					IRvMenuProvider menuProvider = scenarioElt;
					RvPopupMenu popupMenu = new RvPopupMenu(menuProvider, this);
					popupMenu.show(e.getComponent(), (int) mousePosition.x, (int) mousePosition.y);

				} else if(column == 1) {

					IRvElement4D transforItem = scenarioElt.getTransformableItem();
					if(transforItem != null) {
						IRvMenuProvider menuProvider = transforItem;
						RvPopupMenu popupMenu = new RvPopupMenu(menuProvider, this);
						popupMenu.show(e.getComponent(), (int) mousePosition.x, (int) mousePosition.y);
					}
				} else if(column == 2) {

					My4DynKinematic kinematic = scenarioElt.getKinematic();

					if(kinematic != null) {
						IRvMenuProvider menuProvider = kinematic;
						RvPopupMenu popupMenu = new RvPopupMenu(menuProvider, this);
						popupMenu.show(e.getComponent(), (int) mousePosition.x, (int) mousePosition.y);
					}

				}
			}
			break;

		case MouseEvent.BUTTON2:

		default:
			break;
		}

	}

}
