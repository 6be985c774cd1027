package view.gen;

import app.deitem.RvDEItem;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.util.Pair;

import octree.RvOctreeContext;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;

import util.logging.Rvlog;

/**
 * The part of a canvas scene that shows one project: the branch groups of its displayed items and
 * one group per shown octree context, all under one branch group.
 */
public class RvScenegraphLight {

	private final RvCanvas3D m_canvas;
	private final IRvProject m_project;
	private final BranchGroup m_root;
	private final BranchGroup m_itemsGroup = RvScenegraphHelper.createBG("ITEMS");
	private final BranchGroup m_octreesGroup = RvScenegraphHelper.createBG("OCTREES");
	/**
	 * changed under this lock, copied by shapeManagers under the map's own lock only: the item display
	 * updater reads the selection holding this lock, the selection's listeners read here holding the
	 * selection's lock
	 */
	private final Map<RvDEItem, RvDEItemShapeManager> m_displayed = java.util.Collections.synchronizedMap(new LinkedHashMap<>());
	private final Map<RvOctreeContext, octree.RvOctreeContextGroup> m_octreeGroups = new HashMap<>();

	RvScenegraphLight(RvCanvas3D canvas, IRvProject project) {
		m_canvas = canvas;
		m_project = project;
		m_root = RvScenegraphHelper.createBG("SCENEGRAPH " + (project == null ? "" : project.toString()));
		m_root.addChild(m_itemsGroup);
		m_root.addChild(m_octreesGroup);
	}

	public IRvProject project() { return m_project; }

	BranchGroup root() { return m_root; }

	/* ----------------------------------------------------------------------------- items */

	/** the branch groups of the displayed items, by item; the stations (shown apart, by showStations) are not among them */
	public synchronized Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> getCurrentlyDisplayedItemBranchGroups() {
		Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> res = new LinkedHashMap<>();
		m_displayed.forEach((item, mgr) -> { if (!(item instanceof object.misc.RvPovItem)) res.put(item, mgr.itemBranchGroup); });
		return res;
	}

	public Collection<RvDEItemShapeManager> shapeManagers() { synchronized (m_displayed) { return new ArrayList<>(m_displayed.values()); } }

	public synchronized boolean isDisplayed(RvDEItem item) { return m_displayed.containsKey(item); }

	public synchronized int nbItems() { return m_displayed.size(); }

	/**
	 * Builds and shows the shapes of the item, unless it is shown already.
	 *
	 * @return the count of triangles shown, plus those of the item
	 */
	public int addItemImmediateLight(RvDEItem item, int nbTriangles, boolean bRedraw) {
		if (item == null || isDisplayed(item))
			return nbTriangles;
		// the shapes are built outside this lock: building reads the selection, whose manager holds
		// its own lock while it tells the views (a selection made as the item was being shown
		// deadlocked the program)
		RvDEItemShapeManager mgr;
		try {
			mgr = RvScenegraphHelper.createItemShapeManager(item, m_canvas);
		} catch (RuntimeException e) {
			Rvlog.logger.error("cannot build the shape of " + item + ": " + Rvlog.toString(e));
			return nbTriangles;
		}
		if (mgr == null || mgr.itemBranchGroup == null)
			return nbTriangles;
		synchronized (this) {
			if (m_displayed.containsKey(item))
				return nbTriangles;
			m_itemsGroup.addChild(mgr.itemBranchGroup);
			m_displayed.put(item, mgr);
		}
		if (bRedraw)
			m_canvas.redraw();
		return nbTriangles + item.nbTriangles3DInShape();
	}

	/** @return the count of triangles taken off */
	public synchronized int removeDisplayedItemsImmediateLight(List<Pair<RvDEItem, RvDEItem.RvDEItemBranchGroup>> items,
			boolean bRedraw) {
		int removed = 0;
		for (Pair<RvDEItem, RvDEItem.RvDEItemBranchGroup> p : items) {
			RvDEItemShapeManager mgr = m_displayed.remove(p.getKey());
			BranchGroup bg = mgr != null ? mgr.itemBranchGroup : p.getValue();
			if (bg != null)
				bg.detach();
			if (p.getKey() != null)
				removed += p.getKey().nbTriangles3DInShape();
		}
		if (bRedraw)
			m_canvas.redraw();
		return removed;
	}

	public synchronized boolean removeItem(RvDEItem item) {
		RvDEItemShapeManager mgr = m_displayed.remove(item);
		if (mgr == null)
			return false;
		mgr.itemBranchGroup.detach();
		return true;
	}

