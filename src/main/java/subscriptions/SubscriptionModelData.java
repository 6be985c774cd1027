/*
 * Exposes a list of SubscriptionObject records to a Swing table, one row per record, with the
 * columns defined by the nested SubscriptionColumn enum, whose ordinals are the column indices.
 * Reads map each column to one getter on the row's record. Only the selection column can be
 * edited: an edit is turned into an ignore or subscribe action on
 * SubscriptionsManager.getCurrent(), and then that row is repainted. The list is held by reference
 * rather than copied, so whoever changes its contents must call refresh() so the table reads the
 * rows again.
 */
package subscriptions;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import preferences.Translation;

import util.logging.Rvlog;

/**
 * The model used in the subscriptions manager.
 * 
 */
class SubscriptionModelData extends AbstractTableModel
{

    private static final long serialVersionUID = -1849750454719642016L;

    /**
     * Shared with the caller that built the model; row indices are positions in this list.
     */
    private final List<SubscriptionObject> m_data;

    public SubscriptionModelData(List<SubscriptionObject> data)
    {
        m_data = data;
    }
    
    public void refresh()
    {
        // Tells listeners that every row may have changed, so the table asks for the row count and
        // all cell values again.
        fireTableDataChanged();
    }

    @Override
    public int getRowCount()
    {
        return m_data.size();
    }

    @Override
    public int getColumnCount()
    {
        // The last enum constant, defaultColumn, is a fallback rather than a real column, so it is
        // left out: 19 constants give 18 columns, indices 0 to 17.
        return SubscriptionColumn.values().length-1;
    }

    @Override
    public String getColumnName(int columnIndex)
    {
        return SubscriptionColumn.get(columnIndex).getName();

    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        // JTable picks its renderer and editor from this type, so a Boolean.class column such as
        // selectionColumn is shown as a check box.
        return SubscriptionColumn.get(columnIndex).getClassType();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        try
        {
            SubscriptionObject theObject = m_data.get(rowIndex);

            // The index is mapped to a constant through SubscriptionColumn.get, so the order of
            // the constants must match the order of these cases' intended columns.
            switch (SubscriptionColumn.get(columnIndex))
            {
            case idColumn:
                return theObject.getOriginGroupId();
            case selectionColumn:
                return !theObject.isIgnored();
            case chargeColumn:
                return theObject.isLoaded();
            case stateColumn:
                // An ignored record shows IGNORED whatever state it stores, which keeps this
                // column consistent with the selection box in column 1.
                if (theObject.isIgnored()) {
                    return ShareState.IGNORED;
                }
                return theObject.getState();
            case fileNameColumn:
                return theObject.getFileName();
            case nameColumn:
                return theObject.getGroupname();
            case originColumn:
                return theObject.getSharedAsUser();
            case dateColumn:
                return theObject.getDatePublished();
            case projectNameColumn:
                return theObject.getProjectname();
            case projectIdColumn:
                return theObject.getProjectid();
            case initialStateColumn:
                return theObject.getInitialstate();
            case originUserColumn:
                return theObject.getOriginUser();
            case originDateColumn:
                return theObject.getDateOriginCreation();
            case importedIdColumn:
                return theObject.getImportedGroupID();
            case filteredColumn:
                return theObject.isFiltered();
            case refreshColumn:
                return theObject.isRefreshed();
            case ignoredColumn:
                return theObject.isIgnored();
            case subscriptionState:
                // A missing validation state is shown as an empty string rather than null.
                return theObject.getValidationState()==null ? "" : theObject.getValidationState().getName();
            default:
                
                // Only defaultColumn reaches here, and it falls through to the null return below.
                break;
            }
        }
        catch (Exception e)
        {
            // Any failure, such as a row index past the end of the list, is logged at debug level
            // and the cell is shown empty.
            Rvlog.logger.debug(Rvlog.toString(e));
            return null;
        }

        return null;

    }

