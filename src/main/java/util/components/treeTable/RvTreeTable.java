package util.components.treeTable;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.TreeTableNode;

import util.browser.IRvStructure;
import util.components.RvIconHelper;
import util.components.filterbox.RvFilterBox;
import util.components.filterbox.RvStructureFilterListener;
import util.components.popup.RvPopupMenu;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import view.pov.IRvMenuProvider;

/**
 * The tree table every browser is built on (SwingX {@link JXTreeTable}). It shows a
 * {@link RvTreeTableModel}, keeps the selected node, rebuilds itself from a new structure while
 * keeping the open rows, filters its rows for a {@link RvFilterBox}, shows the contextual menu of
 * a row, and drags rows as {@link RvTreeTableUserObject}.
 */
public class RvTreeTable extends JXTreeTable implements RvStructureFilterListener, TreeSelectionListener, KeyListener, MouseListener, DropTargetListener
{
	private static final long serialVersionUID = 1L;

	protected TreePath m_selectedTreePath = null;
	protected RvTreeTableNode m_selectedNode = null;
	protected IRvStructure m_structure = null;

	private boolean m_bActionInitiator = false;
	/**
	 * The filter in force, or null; kept across rebuilds.
	 */
	private Predicate<RvTreeTableUserObject> m_filter = null;
	private boolean m_bFilteringEnabled = true;

	public RvTreeTable(RvTreeTableModel model, RvConfigurationManager resourceManager, boolean bSortable, int tableRowHeight,
		RvConfigurationManager columnRendererLinkManager, RvConfigurationManager columnWidthManager,
		List<RvConfigurationManager> tableTitleRenderer, RvConfigurationManager rendererManager)
	{
		super(model);
		init(tableRowHeight);
		configure(model, resourceManager, columnRendererLinkManager, columnWidthManager, tableTitleRenderer, rendererManager);
	}

	public RvTreeTable(RvTreeTableModel model, TreeCellRenderer cellRenderer, int tableRowHeight)
	{
		super(model);
		init(tableRowHeight);
		if (cellRenderer != null)
			setTreeCellRenderer(cellRenderer);
	}

	/**
	 * The columns are read from browserTableMaps under keyParse, "column;column..." (see
	 * {@link RvTreeTableHelper}); one name column when missing.
	 */
	public RvTreeTable(IRvStructure structure, RvConfigurationManager browserTableMaps, RvConfigurationManager resourceManager, String keyParse)
	{
		this(new RvTreeTableModel(structure == null ? null : structure.toTreeTableUserObjectStructure(true), tableStructure(browserTableMaps, keyParse)),
			resourceManager, false, 20, RvTreeTableHelper.getColumnRendererLinkManager(tableStructure(browserTableMaps, keyParse)),
			RvTreeTableHelper.getColumnWidthManager(tableStructure(browserTableMaps, keyParse)), new ArrayList<>(), null);
		m_structure = structure;
	}

	private static String[] tableStructure(RvConfigurationManager maps, String key)
	{
		final String s = maps == null || key == null ? null : maps.getString(key, null);
		if (s == null || s.trim().isEmpty())
			return new String[] { "header: Name, field: name" };
		return s.split(";");
	}

	private void init(int tableRowHeight)
	{
		setRootVisible(false);
		setShowsRootHandles(true);
		if (tableRowHeight > 0)
			setRowHeight(tableRowHeight);
		addTreeSelectionListener(this);
		addKeyListener(this);
		addMouseListener(this);
		setDragEnabled(true);
		setTransferHandler(new RowTransferHandler());
		new DropTarget(this, DnDConstants.ACTION_MOVE, this, true);
	}

