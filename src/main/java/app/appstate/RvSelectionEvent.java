/*
 * Carries one selection notification: a type fixed at construction, plus optional lists of items
 * removed and added, groups modified, and sets of currently selected items and groups. The list
 * and set setters store the reference they are given. The single-item setters reuse an existing
 * list, emptying it first. The single-item getters return the first element through
 * RvUtil.getFirst. getItemsModified merges the removed and added lists into a new list.
 */
package app.appstate;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;

/**Class is the payload sent for notifying observers of selection of Items or groups of items, droped or picked*/

public class RvSelectionEvent {
	public enum SelectionEventType
	{
		SELECTION_CHANGED,//When selection of items or groups is changed
		HOVER_CHANGED,
		VIEW_CHANGED,//Used for sending change-view event.
		UNDEFINED
	}
	
	
	/**
	 * The UNDEFINED default is always replaced by the constructor, which throws
	 * NullPointerException for a null type.
	 */
	@NotNull private SelectionEventType m_type = SelectionEventType.UNDEFINED;
	@Nullable private List<RvDEItem> m_itemsToRemove;
	@Nullable private List<RvDEItem> m_itemsToAdd;
	@Nullable private List<RvDEItemGroup> m_groupsModified;
	
	/**
	 * Held as a set, so which element getCurrentItem and getCurrentSelectedItem return depends on
	 * the iteration order of the set passed to setCurrentItems.
	 */
	@Nullable private Set<RvDEItem> m_itemsCurrent;
	@Nullable private Set<RvDEItemGroup> m_groupsCurrent;

	/**@return item to remove, or null*/
	@Nullable public RvDEItem getItemToRemove(){ return RvUtil.getFirst(m_itemsToRemove); }
	/**@return item to add, or null*/
	@Nullable public RvDEItem getItemToAdd(){ return RvUtil.getFirst(m_itemsToAdd); }
	/**@return first selected item, or null*/
	@Nullable public RvDEItem getCurrentSelectedItem(){ return RvUtil.getFirst(m_itemsCurrent); }

	public void setSelectedGroupsModified(@Nullable List<RvDEItemGroup> groups) {
		m_groupsModified = groups;
	}
	@Nullable public List<RvDEItemGroup> getGroupsModified() { return m_groupsModified; }
	public void setItemsToRemove(@Nullable List<RvDEItem> items) { m_itemsToRemove = items; }
	public void setItemsToAdd(@Nullable List<RvDEItem> items) { m_itemsToAdd = items; }
	@Nullable public List<RvDEItem> getItemsToRemove() { return m_itemsToRemove; }
	@Nullable public List<RvDEItem> getItemsToAdd() { return m_itemsToAdd; }
	public void setCurrentItems(@Nullable Set<RvDEItem> items) { m_itemsCurrent = items; }
	public void setCurrentGroups(@Nullable Set<RvDEItemGroup> groups) { m_groupsCurrent = groups; }

	@Nullable public RvDEItem getCurrentItem() { return RvUtil.getFirst(m_itemsCurrent); }
	@Nullable public Set<RvDEItem> getCurrentItems() { return m_itemsCurrent; }
	@Nullable public Set<RvDEItemGroup> getCurrentGroups() { return m_groupsCurrent; }
	
	public boolean hasAtLeastACurrentItem() { return !RvUtil.isNullOrEmpty(m_itemsCurrent); }
	public boolean hasAtLeastACurrentGroup() { return !RvUtil.isNullOrEmpty(m_groupsCurrent); }

	@NotNull
	public SelectionEventType type(){ return m_type; }
	
	public RvSelectionEvent(@NotNull SelectionEventType type) {
		m_type = Objects.requireNonNull(type);
	}

	/**
	 * An existing list is cleared rather than replaced, so afterwards it holds exactly this one
	 * item. A list earlier passed to setItemsToRemove is the same object, so it is emptied too.
	 */
	public void setItemToRemove(@NotNull RvDEItem item) {
		if(m_itemsToRemove == null)
			m_itemsToRemove = new ArrayList<>();
		else
			m_itemsToRemove.clear();
		m_itemsToRemove.add(item);
	}

	public void setItemToAdd(@NotNull RvDEItem item) {
		if(m_itemsToAdd == null)
			m_itemsToAdd = new ArrayList<RvDEItem>();
		else
			m_itemsToAdd.clear();
		m_itemsToAdd.add(item);
	}

	/**
	 * Builds a fresh list with the removed items first, then the added ones, keeping duplicates.
	 * For example, remove [a] and add [b, a] gives [a, b, a]. When both lists are null or empty,
	 * the result is empty, never null.
	 */
	@NotNull
	public List<RvDEItem> getItemsModified() {
		List<RvDEItem> itemsModified = new ArrayList<>();
		if(!RvUtil.isNullOrEmpty(m_itemsToRemove))
			itemsModified.addAll(m_itemsToRemove);
		if(!RvUtil.isNullOrEmpty(m_itemsToAdd))
			itemsModified.addAll(m_itemsToAdd);
		return itemsModified;
	}
}
