/*
 * Edits an assembly's list of items as a provider table. The list comes from the group's
 * LIST_ASSEMBLY property, and informGUI turns each list action into table rows and a selected
 * index. A popup trigger on a row selects that row and opens the item's own menu.
 */
package properties;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import util.config.RvCustomProperty;
import util.logging.Rvlog;

import view.pov.IRvMenuProvider;

public class RvAssemblyTablePropertyEditor extends RvTablePropertyEditor {

	protected RvAssemblyTablePropertyEditor(PM_TableFieldDescriptor desc) {
		super(desc);

		if (desc.getType() != TypeField.PROVIDER_LIST)
			throw new IllegalArgumentException("Assembly list editors can only edit a list of providers.");
	}

	@Override
	protected JTable createTable() {

		JTable table = new ProviderTable(this);

		// Some platforms raise the popup trigger on press and others on release, so pressed events
		// are checked through the same handler.
		table.addMouseListener(new MouseAdapter() {
			 @Override
			 public void mousePressed(MouseEvent e) {
				 mouseReleased(e);
			 }

			 @Override
			 public void mouseReleased(MouseEvent e) {
				 if (e.isPopupTrigger()) {
					 ProviderTable source = (ProviderTable)e.getSource();
					    int row = source.rowAtPoint( e.getPoint() );
					    int column = source.columnAtPoint( e.getPoint() );

					    // The clicked row is selected first because showPopupMenu finds the item
					    // by the selected row, not by the pointer position.
					    if (! source.isRowSelected(row))
					           source.changeSelection(row, column, false, false);

					 RvAssemblyTablePropertyEditor.showPopupMenu(e);
		          }
		        }
		      });

		return table;

	}

	private static void showPopupMenu(MouseEvent e) {

		ProviderTable source = (ProviderTable)e.getSource();

		int row = source.getSelectedRow();
		IRvPropertyProvider item = source.getProviderAtRow(row);

		if (item instanceof IRvMenuProvider) {
			
			IRvMenuProvider mProvider = (IRvMenuProvider) item;
			mProvider.showPopupMenu(e);			
		}
	}
	
	@Override
	protected void informGUI(PM_Helper.ListAction valueFromProvider) {

		try {
			
			IRvPropertyProvider prov = getProvider();
			// Providers that are not an assembly group are ignored, and any exception is logged
			// rather than thrown to the caller.
			if (!(prov instanceof RvDEItemGroup))
				return;
			
			RvDEItemGroup group = (RvDEItemGroup)prov;
			if (!group.isAssembly())
				return;
			
			List<RvDEItem> vItems = new ArrayList<RvDEItem>();
			
			int iIndex = -1;
			PM_Helper.ListAction action = valueFromProvider;
			// A value that is not a List leaves the empty list and index -1, so populateTable
			// clears every row and selects nothing.
			if (action.value() instanceof List<?>) {
				vItems = (List<RvDEItem>) action.value();
				iIndex = action.getIndex();
			}
			
			populateTable(vItems, iIndex);
			
		} catch (Exception e) {
			Rvlog.logger.error("Error in AssemblyTable.informGUI : " + Rvlog.toString(e));
		}

	}

	private void populateTable(List<RvDEItem> vItems, int iIndex) {

		DefaultTableModel tablemodel = (DefaultTableModel) m_table.getModel();
		
		// Surplus rows are removed from the end backwards so the indices still to be visited stay
		// valid; existing rows are then overwritten and missing ones appended. With 5 rows and 3
		// items, rows 4 and 3 are removed and rows 0 to 2 are rewritten. With 3 rows and 5 items,
		// rows 0 to 2 are rewritten and items 3 and 4 are appended.
		for (int i = tablemodel.getRowCount() - 1; i >= vItems.size(); i--)
			tablemodel.removeRow(i);
		
		for (int i = 0; i < vItems.size(); i ++)
			addRow(i, vItems.get(i), tablemodel);
		
		selectAndScroll(iIndex, tablemodel);
		
	}

	private void selectAndScroll(int iIndex, DefaultTableModel tablemodel) {

		// An index of -1 or one past the last row makes no selection change. Setting a selection
		// fires ProviderTable's selection listener, which sends a SELECT_INDEX action back to the
		// provider.
		if (iIndex >= 0 && iIndex < tablemodel.getRowCount()) {
			m_table.setRowSelectionInterval(iIndex, iIndex);
			m_table.scrollRectToVisible(new Rectangle(m_table.getCellRect(iIndex, 0, true)));
		}
	}

	private void addRow(int i, RvDEItem item, DefaultTableModel tablemodel) {

		addRow(i, getRowData(item), tablemodel);

	}

	private void addRow(int i, Object[] aRowData, DefaultTableModel tablemodel) {

		if (tablemodel.getRowCount() > i) {
			for (int j = 0; j < aRowData.length; j ++) {
				tablemodel.setValueAt(aRowData[j], i,j);
			}
		} else {
			tablemodel.addRow(aRowData);
		}

	}

	private String[] getRowData(RvDEItem item) {

		List<IProperty> vProps = getDescriptor().getColProps();
		String [] vValues = new String[vProps.size()];

		for (int i = 0; i < vProps.size(); i ++) {

			IProperty prop = vProps.get(i);

			Object oValue = null;
			// An RvCustomProperty computes its value from the item, while other properties are
			// read directly from it; a null value becomes an empty cell.
			if (prop instanceof RvCustomProperty) {
				final RvCustomProperty propCustom = (RvCustomProperty) prop;
				oValue = propCustom.getValue(item);					
			} else {			
				oValue = item.getValue(prop);
			}

			vValues[i] = oValue == null ? "" : oValue.toString();
		}

		return vValues;

	}

	@Override
	protected PM_Helper.ListAction getTypedValueFromProvider() {

		// Providers that are not groups, or groups that are not assemblies, yield null instead of
		// a list action.
		if (! (getProvider() instanceof RvDEItemGroup))
			return null;
		
		final RvDEItemGroup oProviderGroup = (RvDEItemGroup) getProvider();
		if (!oProviderGroup.isAssembly())
			return null;
		
		return (PM_Helper.ListAction) oProviderGroup.getValue(RvDEItemGroup.GroupProperty.LIST_ASSEMBLY);
		
	}
}