	private void configure(RvTreeTableModel model, RvConfigurationManager resourceManager, RvConfigurationManager columnRendererLinkManager,
		RvConfigurationManager columnWidthManager, List<RvConfigurationManager> tableTitleRenderer, RvConfigurationManager rendererManager)
	{
		final String[] fields = model.getFieldNames();
		for (int i = 0; i < fields.length && i < getColumnModel().getColumnCount(); i++)
		{
			final TableColumn col = getColumnModel().getColumn(i);
			final Object width = columnWidthManager == null ? null : columnWidthManager.getConfigurationItem(fields[i]);
			if (width instanceof Integer)
				col.setPreferredWidth((Integer) width);
			final Object rendererName = rendererManager == null ? null : rendererManager.getConfigurationItem(fields[i]);
			if (i > 0 && "progress".equalsIgnoreCase(String.valueOf(rendererName)))
				col.setCellRenderer(new RvProgressCellRenderer(this));
		}
		// A rebuild (setRoot) changes the table structure: the configured columns stay.
		setAutoCreateColumnsFromModel(false);
		// The icon managers: for each title renderer, its icon field gives a manager from field
		// value to icon.
		final RvConfigurationManager iconManagerMtx = new RvConfigurationManager();
		final List<String> iconOrders = new ArrayList<>();
		if (tableTitleRenderer != null)
			for (RvConfigurationManager cfg : tableTitleRenderer)
			{
				final String field = cfg.getString(RvTreeTableHelper.KEY_ICON_FIELD, null);
				final Object names = cfg.getConfigurationItem(RvTreeTableHelper.KEY_ICON_MANAGER);
				if (field == null || !(names instanceof RvConfigurationManager))
					continue;
				final RvConfigurationManager icons = new RvConfigurationManager();
				final RvConfigurationManager mgrNames = (RvConfigurationManager) names;
				for (Object value : mgrNames.getKeys())
				{
					final String iconName = String.valueOf(mgrNames.getConfigurationItem(value));
					final String path = resourceManager == null ? "icons/treetable/" + iconName : resourceManager.getString(iconName, "icons/treetable/" + iconName);
					final ImageIcon icon = RvIconHelper.setImageIcon("", path, 16);
					if (icon != null)
						icons.setConfigurationItem(value, icon);
				}
				iconManagerMtx.setConfigurationItem(field, icons);
				iconOrders.add(field);
			}
		final String treeField = fields.length > 0 ? fields[0] : "name";
		final Object customType = columnRendererLinkManager == null ? null : columnRendererLinkManager.getConfigurationItem(treeField);
		if (customType != null || !iconOrders.isEmpty())
		{
			final RvTreeTableCustomRenderer renderer = getCustomRenderer(iconManagerMtx, resourceManager, customType == null ? "custom" : customType.toString(), treeField, iconOrders);
			if (renderer != null)
				setTreeCellRenderer(renderer);
		}
	}

	/**
	 * The renderer of the tree column; subclasses give specialised ones.
	 */
	protected RvTreeTableCustomRenderer getCustomRenderer(RvConfigurationManager iconManagerMtx, RvConfigurationManager resourceManager,
		String customType, String concernedFldName, List<String> iconOrders)
	{ return new RvTreeTableCustomRenderer(this, iconManagerMtx, iconOrders, concernedFldName, 500); }

	/**
	 * Sets the icons of the open and closed rows from the configuration ("EXPANDED",
	 * "COLLAPSED": paths of the images).
	 */
	public void initWithStandardIcons(RvConfigurationManager mgr)
	{
		if (mgr == null)
			return;
		final String expanded = mgr.getString("EXPANDED", null), collapsed = mgr.getString("COLLAPSED", null);
		if (expanded != null)
			setExpandedIcon(RvIconHelper.setImageIcon("", expanded, 16));
		if (collapsed != null)
			setCollapsedIcon(RvIconHelper.setImageIcon("", collapsed, 16));
	}

	// ------------------------------------------------------------------ state

	public void setActionInitiator(boolean val) { m_bActionInitiator = val; }

	public boolean isActionInitiator() { return m_bActionInitiator; }

	public RvTreeTableModel getRvTreeTableModel()
	{ return getTreeTableModel() instanceof RvTreeTableModel ? (RvTreeTableModel) getTreeTableModel() : null; }

	public RvTreeTableNode getSelectedNode() { return m_selectedNode; }

	public TreePath getSelectedTreePath() { return m_selectedTreePath; }

	public IRvStructure getStructure() { return m_structure; }

	/**
	 * The structure to show when rebuilding from scratch; null keeps the current one.
	 */
	protected RvTreeTableUserObjectStructure getTTUOS()
	{ return m_structure == null ? null : m_structure.toTreeTableUserObjectStructure(true); }

