/*
 * Tree-table browser that mirrors a structure object and refreshes itself from that structure's
 * change callbacks. Structure changes, and repaint events whose operation is anything other than
 * MODIFY, rebuild the table through synchronize. synchronize feeds the structure's tree-table form
 * into update and clears the selection afterwards; other entry modifications only repaint. A
 * shared initiator flag suppresses both paths while it is set. Selection events store the lead
 * path and its node in inherited fields, and filtering first clears the global selection manager.
 */
package util.browser;

import app.RvEvent;
import app.RvGenericEvent;
import app.appstate.RvSelectionManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import util.components.filterbox.RvStructureFilterListener;
import util.components.treeTable.RvProgressCellRenderer;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import lorranix.RvVolListManager;

/**
 * Generic table driven browser component
 * <p>
 * this tree browser reconfigures itself based on the structure it has to
 * display.
 *
 */
public class RvTreeBrowser extends RvTreeTable implements IRvStructureListener, RvStructureFilterListener, ActionListener {
    /**
     * Field name whose column, if present, shows task progress; it is matched exactly against the
     * model's field names.
     */
    private static final String TASK_PROGRESS_METHOD_NAME = "getTaskProgress";

    /**
     * While true, synchronize and needsRepaint return at once, so events that arrive during this
     * browser's own action cause no refresh.
     */
    private boolean m_isActionInitiator = false;

    @Override
    public void setActionInitiator(boolean val) {
        m_isActionInitiator = val;
    }

    @Override
    public boolean isActionInitiator() {
        return m_isActionInitiator;
    }

    /**
     * Column index of the task progress field, or -1 when the model has no such field.
     */
    private int m_taskProgressColumnId = -1;

    public int taskProgressColumnIndex() {
        return m_taskProgressColumnId;
    }

    public RvTreeBrowser(final IRvStructure structure, final RvTreeTableModel model, final RvConfigurationManager resourceManager,
                         final boolean bSortable, final int tableRowHeight, final RvConfigurationManager columnRendererLinkManager, final RvConfigurationManager columnWidthManager,
                         final List<RvConfigurationManager> tableTitleRenderer, RvConfigurationManager rendererManager) {
        super(model, resourceManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager, tableTitleRenderer, rendererManager);
        String[] fieldNames = model.getFieldNames();

        // If the name occurs more than once, the last matching index wins; with no match the index
        // stays -1.
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equals(RvTreeBrowser.TASK_PROGRESS_METHOD_NAME)) {
                m_taskProgressColumnId = i;
            }
        }

        m_structure = structure;
    }

    /**
     * Constructor sets up the initial data structure corresponding to the
     * contents of the structure passed-in.
     *
     * @param struct             Input structure connected to the table.
     * @param browserTableMaps   contains the browser columns
     * @param resourceManager    contains the render information for cells
     * @param keyParse           String to parse for keys in the resourceManager
     *                           string
     */
    public RvTreeBrowser(final IRvStructure struct, final RvConfigurationManager browserTableMaps, final RvConfigurationManager resourceManager,
                         final String keyParse) {
        super(struct, browserTableMaps, resourceManager, keyParse);
        // lastIndexOf gives -1 when the name is absent and the last position when it is
        // duplicated, the same rule as the other constructor.
        m_taskProgressColumnId = Arrays.asList(getRvTreeTableModel().getFieldNames()).lastIndexOf(RvTreeBrowser.TASK_PROGRESS_METHOD_NAME);

        final int taskProgressColInd = taskProgressColumnIndex();
        if (taskProgressColInd != -1) {
            RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(RvTreeBrowser.this);
            // Any exception while looking up the column or setting its renderer is logged, and
            // construction carries on with the column's renderer left as it was.
            try {
                getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
            } catch (Exception e) {
                Rvlog.logger.error(Rvlog.toString(e));
            }
        }
    }

    /**
     * Rebuilds the table from the structure's current tree-table form and, through the callback
     * given to update, removes every selected path; it is skipped while this browser is the action
     * initiator.
     */
    protected void synchronize() {
        if (isActionInitiator()) {
            return;
        }

        update(m_structure.toTreeTableUserObjectStructure(true), true, true, () -> {
            final TreeSelectionModel selectionModel = getTreeSelectionModel();
            final TreePath[] selectedPaths = selectionModel.getSelectionPaths();
            selectionModel.removeSelectionPaths(selectedPaths);
        });
    }

    @Override
    public void entryModified(final RvGenericEvent e) {
        needsRepaint(e);
    }

    @Override
    public void structureModified(final RvEvent e) {
        synchronize();
    }

    @Override
    public void needsRepaint(final RvGenericEvent e) {
        if (isActionInitiator()) {
            return;
        }

        if (e != null) {
            // The event may carry an OP entry. A missing entry or MODIFY means the rows are
            // unchanged and a repaint suffices; any other operation needs a full rebuild, which
            // then replaces the repaint.
            final RvVolListManager.CONTAINER_OP op = (RvVolListManager.CONTAINER_OP) e.getEventData("OP");
            if (op != null && op != RvVolListManager.CONTAINER_OP.MODIFY) {
                synchronize();
                return;
            }
        }

        repaint();
    }

    @Override
    public void valueChanged(final TreeSelectionEvent e) {
        // get the newly selected TreePath
        m_selectedTreePath = e.getNewLeadSelectionPath();

        // No lead path, for example after the selection is cleared, leaves no selected node.
        if (m_selectedTreePath == null) {
            m_selectedNode = null;
            return;
        }

        m_selectedNode = (RvTreeTableNode) m_selectedTreePath.getLastPathComponent();
    }

    @Override
    public void keyPressed(final KeyEvent e) {
    }

    @Override
    public void keyReleased(final KeyEvent e) {
    }

    @Override
    public void keyTyped(final KeyEvent e) {
    }

    @Override
    public void actionPerformed(final ActionEvent e) {

    }

    @Override
    protected void actionToPerformBeforeFilter() {
        // Filtering starts by deselecting everything in the current selection manager, if one
        // exists.
        if (RvSelectionManager.getCurrent() != null) {
            RvSelectionManager.getCurrent().deselectAllElements();
        }
    }

    @Override
    protected Runnable updateSelectionPathFunction() {
        return () -> {

        };
    }
}
