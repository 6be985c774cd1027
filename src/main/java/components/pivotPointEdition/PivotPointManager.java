/*
 * Holds the pivots being edited as a Swing table: a JXTable over PivotPointTableModel, which keeps
 * a list of RvPivot rows, the index of the active row and the pivot currently in edit mode.
 * Columns are defined by the PivotPointColumn enum, whose ordinal is the model column index. Cell
 * edits go through setValueAt straight into the RvPivot objects, with X, Y and Z stored in metres.
 * The manager's methods delegate to the model, and the dialog reads the same list back when
 * saving.
 */
package components.pivotPointEdition;

import app.deitem.RvPivot;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.JXTable;

import util.logging.Rvlog;
import util.units.RvMeasurement;
import util.units.UnitOfLength;

/**
 * Gere la table des pivot.<br>
 * Cette table est manipulee par la fenetre d'edition des pivots (@see {@link Dialog_PivotPointManager})
 * 
 */
public class PivotPointManager
{
	// la TableModel.
	private PivotPointTableModel m_tableModel = new PivotPointTableModel();

	// la table.
	private final JXTable m_pivotPointsTable = new JXTable(m_tableModel);
			
	/**
	 * AbstractTableModel pour les pivots.<br>
	 * Les operation sont sur une longueur, le stockage interne se fait simplement en mètre.
	 * <li> Active colonne est tenue vraie pour le pivot actuellement utilisé par l'objet.</li>
	 */ 
	static class PivotPointTableModel extends AbstractTableModel
	{
		private static final long serialVersionUID = -1849750454719642016L;

		/**
		 * Live row list; getlist hands out this same list, so callers see the model's current
		 * data.
		 */
		List<RvPivot> m_listPivotPointRecords = new ArrayList<>();

		// aucun pivot actif < 0.
		private int m_currentActiveRecord = -1;
		
		/**
		 * Set as a side effect when getValueAt reads an edit-mode cell that is true; setValueAt
		 * uses it to switch the previous pivot out of edit mode.
		 */
		private RvPivot m_currentEditRecord = null;
		
		public RvPivot getCurrentActiveRecord()
		{
			return getRecord(m_currentActiveRecord);
		}
		
		public RvPivot getCurrentEditRecord()
		{
			return m_currentEditRecord;
		}
		
		public PivotPointTableModel()
		{
		}

		public List<RvPivot> getlist() { return m_listPivotPointRecords;}

		/**
		 * Obtient la ligne d'index donné.
		 * @param rowIndex
		 * @return null si rowIndex vaut -1, sinon ligne.
		 */
		public RvPivot getRecord( int rowIndex ) 
		{ 
			// Only -1 yields null; any other index outside the list makes List.get throw.
			return rowIndex == -1 ? null : m_listPivotPointRecords.get(rowIndex);
		}
	
		/**
		 * Ajout d'un record. -> rafrechi.
		 * @param record
		 */
		public void addRecord( RvPivot record )
		{
			// A null argument is replaced by a blank pivot, so the list never holds null rows.
			if (record == null)	record = new RvPivot();
			
			m_listPivotPointRecords.add(record);
			
			fireTableDataChanged();
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int)
		 */
		@Override
		public boolean isCellEditable( int rowIndex, int colIndex )
		{
			// si le pivot n'est pas editable, seule la colonne active peut etre editee.
			if ((colIndex != 0)&&(getRecord(rowIndex).isEditable() == false)) return false;
			return true;
		}
		
		/**
		 * rafrechi.
		 */
		public void refresh()
		{
			fireTableDataChanged();
		}

		public void removeRow( int i )
		{
			m_listPivotPointRecords.remove(i);
			// Keeps the active index on the same pivot: with active row 3, removing row 1 makes it
			// 2, removing row 3 clears it to -1, and removing row 5 leaves it at 3.
			if (i == m_currentActiveRecord) m_currentActiveRecord = -1;
			else if (i < m_currentActiveRecord) m_currentActiveRecord--;
			fireTableDataChanged();
		}
		
		@Override
		public int getRowCount() { return m_listPivotPointRecords.size();}
		
