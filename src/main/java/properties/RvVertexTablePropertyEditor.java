/*
 * Shows the vertices of a line item in a read-only three-column table (index, coordinates,
 * distance from the previous vertex) and reports the user's row selection back to the provider.
 * createTable builds the model, renderers, a row context menu and a selection listener that sends
 * a SELECT_INDEX action. informGUI reads the item's calculated vertices and selected index and
 * passes them to the static update method. That method rewrites rows in place, sizes the panel for
 * at most five rows and returns the path length. The provider must be an RvLineItem, because
 * lineProvider casts to that type.
 */
package properties;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.List;
import java.util.function.IntFunction;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import object.obj3d.lines.RvLineItem;

import preferences.Translation;

import tuples.Points.Point3f;
import tuples.Tuple3;

import util.components.RvContextMenuHelper;
import util.components.listeners.RvListSelectionListener;
import util.gen.RvUtil;
import util.geom.IRvCoordinateSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.units.UnitOfLength;

public class RvVertexTablePropertyEditor extends RvTablePropertyEditor
{
    protected RvVertexTablePropertyEditor(PM_TableFieldDescriptor desc)
    {
        super(desc);
        // The check runs after the base constructor, so any descriptor type other than VERTEX_LIST
        // fails only after the superclass has been set up.
        if (desc.getType() != TypeField.VERTEX_LIST)
            throw new IllegalArgumentException("Vertex list editors can only edit vertex lists.");
    }

    protected JTable createTable()
    {
        JTable table = new JTable();
        // The unit name is read once here, so the coordinate header shows the unit that was
        // current when the table was built.
        String header1 = Translation.getString("PM_RvDEItem.ttc.28")
                + " x; y; z (" + UnitOfLength.current().shortTranslatedName() + ")";
        String header2 = Translation.getString("PM_RvDEItem.ttc.29");
        table.setModel(new DefaultTableModel(
                new Object[][] {
                },
                new String[] {
                        "#", header1, header2
                })
        {
            private static final long serialVersionUID = 1L;
            // All three columns report String, so the String default renderer below centers every
            // column; column 2 then overrides it with the right-aligned renderer.
            Class<?>[] columnTypes = new Class<?>[] {
                    String.class, String.class, String.class
            };

            public Class<?> getColumnClass(int columnIndex) { return columnTypes[columnIndex]; }

            public boolean isCellEditable(int row, int column) { return false; }
        });
        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        table.setDefaultRenderer(String.class, centerRenderer);
        DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
        rightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        table.getColumnModel().getColumn(0).setPreferredWidth(23);
        table.getColumnModel().getColumn(1).setPreferredWidth(195);
        table.getColumnModel().getColumn(2).setPreferredWidth(61);
        // Align right the distance.
        table.getColumnModel().getColumn(2).setCellRenderer(rightRenderer);

        // The context menu turns a row index into real coordinates through getVertexReal, and its
        // copy format labels values with the PIVOT unit rather than the current display unit.
        IntFunction<Tuple3> rowToPoint = this::getVertexReal;
        String unitstr = UnitOfLength.PIVOT.shortTranslatedName();
        String formatStr = RvUtil.fmt("X ({0})\tY ({0})\tZ ({0})", unitstr);
        RvContextMenuHelper.createForTable(table, rowToPoint, formatStr);

        table.getSelectionModel().addListSelectionListener(
                new RvListSelectionListener(null, "table", table) {
                    @Override
                    public void valueChanged(ListSelectionEvent lse)
                    {
                        // When the selection is cleared, getSelectedRow returns -1, and that -1 is
                        // passed to the provider unchanged.
                        JTable table = (JTable) m_source;
                        int selectedRowIndex = table.getSelectedRow();

                        // Inform editor of change in GUI.
                        PM_Helper.ListAction theAction = new PM_Helper.ListAction(
                                PM_Helper.ListAction.TYPE.SELECT_INDEX, null, selectedRowIndex);
                        informProvider(theAction);
                    }
                });

        return table;
    }

    /**
     * Fetches a copy of calculated vertex i in motor coordinates and converts it to real
     * coordinates for the context menu.
     */
    private Point3f getVertexReal(int i)
    {
        return RvTransformations.motorToReal(
                lineProvider().getCopyCalculatedVertex(i, false));
    }

    private RvLineItem lineProvider()
    {
        return ((RvLineItem) this.getProvider());
    }

    protected void informGUI(PM_Helper.ListAction valueFromProvider)
    {
        try {
            // Any exception during the refresh is logged and swallowed, so the table keeps
            // whatever rows it showed before.
            RvLineItem item = lineProvider();
            int selInd = item.selectedCalculatedVertexIndex();
            List<Point3f> copyCalculatedVertices = item.getCopyCalculatedVertices(false);
            update_CoordinateTable_getlength(m_table, m_scrollPaneTable, m_panelTable,
                    item.appState(), copyCalculatedVertices,
                    item.isCloseLine(), selInd, item.getRelatedSiteStructure());
        } catch (Exception e) {
            Rvlog.logger.error("Error in UpdatePropertyPanel : " + Rvlog.toString(e));
        }
    }