	/**
	 * A step run after each rebuild to select again what the application has selected.
	 */
	protected Runnable updateSelectionPathFunction()
	{ return null; }

	/**
	 * Run before the rows are filtered.
	 */
	protected void actionToPerformBeforeFilter() {}

	// ------------------------------------------------------------------ rebuild

	public void update(RvTreeTableUserObjectStructure structure, boolean bKeepExpanded, boolean bKeepFilter)
	{ update(structure, bKeepExpanded, bKeepFilter, updateSelectionPathFunction()); }

	/**
	 * Rebuilds the rows from a structure.
	 * 
	 * @param bKeepExpanded the rows open before stay open
	 * @param bKeepFilter the filter in force still applies
	 * @param afterUpdate run at the end, may be null
	 */
	public void update(RvTreeTableUserObjectStructure structure, boolean bKeepExpanded, boolean bKeepFilter, Runnable afterUpdate)
	{
		final RvTreeTableModel model = getRvTreeTableModel();
		if (model == null || structure == null)
			return;
		final Set<Object> expanded = bKeepExpanded ? expandedComponents() : new HashSet<>();
		if (!bKeepFilter)
			m_filter = null;
		final Predicate<RvTreeTableUserObject> filter = m_bFilteringEnabled ? m_filter : null;
		model.setStructure(structure, filter);
		m_selectedNode = null;
		m_selectedTreePath = null;
		if (filter != null)
			expandAll();
		else
			for (int row = 0; row < getRowCount(); row++)
			{
				final Object comp = componentAt(getPathForRow(row));
				if (comp != null && expanded.contains(comp))
					expandRow(row);
			}
		if (afterUpdate != null)
			afterUpdate.run();
		revalidate();
		repaint();
	}

	/**
	 * Rebuilds from {@link #getTTUOS()}, or from the current structure when it gives none; a shown
	 * browser is rebuilt on the Swing thread (events of items read in the background call it from
	 * their own thread).
	 */
	public void synchronizeHard()
	{
		if (isShowing() && !SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(this::synchronizeHard);
			return;
		}
		final RvTreeTableModel model = getRvTreeTableModel();
		if (model == null)
			return;
		RvTreeTableUserObjectStructure s = getTTUOS();
		if (s == null)
			s = model.structure();
		update(s, true, true, updateSelectionPathFunction());
	}

	private Set<Object> expandedComponents()
	{
		final Set<Object> set = new HashSet<>();
		for (int row = 0; row < getRowCount(); row++)
			if (isExpanded(row))
			{
				final Object comp = componentAt(getPathForRow(row));
				if (comp != null)
					set.add(comp);
			}
		return set;
	}

	private static Object componentAt(TreePath path)
	{
		if (path == null || !(path.getLastPathComponent() instanceof RvTreeTableNode))
			return null;
		final RvTreeTableUserObject obj = ((RvTreeTableNode) path.getLastPathComponent()).getTreeTableUserObject();
		return obj == null ? null : obj.getTreeTableComponent();
	}

	// ------------------------------------------------------------------ filter

	/**
	 * Keeps the rows whose field passes the condition, with their ancestors; an empty text shows
	 * all rows.
	 */
	public void applyFilter(RvFilterBox.FilterCondition condition, String text)
	{
		final RvTreeTableModel model = getRvTreeTableModel();
		if (model == null || condition == null)
			return;
		actionToPerformBeforeFilter();
		m_filter = text == null || text.isEmpty() ? null : obj -> condition.matches(obj.getFieldValue(condition.field), text);
		update(model.structure(), m_filter == null, true, updateSelectionPathFunction());
	}

	/**
	 * Shows all rows, keeping the filter in force aside until {@link #enableFiltering()}.
	 */
	public void disableFiltering()
	{
		if (!m_bFilteringEnabled)
			return;
		m_bFilteringEnabled = false;
		if (m_filter != null && getRvTreeTableModel() != null)
			update(getRvTreeTableModel().structure(), true, true, updateSelectionPathFunction());
	}

