/*
 * Collects the groups of the active project that this user shared into one list, shows it through
 * a Swing table model and a JXTable, and works out each row's share state when the cell is drawn.
 * initialiseModelDataAtTheLaunching rebuilds the list by walking the whole group tree. addObject
 * and removeGroup then keep the list current as groups are shared or dropped. The manager, the
 * model and the table all work on the same list, so each change is followed by refresh() so that
 * the table redraws.
 */
package subscriptions;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.jdesktop.swingx.JXTable;

import util.RvMetadataDefinitions;
import util.config.RvConfiguration;
import util.gen.RvUtil;

/**
 * The groups this user has shared (those holding the path of their share file and his name as
 * who shared them), with the state of each share: up to date, outdated when the group changed
 * after it was shared, deleted when the share file is gone.
 */
public class ShareManager {

	/** One shared group, as a row of the table. */
	public static class ShareObject {
		private final RvDEItemGroup m_group;
		private boolean m_selected;

		public ShareObject(RvDEItemGroup group) {
			m_group = group;
		}

		public RvDEItemGroup getGroup() {
			return m_group;
		}

		public boolean isSelected() {
			return m_selected;
		}

		public void setSelected(boolean selected) {
			m_selected = selected;
		}

		public String getSharedFile() {
			return m_group.getStringMetadata(RvMetadataDefinitions.group_Metadata_SHAREDFILE);
		}

		/** Date the group was last shared; null when unknown. */
		public Date getSharedDate() {
			// The metadata may hold a Date, a number of milliseconds, or text holding such a
			// number; text is trimmed first, so " 1500 " gives 1500 ms after the epoch, while text
			// that does not parse gives null.
			Object val = m_group.getMetadata(RvMetadataDefinitions.group_Metadata_SHAREDDATE);
			if (val instanceof Date)
				return (Date) val;
			if (val instanceof Number)
				return new Date(((Number) val).longValue());
			if (val != null) {
				try {
					return new Date(Long.parseLong(val.toString().trim()));
				} catch (NumberFormatException e) {
					return null;
				}
			}
			return null;
		}

		/**
		 * Checks run from cheapest to costliest: no share path gives UNDEFINED without touching
		 * the disk, and a missing file gives DELETED even if the group also changed. The state is
		 * OUTDATED only when both dates are known and the modification is strictly later, e.g.
		 * shared at 1000 ms and modified at 1500 ms; equal or unknown dates count as up to date.
		 */
		public ShareState getState() {
			String file = getSharedFile();
			if (RvUtil.isNullOrEmpty(file))
				return ShareState.UNDEFINED;
			File f = Paths.get(file).toFile();
			if (!f.exists())
				return ShareState.DELETED;
			Date shared = getSharedDate();
			Date modified = m_group.dateLastModified();
			if (shared != null && modified != null && modified.after(shared))
				return ShareState.OUTDATED;
			return ShareState.UP_TO_DATE;
		}
	}

	/** The table model of the shared groups. */
	public static class ShareModelData extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		/**
		 * Each column's index is its ordinal, so declaration order is the table's column order;
		 * reordering constants shifts the indices used by isCellEditable, setValueAt and
		 * getValueAt.
		 */
		public enum ShareColumn {
			keyColumn("Key", Long.class),
			idColumn("Id", Long.class),
			selectedColumn("", Boolean.class),
			etatColumn("State", ShareState.class),
			nameColumn("Group", String.class),
			partageColumn("Share file", String.class),
			dateColumn("Shared on", Date.class),
			projectNameColumn("Project", String.class),
			originUserColumn("Shared by", String.class),
			originDateColumn("Created on", Date.class);

			private final String m_name;
			private final Class<?> m_class;

			ShareColumn(String name, Class<?> cls) {
				m_name = name;
				m_class = cls;
			}

			public int getIndex() {
				return ordinal();
			}

			public String getName() {
				return m_name;
			}

			public Class<?> getClassType() {
				return m_class;
			}
		}

		/**
		 * This is the manager's own list, not a copy, so rows added or removed there show up only
		 * after fireTableDataChanged.
		 */
		private final List<ShareObject> m_data;

		public ShareModelData(List<ShareObject> data) {
			m_data = data;
		}

		@Override
		public int getRowCount() {
			return m_data.size();
		}

		@Override
		public int getColumnCount() {
			return ShareColumn.values().length;
		}

		@Override
		public String getColumnName(int column) {
			return ShareColumn.values()[column].getName();
		}

		@Override
		public Class<?> getColumnClass(int column) {
			return ShareColumn.values()[column].getClassType();
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return column == ShareColumn.selectedColumn.getIndex();
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			// Only a Boolean in the checkbox column is stored; any other edit is dropped without
			// notice.
			if (column == ShareColumn.selectedColumn.getIndex() && value instanceof Boolean) {
				m_data.get(row).setSelected((Boolean) value);
				fireTableRowsUpdated(row, row);
			}
		}