	  /**
	   * Ordinals double as model column indices, so the order of the constants sets the column
	   * order; defaultColumn is a fallback, not a real column.
	   */
	  public enum PivotPointColumn
			{
				activeColumn("Actif", Boolean.class),
				idColumn("ID", Long.class),
				nameColumn("Nom", String.class),
				XColumn("X", RvMeasurement.class),
				YColumn("Y", RvMeasurement.class),
				ZColumn("Z", RvMeasurement.class),
				commentColumn("Description", String.class),
				editModeColumn("Editer", Boolean.class),
				defaultColumn("", null),
			;

			private String name = "";
			private Class<?> classType = null;
			private PivotPointColumn(String name, Class<?> classType){this.name = name;this.classType = classType;}
			
			/**
			 * Linear search by ordinal; any index with no matching constant, whether negative or
			 * too large, yields defaultColumn.
			 */
			public static PivotPointColumn get( int index )
			{ 
				for ( PivotPointColumn col : values()) 
				{
					if (col.ordinal() == index) return col; 
				}
				
				return defaultColumn;
			}
			
			public String getName() { return name;}
			public int getIndex() { return this.ordinal(); }

			public Class<?> getClassType() { return classType; }
		}

		@Override
		public int getColumnCount(){return PivotPointColumn.values().length-1;}
		
		@Override
		public String getColumnName( int columnIndex ) { return PivotPointColumn.get(columnIndex).getName();}
		
		@Override
		public Class<?> getColumnClass( int columnIndex ) { return PivotPointColumn.get(columnIndex).getClassType();}
		
		@Override
		public Object getValueAt( int rowIndex, int columnIndex )
		{
			try
			{
				switch (PivotPointColumn.get(columnIndex))
				{
					case activeColumn: 
						// The active flag is computed from m_currentActiveRecord rather than
						// stored in the pivot.
						if (rowIndex == m_currentActiveRecord) return true; else return false;
					case idColumn: return m_listPivotPointRecords.get(rowIndex).getId();
					case nameColumn: return m_listPivotPointRecords.get(rowIndex).getName();
					case XColumn: return m_listPivotPointRecords.get(rowIndex).getX();
					case YColumn: return m_listPivotPointRecords.get(rowIndex).getY();
					case ZColumn: return m_listPivotPointRecords.get(rowIndex).getZ();
					case commentColumn: return m_listPivotPointRecords.get(rowIndex).getComment();
					case editModeColumn:
						// Reading a true edit-mode cell records that pivot as the current edit
						// record.
						boolean isEditMode = m_listPivotPointRecords.get(rowIndex).isInEditMode();
						if (isEditMode)
						{
							m_currentEditRecord = getRecord(rowIndex);
						}
						return m_listPivotPointRecords.get(rowIndex).isInEditMode();
					default:return null;
				}
			}
			catch (Exception e)
			{
				// Any exception, for example from a row index past the end of the list, is logged
				// and the cell shows empty.
				Rvlog.logger.error("Error in PivotPointTableModel.getValueAt"+e.getMessage());
				return null;
			}
		}
		