	/**
	 * Applies again the filter set aside by {@link #disableFiltering()}.
	 */
	public void enableFiltering()
	{
		if (m_bFilteringEnabled)
			return;
		m_bFilteringEnabled = true;
		if (m_filter != null && getRvTreeTableModel() != null)
			update(getRvTreeTableModel().structure(), false, true, updateSelectionPathFunction());
	}

	/**
	 * Scrolls so that the cell stands in the middle of the visible area.
	 */
	public void scrollToCenter(int row, int col)
	{
		if (row < 0 || !(getParent() instanceof javax.swing.JViewport))
			return;
		final javax.swing.JViewport viewport = (javax.swing.JViewport) getParent();
		final java.awt.Rectangle cell = getCellRect(row, Math.max(col, 0), true);
		final java.awt.Rectangle view = viewport.getViewRect();
		cell.setLocation(cell.x - view.x, cell.y - view.y);
		final int dx = (view.width - cell.width) / 2, dy = (view.height - cell.height) / 2;
		cell.setBounds(cell.x - dx, cell.y - dy, cell.width + 2 * dx, cell.height + 2 * dy);
		viewport.scrollRectToVisible(cell);
	}

	// ------------------------------------------------------------------ selection

	/**
	 * Selects the rows of these components, replacing the selection, without echoing the change
	 * to the listeners of this browser.
	 * 
	 * @param fieldName unused
	 */
	public void acknowledgeSelectionModification(List<IRvTreeTableComponent> components, String fieldName)
	{
		final RvTreeTableModel model = getRvTreeTableModel();
		// The echo of a selection this browser started leaves its rows as they are.
		if (model == null || isActionInitiator())
			return;
		setActionInitiator(true);
		try
		{
			getTreeSelectionModel().clearSelection();
			if (components == null)
				return;
			for (IRvTreeTableComponent comp : components)
			{
				final RvTreeTableNode node = model.getTreeTableComponentNode(comp, null);
				if (node == null)
					continue;
				final TreeTableNode[] path = model.getPathToRoot(node);
				final TreePath treePath = new TreePath(path);
				expandPath(treePath.getParentPath());
				getTreeSelectionModel().addSelectionPath(treePath);
				scrollPathToVisible(treePath);
			}
		}
		finally
		{
			setActionInitiator(false);
		}
	}

	@Override
	public void valueChanged(TreeSelectionEvent e)
	{
		m_selectedTreePath = e.getNewLeadSelectionPath();
		m_selectedNode = m_selectedTreePath != null && m_selectedTreePath.getLastPathComponent() instanceof RvTreeTableNode
			? (RvTreeTableNode) m_selectedTreePath.getLastPathComponent() : null;
	}

	/**
	 * Lets a browser take keys before the application does; nothing by default.
	 */
	public boolean consumeKeyEvent(KeyEvent e) { return false; }

	@Override public void keyPressed(KeyEvent e) {}
	@Override public void keyReleased(KeyEvent e) {}
	@Override public void keyTyped(KeyEvent e) {}

