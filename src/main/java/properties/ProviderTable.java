/*
 * Shows the providers of a table property editor as a read-only table whose columns are the
 * descriptor's column properties. Selecting a row is forwarded to the editor as a SELECT_INDEX
 * action. Hovering a row shows a tip popup built from the RvDENode at that position in the
 * editor's current list value.
 */
package properties;

import app.de.RvDENode;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import util.components.RvPopupContent;
import util.components.listeners.RvListSelectionListener;

import view.gen.RvPanel;

class ProviderTable extends JTable {
	private static final long serialVersionUID = 214361953553552250L;

	private RvTablePropertyEditor m_editor;

	public ProviderTable(RvTablePropertyEditor editor) {
		super();
		m_editor = editor;
		// create reads the descriptor through m_editor, so the editor must be assigned before this
		// call.
		create();
	}

	private void create() {

		setModel(new DefaultTableModel(new Object[][] {}, getHeaderNames()) {
			private static final long serialVersionUID = 1L;
			Class[] columnTypes = new Class[] { String.class, String.class };

			@Override
			public Class getColumnClass(int columnIndex) {
				return columnTypes[columnIndex];
			}

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		});

		// Strings default to left alignment, but every column after the first then gets the
		// centered renderer, which takes precedence over the default.
		DefaultTableCellRenderer renderLeft = new DefaultTableCellRenderer();
		renderLeft.setHorizontalAlignment(SwingConstants.LEFT);
		setDefaultRenderer(String.class, renderLeft);

		DefaultTableCellRenderer renderMiddle = new DefaultTableCellRenderer();
		renderMiddle.setHorizontalAlignment(SwingConstants.CENTER);

		if (getColumnModel().getColumnCount() > 0)
			getColumnModel().getColumn(0).setPreferredWidth(160);

		for (int i = 1; i < getColumnModel().getColumnCount(); i++) {
				getColumnModel().getColumn(i).setPreferredWidth(50);
				getColumnModel().getColumn(i).setCellRenderer(renderMiddle);
		}
		
		createSelectionListener();
		createMouseListeners();
	}

	private String[] getHeaderNames() {

		List<IProperty> vHeaders = m_editor.getDescriptor().getColProps();
		String[] aNames = new String[vHeaders.size()];
		for (int i = 0; i < aNames.length; i ++) {
			aNames[i] = vHeaders.get(i).getTranslation().toString();
		}

		return aNames;

	}

	private void createSelectionListener() {

		this.getSelectionModel().addListSelectionListener(new RvListSelectionListener(null, "table", this) {

			@Override
			public void valueChanged(ListSelectionEvent event) {
				JTable table = (JTable) m_source;
				// getSelectedRow returns -1 when the selection is cleared, and that -1 is passed
				// on to the provider unchanged.
				final int selectedRowIndex = table.getSelectedRow();
				PM_Helper.ListAction theAction = new PM_Helper.ListAction(PM_Helper.ListAction.TYPE.SELECT_INDEX, null, selectedRowIndex);
				ProviderTable.this.m_editor.informProvider(theAction);
			}

		});
	}

	public RvPopupContent createPopupContent(int index) {

		RvDENode provSub = getProviderAtRow(index);
		return provSub.createPopupContent(provSub);

	}

	/**
	 * Returns null when the editor's value is not a ListAction, when its value is not a List, or
	 * when the element at rowIndex is not an RvDENode. An index outside the list makes list.get
	 * throw.
	 */
	public RvDENode getProviderAtRow(int rowIndex) {
		Object value = m_editor.getValueDirectFromProvider();
		if (!(value instanceof PM_Helper.ListAction))
			return null;

		PM_Helper.ListAction listAction = (PM_Helper.ListAction) value;

		if (!(listAction.m_value instanceof List))
			return null;

		List<?> list = (List<?>) listAction.m_value;

		IRvPropertyProvider provSub = (IRvPropertyProvider) list.get(rowIndex);
		if (provSub instanceof RvDENode)
			return (RvDENode) provSub;
		else
			return null;

	}

	protected void createMouseListeners() {

		// mouseexited
		this.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseExited(MouseEvent e) {
				hideMenu(e);
				super.mouseExited(e);
			}
		});

		// mousemoved
		final AtomicInteger iRow = new AtomicInteger(-1);
		this.addMouseMotionListener(new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {

				int iRowNew = rowAtPoint(e.getPoint());
				// The popup changes only when the pointer enters a different row. The old tip is
				// hidden first, and a new one is shown unless rowAtPoint returned -1 for space
				// outside the rows.
				if (iRow.get() != iRowNew) {

					hideMenu(e);

					iRow.set(iRowNew);
					if (iRowNew >= 0)
						showMenu(iRow.get(), e);
				}

				super.mouseMoved(e);
			}
		});
	}
	
	public void showMenu(int index, MouseEvent e) {
		
		// Moves the event's own coordinates 20 pixels up so the tip appears above the pointer;
		// mouseMoved then passes this shifted event on to super.
		e.translatePoint(0, -20);
		RvPanel.showTipPopUp(createPopupContent(index), this, e.getX(), e.getY());
		
	}
	
	private boolean hideMenu(MouseEvent e) {
		return RvPanel.hideTipPopUp(e.getX(), e.getY());
	}

}