    /**
     * Get a record from the list
     * 
     * @param rowIndex the index of the record
     * @return the record
     */
    public SubscriptionObject getRecord(int rowIndex)
    {
        return m_data.get(rowIndex);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        // selectionColumn.getIndex() is its ordinal, 1, so only the check box column accepts
        // edits.
        if (columnIndex == SubscriptionColumn.selectionColumn.getIndex())
        {
            return true;
        }

        return false;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
        try
        {
            SubscriptionObject theObject = m_data.get(rowIndex);
            // Stays true only for the selection case, so a row-updated event is fired only when an
            // action was sent to the manager.
            boolean update = true;
            switch (SubscriptionColumn.get(columnIndex))
            {
            case selectionColumn:
                // The box shows "not ignored", so a ticked value of true gives bIgnore false.
                boolean bIgnore = !((Boolean) aValue).booleanValue();
                // Clearing the box asks the manager for ACTION_IGNORE, ticking it for ACTION_SUBSCRIBE.
                int actionType = bIgnore? SubscriptionsManager.ACTION_IGNORE : SubscriptionsManager.ACTION_SUBSCRIBE;
                SubscriptionsManager.getCurrent().processAction(theObject, actionType);
                break;
            default:
                
                update = false;
                break;
            }
            if (update) {
                // Repaints just the edited row so its selection and state cells show the record
                // after the manager has acted on it.
                this.fireTableRowsUpdated(rowIndex, rowIndex);
                
            }
        }
        catch (Exception e)
        {
            // A value that is not a Boolean fails the cast, is logged here, and no update event is
            // fired.
            Rvlog.logger.debug(Rvlog.toString(e));
        }

    }

    public enum SubscriptionColumn
    {
        idColumn("Id", long.class), 
        /**
         * The empty header leaves the check box column without a title.
         */
        selectionColumn("", Boolean.class),
        chargeColumn(Translation.getString("SubscriptionsManager.ttc.load"), Boolean.class),
        stateColumn(Translation.getString("SubscriptionsManager.ttc.state"), ShareState.class),
        fileNameColumn(Translation.getString("SubscriptionsManager.ttc.fileName"), String.class),
        nameColumn(Translation.getString("SubscriptionsManager.ttc.name"), String.class),
        originColumn(Translation.getString("SubscriptionsManager.ttc.origine"), String.class),
        dateColumn(Translation.getString("SubscriptionsManager.ttc.date"), String.class),
        projectNameColumn(Translation.getString("SubscriptionsManager.ttc.projectName"), String.class),
        projectIdColumn(Translation.getString("SubscriptionsManager.ttc.projectId"), String.class),
        initialStateColumn(Translation.getString("SubscriptionsManager.ttc.initialState"), Integer.class),
        originUserColumn(Translation.getString("SubscriptionsManager.ttc.originUser"), String.class),
        originDateColumn(Translation.getString("SubscriptionsManager.ttc.originDate"), String.class),
        importedIdColumn(Translation.getString("SubscriptionsManager.ttc.importedId"), long.class),
        filteredColumn(Translation.getString("SubscriptionsManager.ttc.filtered"), boolean.class),
        refreshColumn(Translation.getString("SubscriptionsManager.ttc.refresh"), boolean.class),
        ignoredColumn(Translation.getString("SubscriptionsManager.ttc.ignored"), boolean.class),
        subscriptionState(Translation.getString("SubscriptionsManager.ttc.validationState"), String.class),
        /**
         * Has no class type and an index of -1, so it never equals a real column index in
         * isCellEditable.
         */
        defaultColumn(Translation.getString("SubscriptionsManager.ttc.existence"), null)
        {
            @Override
            public int getIndex()
            {
                return -1;
            }
        };

        private String name = "";
        
        private Class<?> classType = null;
        
        SubscriptionColumn(String name, Class<?> classType)
        {
            this.name = name;
            this.classType = classType;
        }
        
        /**
         * Any index at or beyond the number of constants, for example 25, falls back to
         * defaultColumn instead of throwing.
         */
        public static SubscriptionColumn get(int index) {
            if (SubscriptionColumn.values().length > index) {
                return SubscriptionColumn.values()[index];
            } 
            return defaultColumn;
        }

        public String getName()
        {
            return this.name;
        }

        public int getIndex()
        {
            // The ordinal doubles as the table column index, so inserting or reordering constants
            // moves columns.
            return this.ordinal();
        }
        
        public Class<?> getClassType(){
        	return classType;
        }

    }

}