	/** Shows exactly these items. */
	public void setItemsDisplayed(Set<RvDEItem> items) {
		List<Pair<RvDEItem, RvDEItem.RvDEItemBranchGroup>> toRemove = new ArrayList<>();
		m_displayed.forEach((item, mgr) -> {
			if (items == null || !items.contains(item))
				toRemove.add(new Pair<>(item, mgr.itemBranchGroup));
		});
		removeDisplayedItemsImmediateLight(toRemove, false);
		if (items != null)
			for (RvDEItem item : items)
				addItemImmediateLight(item, 0, false);
	}

	/** Rebuilds the shapes of the displayed items of these types (every item for null or empty). */
	public synchronized void updateItemsOfType(List<Integer> types, int actionMask) {
		for (RvDEItemShapeManager mgr : m_displayed.values()) {
			if (types != null && !types.isEmpty() && !types.contains(mgr.item.type()))
				continue;
			if (actionMask == 8)
				mgr.item.updateAppearance(mgr);
			else
				mgr.item.updateShapeManager(mgr, actionMask);
		}
	}

	/** Rebuilds every displayed item from scratch. */
	public void refreshItems() {
		Set<RvDEItem> items;
		synchronized (this) { items = new java.util.LinkedHashSet<>(m_displayed.keySet()); }
		setItemsDisplayed(null);
		setItemsDisplayed(items);
	}

	/** The item branch groups must all hang under the items group; strays are reported. */
	public synchronized boolean rootBranchGroupSanityCheck() {
		boolean ok = true;
		for (RvDEItemShapeManager mgr : m_displayed.values()) {
			if (m_itemsGroup.indexOfChild(mgr.itemBranchGroup) < 0) {
				Rvlog.logger.debug("item branch group not attached: " + mgr.item);
				ok = false;
			}
		}
		return ok;
	}

	/** Branch groups under the items group that no displayed item owns (left from an earlier build) are detached. */
	public synchronized int identifyAndDetachRepDuplicates() {
		List<Node> strays = new ArrayList<>();
		java.util.Set<Node> owned = new java.util.HashSet<>();
		for (RvDEItemShapeManager mgr : m_displayed.values())
			owned.add(mgr.itemBranchGroup);
		for (int i = 0; i < m_itemsGroup.numChildren(); i++) {
			Node n = m_itemsGroup.getChild(i);
			if (!owned.contains(n))
				strays.add(n);
		}
		for (Node n : strays)
			if (n instanceof BranchGroup)
				((BranchGroup) n).detach();
		return strays.size();
	}

	/* ----------------------------------------------------------------------------- octrees */

	/** the group the nodes of this octree context hang on, made on first use */
	public synchronized octree.RvOctreeContextGroup getOctreeGroup(RvOctreeContext context) {
		return m_octreeGroups.computeIfAbsent(context, c -> {
			octree.RvOctreeContextGroup bg = new octree.RvOctreeContextGroup(c);
			m_octreesGroup.addChild(bg);
			return bg;
		});
	}

	/** Shows the octree context in the canvas of this scenegraph. */
	public void addOctreeContext(RvOctreeContext context, boolean bUpdate) {
		if (context == null)
			return;
		getOctreeGroup(context);
		m_canvas.octreeTask().addOctreeContext(context, bUpdate);
	}

	/** Adds, by context, the octree nodes whose branch groups hang under the octree groups. */
	synchronized void collectDisplayedOctreeNodes(Map<RvOctreeContext, List<octree.RvPointCloudOctreeNode>> res) {
		m_octreeGroups.forEach((ctx, bg) -> {
			for (int i = 0; i < bg.numChildren(); i++) {
				Object data = bg.getChild(i).getUserData();
				if (data instanceof octree.RvPointCloudOctreeNode) {
					List<octree.RvPointCloudOctreeNode> nodes = res.computeIfAbsent(ctx, c -> new ArrayList<>());
					if (!nodes.contains(data))
						nodes.add((octree.RvPointCloudOctreeNode) data);
				}
			}
		});
	}

	public synchronized List<RvOctreeContext> octreeContexts() { return new ArrayList<>(m_octreeGroups.keySet()); }

	/** Takes every item and every octree context off the canvas. */
	public void removeAllItemsAndOctreeContextsLight() {
		List<RvOctreeContext> contexts;
		synchronized (this) {
			setItemsDisplayed(null);
			contexts = new ArrayList<>(m_octreeGroups.keySet());
			for (BranchGroup bg : m_octreeGroups.values())
				bg.detach();
			m_octreeGroups.clear();
		}
		if (!contexts.isEmpty())
			m_canvas.octreeTask().removeOctreeContexts(contexts, true);
	}
}
