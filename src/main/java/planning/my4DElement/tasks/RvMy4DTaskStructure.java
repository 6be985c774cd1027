/*
 * Listens to planning events and turns its task list into a tree for the registered browsers: a
 * root holding null, one subtree per top-level task and one leaf per child of that task. Import
 * events may replace the task list with the event's "TASKS" value; imports, activity changes and
 * structure changes make every browser rebuild, light structure changes only repaint them, and the
 * remaining events are ignored.
 */
package planning.my4DElement.tasks;

import app.appstate.RvAppState;

import java.util.ArrayList;

import planning.RvMy4DPlanning;
import planning.RvMy4DPlanningEvent;
import planning.RvMy4DPlanningListener;

import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;

/**
 * The tasks shown in the task tab: a root, one node per business of the planning and, under each,
 * its activities. The browsers registered here are rebuilt when the planning's tasks change.
 */
public class RvMy4DTaskStructure implements RvMy4DPlanningListener {
	protected RvMy4DPlanning m_planning;
	protected RvAppState appState;
	protected ArrayList<My4DTask> m_tasks;
	/**
	 * Each browser appears at most once, since addListener skips one already registered.
	 */
	private final ArrayList<RvMy4DTaskBrowser> m_browsers = new ArrayList<RvMy4DTaskBrowser>();

	public RvMy4DTaskStructure(RvMy4DPlanning planning, RvAppState appState, ArrayList<My4DTask> tasks) {
		m_planning = planning;
		this.appState = appState;
		m_tasks = tasks;
	}

	public RvAppState appState() {
		return appState;
	}

	public RvMy4DPlanning getMy4DPlanning() {
		return m_planning;
	}

	public void addListener(RvMy4DTaskBrowser browser) {
		if (!m_browsers.contains(browser)) {
			m_browsers.add(browser);
		}
	}

	public void removeListener(RvMy4DTaskBrowser browser) {
		m_browsers.remove(browser);
	}

	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure() {
		RvTreeTableUserObjectStructure tree = new RvTreeTableUserObjectStructure();
		tree.setMe(new RvTreeTableUserObject(null));
		// With a null task list the tree is a root with no children.
		if (m_tasks != null) {
			for (My4DTask task : m_tasks) {
				RvTreeTableUserObjectStructure subTree = new RvTreeTableUserObjectStructure();
				subTree.setMe(new RvTreeTableUserObject(task));
				// Only two levels are built: children of these children are not added.
				for (My4DTask child : task.getChildren()) {
					RvTreeTableUserObjectStructure leaf = new RvTreeTableUserObjectStructure();
					leaf.setMe(new RvTreeTableUserObject(child));
					subTree.addSubTree(leaf);
				}
				tree.addSubTree(subTree);
			}
		}
		return tree;
	}

	private void rebuild() {
		// Iterates over a copy, so a browser that registers or unregisters during
		// structureModified does not disturb the loop.
		for (RvMy4DTaskBrowser browser : new ArrayList<RvMy4DTaskBrowser>(m_browsers)) {
			browser.structureModified();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void planningImported(RvMy4DPlanningEvent e) {
		Object tasks = e.getEventData("TASKS");
		// Without a "TASKS" value the previous list is kept; the cast checks only that the value
		// is an ArrayList, not its elements.
		if (tasks != null) {
			m_tasks = (ArrayList<My4DTask>) tasks;
		}
		rebuild();
	}

	@Override
	public void my4DDataImported(RvMy4DPlanningEvent e) {
		// A data import is handled exactly like a planning import.
		planningImported(e);
	}

	@Override public void activityModified(RvMy4DPlanningEvent e) {rebuild();}
	@Override public void activitiesModified(RvMy4DPlanningEvent e) {rebuild();}
	@Override public void structureModified(RvMy4DPlanningEvent e) {rebuild();}
	@Override public void structureModifiedLight(RvMy4DPlanningEvent e) {
		// Repaints without rebuilding, so rows and selection are kept.
		for (RvMy4DTaskBrowser browser : m_browsers) {
			browser.repaint();
		}
	}

	// Other planning events do not change the tasks.
	@Override public void volumeCreated(RvMy4DPlanningEvent e) {}
	@Override public void volumeModified(RvMy4DPlanningEvent e) {}
	@Override public void volumeDeleted(RvMy4DPlanningEvent e) {}
	@Override public void scenarioCreated(RvMy4DPlanningEvent e) {}
	@Override public void scenarioModified(RvMy4DPlanningEvent e) {}
	@Override public void scenarioDeleted(RvMy4DPlanningEvent e) {}
	@Override public void scenariosModified(RvMy4DPlanningEvent e) {}
	@Override public void kinematicCreated(RvMy4DPlanningEvent e) {}
	@Override public void kinematicModified(RvMy4DPlanningEvent e) {}
	@Override public void kinematicDeleted(RvMy4DPlanningEvent e) {}
	@Override public void itemModified(RvMy4DPlanningEvent e) {}
	@Override public void animatedObjectCreated(RvMy4DPlanningEvent e) {}
	@Override public void animatedObjectModified(RvMy4DPlanningEvent e) {}
	@Override public void animatedObjectDeleted(RvMy4DPlanningEvent e) {}
	@Override public void remoteControlObjectCreated(RvMy4DPlanningEvent e) {}
	@Override public void remoteControlObjectModified(RvMy4DPlanningEvent e) {}
	@Override public void remoteControlObjectDeleted(RvMy4DPlanningEvent e) {}
}