		@Override
		public Object getValueAt(int row, int column) {
			ShareObject so = m_data.get(row);
			RvDEItemGroup g = so.getGroup();
			switch (ShareColumn.values()[column]) {
			// The key is the model row position, so it changes for later rows whenever a row is
			// removed.
			case keyColumn: return (long) row;
			case idColumn: return g.id();
			case selectedColumn: return so.isSelected();
			case etatColumn: return so.getState();
			case nameColumn: return g.name();
			case partageColumn: return so.getSharedFile();
			case dateColumn: return so.getSharedDate();
			// A group with no related project shows an empty cell rather than null.
			case projectNameColumn: return g.getRelatedProject() == null ? "" : g.getRelatedProject().name();
			case originUserColumn: return g.getStringMetadata(RvMetadataDefinitions.group_Metadata_SHAREDBY);
			case originDateColumn: return g.dateCreation();
			default: return null;
			}
		}

		public ShareObject getShareObject(int row) {
			return m_data.get(row);
		}
	}

	/** Table of the shared groups; getShareObject takes a row of the model. */
	public static class ShareTable extends JXTable {
		private static final long serialVersionUID = 1L;
		private final ShareModelData m_model;

		public ShareTable(ShareModelData model) {
			super(model);
			m_model = model;
		}

		/**
		 * A row read from a sorted or filtered JXTable is a view index and must go through
		 * convertRowIndexToModel before being passed here.
		 */
		public ShareObject getShareObject(int modelRow) {
			return m_model.getShareObject(modelRow);
		}
	}

	private final RvAppState m_appState;
	private final List<ShareObject> m_data = new ArrayList<>();
	private final ShareModelData m_model = new ShareModelData(m_data);
	public ShareTable share_Table = new ShareTable(m_model);

	public ShareManager(RvAppState appState) {
		m_appState = appState;
	}

	/**
	 * Fills the table with the shared groups of the active project.
	 */
	public void initialiseModelDataAtTheLaunching() {
		// Clearing first lets a second launch rebuild the list without duplicate rows.
		m_data.clear();
		RvProject project = RvSelectionManager.getActiveProject();
		if (project != null && project.getDE() != null && project.getDE().getDefaultGroup() != null) {
			RvDEItemGroup top = project.getDE().getDefaultGroup();
			// Climbing to the root makes the walk cover groups outside the default group's own
			// subtree.
			while (top.getParent() != null)
				top = top.getParent();
			// The root is checked on its own, and the contained() test in addIfShared keeps it
			// from being listed twice if the recursive walk visits it as well.
			addIfShared(top);
			top.forAllChildrenRecursive(this::addIfShared);
		}
		refresh();
	}

	private void addIfShared(RvDEItemGroup group) {
		if (isMine(group) && !contained(group))
			m_data.add(new ShareObject(group));
	}

	/**
	 * A subscribed group holds its share file too, without who shared it; one controlled for
	 * validation holds its author: this user's share holds his share-as name.
	 */
	private static boolean isMine(RvDEItemGroup group) {
		// A null SHAREDBY makes equalsIgnoreCase return false, so the match ignores case but needs
		// the share-as name to be present.
		return !RvUtil.isNullOrEmpty(group.getStringMetadata(RvMetadataDefinitions.group_Metadata_SHAREDFILE))
				&& RvConfiguration.getcurrent().get_SHAREASUSER().equalsIgnoreCase(group.getStringMetadata(RvMetadataDefinitions.group_Metadata_SHAREDBY));
	}

	public ShareTable getShareTable() {
		return share_Table;
	}

	public RvDEItemGroup getRecord(int row) {
		return m_data.get(row).getGroup();
	}

	/**
	 * Compares by identity, so another object standing for the same group is not found.
	 */
	public boolean contained(RvDEItemGroup group) {
		for (ShareObject so : m_data)
			if (so.getGroup() == group)
				return true;
		return false;
	}

	/**
	 * Lists a group that was just shared (once), when it is this user's share.
	 */
	public void addObject(RvDEItemGroup group) {
		// Refreshes only when a row was actually added; a null group, another user's share or a
		// listed group changes nothing.
		if (group != null && isMine(group) && !contained(group)) {
			m_data.add(new ShareObject(group));
			refresh();
		}
	}

	public void removeGroup(RvDEItemGroup group) {
		// Removes every row holding this exact object and refreshes even when nothing was removed.
		m_data.removeIf(so -> so.getGroup() == group);
		refresh();
	}

	public void refresh() {
		m_model.fireTableDataChanged();
	}

	/**
	 * The column stays in the model and is only shrunk to zero width; the index is taken in the
	 * column model, which can differ from ShareColumn's index once the user moves columns.
	 */
	public void setColumInvisible(int columnIndex) {
		share_Table.getColumnModel().getColumn(columnIndex).setPreferredWidth(0);
		share_Table.getColumnModel().getColumn(columnIndex).setMinWidth(0);
		share_Table.getColumnModel().getColumn(columnIndex).setMaxWidth(0);
	}
}