	/**
	 * A press selects the row under the mouse (a right press too, unless it is already
	 * selected), a popup press opens the contextual menu of the row, and a left double click
	 * runs the default entry of that menu.
	 */
	@Override
	public void mousePressed(MouseEvent e)
	{
		final int row = rowAtPoint(e.getPoint());
		if (row < 0)
			return;
		if (SwingUtilities.isRightMouseButton(e) && !isRowSelected(row))
			setRowSelectionInterval(row, row);
		final TreePath path = getPathForRow(row);
		if (path != null && path.getLastPathComponent() instanceof RvTreeTableNode && isRowSelected(row))
		{
			m_selectedTreePath = path;
			m_selectedNode = (RvTreeTableNode) path.getLastPathComponent();
		}
		if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e))
			showPopup(e);
		else if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2 && componentAt(m_selectedTreePath) instanceof IRvMenuProvider)
			((IRvMenuProvider) componentAt(m_selectedTreePath)).executeDefaultItem(this);
	}

	protected void showPopup(MouseEvent e)
	{
		final Object comp = componentAt(m_selectedTreePath);
		try
		{
			if (comp instanceof IRvMenuProvider)
				new RvPopupMenu((IRvMenuProvider) comp, this).show(this, e.getX(), e.getY());
		}
		catch (Exception ex)
		{
			Rvlog.logger.error(Rvlog.toString(ex));
		}
	}

	@Override public void mouseClicked(MouseEvent e) {}
	@Override public void mouseReleased(MouseEvent e) {}
	@Override public void mouseEntered(MouseEvent e) {}
	@Override public void mouseExited(MouseEvent e) {}

	// ------------------------------------------------------------------ drag and drop

	/**
	 * Whether the selected row may be dragged.
	 */
	public boolean testEnableDrag()
	{ return getSelectedNode() != null && getSelectedNode().getTreeTableUserObject() != null; }

	/**
	 * Moves the dragged row onto the destination; false refuses the drop.
	 */
	protected boolean applyDrop(DropTargetDropEvent e, TreePath destinationPath, RvTreeTableNode selectedTTNode)
	{ return false; }

	/**
	 * Shows the result of an accepted drop.
	 */
	protected void updateBrowser(DropTargetDropEvent e, TreePath destinationPath, RvTreeTableNode selectedTTNode)
		throws UnsupportedFlavorException, IOException
	{ synchronizeHard(); }

	/**
	 * A table starts a drag only from a row selected before the press (a press on another row
	 * selects it, a move then selects more rows): the left press on a row not selected yet, whose
	 * move drags that row as a tree does.
	 */
	private MouseEvent m_pressOnUnselectedRow = null;
	private boolean m_bDragFromPress = false;

	@Override
	protected void processMouseEvent(MouseEvent e)
	{
		if (e.getID() == MouseEvent.MOUSE_PRESSED)
		{
			final int row = rowAtPoint(e.getPoint());
			m_pressOnUnselectedRow = SwingUtilities.isLeftMouseButton(e) && !e.isShiftDown() && !e.isControlDown() && row >= 0 && !isRowSelected(row) ? e : null;
			m_bDragFromPress = false;
		}
		else if (e.getID() == MouseEvent.MOUSE_RELEASED)
			m_pressOnUnselectedRow = null;
		super.processMouseEvent(e);
	}

	@Override
	protected void processMouseMotionEvent(MouseEvent e)
	{
		final MouseEvent press = m_pressOnUnselectedRow;
		if (press == null || e.getID() != MouseEvent.MOUSE_DRAGGED)
		{
			super.processMouseMotionEvent(e);
			return;
		}
		if (!m_bDragFromPress && press.getPoint().distance(e.getPoint()) > DragSource.getDragThreshold())
		{
			m_bDragFromPress = true;
			if (isRowSelected(rowAtPoint(press.getPoint())))
				getTransferHandler().exportAsDrag(this, press, TransferHandler.MOVE);
		}
	}

	@Override public void dragEnter(DropTargetDragEvent e) {}
	@Override public void dragOver(DropTargetDragEvent e) {}
	@Override public void dropActionChanged(DropTargetDragEvent e) {}
	@Override public void dragExit(DropTargetEvent e) {}

	@Override
	public void drop(DropTargetDropEvent e)
	{
		final TreePath dest = getPathForLocation(e.getLocation().x, e.getLocation().y);
		final RvTreeTableNode selected = getSelectedNode();
		if (dest == null || selected == null || !e.isDataFlavorSupported(RvTreeTableUserObject.INFO_FLAVOR) || dest.getLastPathComponent() == selected)
		{
			e.rejectDrop();
			return;
		}
		e.acceptDrop(DnDConstants.ACTION_MOVE);
		boolean bDone = false;
		try
		{
			bDone = applyDrop(e, dest, selected);
			if (bDone)
				updateBrowser(e, dest, selected);
		}
		catch (Exception ex)
		{
			Rvlog.logger.error(Rvlog.toString(ex));
		}
		e.dropComplete(bDone);
	}

	private class RowTransferHandler extends TransferHandler
	{
		private static final long serialVersionUID = 1L;

		@Override
		public int getSourceActions(JComponent c)
		{ return MOVE; }

		@Override
		protected Transferable createTransferable(JComponent c)
		{ return testEnableDrag() ? getSelectedNode().getTreeTableUserObject() : null; }
	}
}