		@Override
		public void setValueAt( Object value, int rowIndex, int columnIndex )
		{
			try
			{
				boolean update = true;
				
				switch (PivotPointColumn.get(columnIndex))
				{
					case activeColumn:  
						// Unchecking does nothing, so the active row moves only when another row
						// is checked; the old row is repainted so its box clears.
						boolean isActive = (Boolean) value;
						if (isActive) 
						{
							int previousActive = m_currentActiveRecord;
							m_currentActiveRecord = rowIndex;
							if (previousActive >= 0 && previousActive != rowIndex) fireTableRowsUpdated(previousActive, previousActive);
						}
					break;
					case idColumn: m_listPivotPointRecords.get(rowIndex).setId( (Long) value);break;
					case nameColumn: m_listPivotPointRecords.get(rowIndex).setName( (String) value);break;
					case XColumn: 
						// Measurements are converted to metres and stored as a double; a plain
						// Double passes through unchanged.
						if (value instanceof RvMeasurement) value = ((RvMeasurement) value).convertTo(UnitOfLength.METRE).doubleValue();
						m_listPivotPointRecords.get(rowIndex).setX( (Double) value);
						break;
					case YColumn: 
						if (value instanceof RvMeasurement) value = ((RvMeasurement) value).convertTo(UnitOfLength.METRE).doubleValue();
						m_listPivotPointRecords.get(rowIndex).setY( (Double) value);
						break;
					case ZColumn: 
						if (value instanceof RvMeasurement) value = ((RvMeasurement) value).convertTo(UnitOfLength.METRE).doubleValue();
						m_listPivotPointRecords.get(rowIndex).setZ( (Double) value);
						break;
					case commentColumn: m_listPivotPointRecords.get(rowIndex).setComment( (String) value);break;
					case editModeColumn: 
						boolean isEditMode = (Boolean) value;
						
						// hack: cherche la precedente ligne en edition et enleve ce mode.
						if(isEditMode)
						{
							if (m_currentEditRecord != null)
							{
								m_currentEditRecord.setInEditMode(false);
								int previousEdit = m_listPivotPointRecords.indexOf(m_currentEditRecord);
								if (previousEdit >= 0 && previousEdit != rowIndex) fireTableRowsUpdated(previousEdit, previousEdit);
							}
						}
						m_listPivotPointRecords.get(rowIndex).setInEditMode(isEditMode);
						
						break;
					// Unknown columns skip the row update event.
					default : update = false;break;
				}
				
				if (update) fireTableRowsUpdated(rowIndex, rowIndex);
			}
			catch (Exception e)
			{
				Rvlog.logger.error("Error in PivotPointTableModel.setValueAt"+e.getMessage());
			}
		}
	}

	/**
 	* Getter of the property <tt>pivotPointsTableModel</tt>
 	* @return  Returns the pivotPointsTableModel.
 	*/
	public PivotPointTableModel getPivotPointsTableModel()
	{
		return m_tableModel;
	}
	
	/**
	 * Getter of the property <tt>m_pivotPointsTable</tt>
	 * @return  Returns the m_pivotPointsTable.
	 */
	public JXTable getPivotPointsTable() {
		return m_pivotPointsTable;
	}
	
	public PivotPointManager()
	{
		// Cells whose column class is RvMeasurement, meaning the X, Y and Z columns, are edited
		// with MeasurementCellEditor.
		m_pivotPointsTable.setDefaultEditor(RvMeasurement.class, new MeasurementCellEditor());
	}

	
	
	public PivotPointTableModel getTableModel() {
		return getPivotPointsTableModel();
	}
	
	public List<RvPivot> getListOfPivotPointRecords() {
		return getPivotPointsTableModel().getlist();
	}
	
	/**
	 * Cache une colonne.
	 * @param columnIndex
	 */
	public void setColumInvisible( int columnIndex )
	{
		if (getPivotPointsTableModel() == null) return;
		
		TableColumnModel columnModel = getPivotPointsTable().getColumnModel();
		// Zero preferred, minimum and maximum widths hide the column while keeping it in the
		// model; columnIndex is looked up in the column model, whose order matches the model until
		// columns are moved.
		columnModel.getColumn(columnIndex).setPreferredWidth(0);
		columnModel.getColumn(columnIndex).setMinWidth(0);
		columnModel.getColumn(columnIndex).setMaxWidth(0);
	}
	

	/**
	 * Rafrechi la table
	 */
	public void refresh()
	{
		PivotPointTableModel model = getPivotPointsTableModel();
		if (model != null) model.refresh();
	}
	
	/**
	 * Add d'un record.
	 * @param rec
	 */
	public void addPivotPoint( RvPivot rec )
	{
		PivotPointTableModel model = getPivotPointsTableModel();
		if (model != null) model.addRecord(rec);
	}
	
	/**
	 * Fixe l'index du pivot actif.
	 * @param i
	 */
	public void setActiveRecordIndex(  int i  )
	{
		// Writes the index without firing an event, so the table shows the change on its next
		// repaint or refresh.
		m_tableModel.m_currentActiveRecord = i;
	}
	
	public int getActiveRecordIndex()
	{
		// A model row index, -1 when no pivot is active.
		return m_tableModel.m_currentActiveRecord;
	}

	public RvPivot getRecord( int rowindex )
	{
		PivotPointTableModel model = getPivotPointsTableModel();
		if (model != null) return model.getRecord(rowindex);
		return null;
	}
}