    /**
     *
     * @return la longueur du path
     */
    public static float update_CoordinateTable_getlength(JTable itemTable,
            JScrollPane tableScrollpane, JPanel panel_CoordTable,
            RvAppState appState,
            List<Point3f> pointsInMotorCoordinates,
            boolean bCloseLine, int selectedVertexIndex,
            RvSiteStructure siteStructure)
    {
        // The cast relies on the table carrying a DefaultTableModel, as the one from createTable
        // does.
        DefaultTableModel tablemodel = (DefaultTableModel) itemTable.getModel();

        // Clears the table rows and returns 0 without touching its panel.
        if (RvUtil.isNullOrEmpty(pointsInMotorCoordinates)) {
            tablemodel.setRowCount(0);
            return 0;
        }

        int tableheight = 0;
        int rowheight = 20;
        int headerHeight = 34;
        float dist = 0;
        // Starts as the string for zero, so on an open line the first row shows a zero distance
        // because pPrev is still null there.
        String diststr = RvUtil.getStringDistance(dist);
        int nbPts = pointsInMotorCoordinates.size();
        // For a closed line pPrev starts at the last point, so row 1 shows the closing segment;
        // with a four-point square, row 1 holds the distance from point 4 to point 1 and the total
        // covers all four sides.
        Point3f p = null,
                pPrev = (bCloseLine ? pointsInMotorCoordinates.get(nbPts - 1) : null);
        float totallength = 0;

        // Remove data from pos i to end.
        for (int i = tablemodel.getRowCount() - 1; i >= nbPts; i--)
            tablemodel.removeRow(i);

        // Write data into table.
        IRvCoordinateSystem currentCoordSys = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
        for (int i = 0; i < nbPts; i++) {
            p = pointsInMotorCoordinates.get(i);
            // A null point writes no row and does not become pPrev, so the next distance is
            // measured from the last non-null point.
            if (p != null) {
                String coord = RvUtilJava2D.getStringCoordinatesInfo(p,
                        siteStructure.getProject(), currentCoordSys);
                // The unit suffix is stripped from each cell because the column header already
                // names the unit.
                coord = coord.replace(" " + (UnitOfLength.current().shortTranslatedName()), "");
                String idstr = String.valueOf(i + 1);
                if (pPrev != null) {
                    dist = RvUtilGeom.distance(p, pPrev);
                    totallength += dist;
                    // Conversion is done on units of meter.
                    diststr = RvUtil.getStringDistance(dist, UnitOfLength.METRE);
                }
                // Existing rows are overwritten and missing ones appended, so the model is updated
                // in place rather than rebuilt.
                if (tablemodel.getRowCount() <= i) {
                    Object[] rowdata = {idstr, coord, diststr};
                    tablemodel.addRow(rowdata);
                } else {
                    tablemodel.setValueAt(idstr, i, 0);
                    tablemodel.setValueAt(coord, i, 1);
                    tablemodel.setValueAt(diststr, i, 2);
                }
                pPrev = p;
            }
        }

        // Get height for table widget.
        {
            // Height is 34 + 20 × min(n, 5): three points give 94 pixels and eight give 134, with
            // the scroll pane handling the rows past five.
            int nbrow = pointsInMotorCoordinates.size();
            if (nbrow > 5)
                nbrow = 5;// panel large enough for 5 lines.
            tableheight = headerHeight + rowheight * nbrow;
            Rectangle tbs = panel_CoordTable.getBounds();
            panel_CoordTable.setPreferredSize(new Dimension(tbs.width, tableheight));
            // We set the properties editor panel
            // and the scroll panel in it to the right size.
            panel_CoordTable.setBounds(tbs.x, tbs.y, tbs.width, tableheight);
            tableScrollpane.setBounds(tbs.x, tbs.y, tbs.width, tableheight);
        }

        // If selected index exists.
        if (selectedVertexIndex >= 0 && selectedVertexIndex < pointsInMotorCoordinates.size()) {
            // An index of -1 or one past the list leaves the current selection untouched; a valid
            // one is selected and scrolled into view.
            itemTable.setRowSelectionInterval(selectedVertexIndex, selectedVertexIndex);
            Rectangle rect = itemTable.getCellRect(selectedVertexIndex, 0, true);
            rect.setLocation(rect.x, rect.y);
            itemTable.scrollRectToVisible(rect);
        }

        panel_CoordTable.updateUI();
        // The sum of segment distances computed on the motor-coordinate points, including the
        // closing segment when the line is closed.
        return totallength;
    }

    /**
     * Returns null when there is no provider; otherwise wraps the item's selected list as a
     * FULL_LIST action.
     */
    protected PM_Helper.ListAction getTypedValueFromProvider()
    {
        RvLineItem itemLine = lineProvider();
        if (itemLine == null)
            return null;
        return new PM_Helper.ListAction(
                PM_Helper.ListAction.TYPE.FULL_LIST, itemLine.getSelectedList(false));
    }
}
