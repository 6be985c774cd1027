/*
 * Collects, under one level name, one site-structure node for each campaign that has a node of
 * that name. It renders them as a tree-table node with one RvCampaignLevelNode subtree per
 * campaign, in the order the campaigns were first added. Properties come from RvMultiCampaign's
 * enum and are read-only. The metadata methods hold no data.
 */
package app.project;

import app.de.RvDEBase;
import app.group.RvGroupBrowser;
import app.site.RvSiteBrowser;
import app.site.RvSiteStructureNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;

import util.HyperPath;
import util.RvNonTranslation;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;

public class RvMultiCampaignLevelNode extends RvDEBase implements IRvTreeTableComponent {

	private final String m_name;
	/**
	 * Keeps the order in which campaigns were first added, with no duplicates; it is used for
	 * positional lookup and for rendering order.
	 */
	private final List<RvProject> m_campaigns;
	/**
	 * Holds one node per campaign, keyed by the campaign's related project.
	 */
	private final Map<RvProject, RvSiteStructureNode> m_siteStructureNodes;

	/**
	 * Position i follows first-added order; outside 0..size-1 the result is null.
	 */
	public RvSiteStructureNode getSiteStructureNode(int i) {
		if (i >= 0 && i < m_campaigns.size()) 
			return m_siteStructureNodes.get(m_campaigns.get(i));
		return null;
	}

	public RvMultiCampaignLevelNode(String name) {
		m_name = name;
		m_campaigns = new ArrayList<>();
		m_siteStructureNodes = new HashMap<>();
	}

	/**
	 * If the same campaign sends a second node, the map keeps the latest one, while the list keeps
	 * the campaign's first position. For example, adding A1, B1 and then A2 renders A2 before B1.
	 */
	public void addSiteStructureNode(@NotNull RvSiteStructureNode ssnode) {
		RvProject campaign = ssnode.getRelatedProject();
		if (!m_campaigns.contains(campaign))
			m_campaigns.add(campaign);
		m_siteStructureNodes.put(campaign, ssnode);
	}

	///////////////////////////////////
	// IRvTreeTableComponent interface
	///////////////////////////////////

	@Override
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize) {
		// The node's own row wraps this object; each child is built without a size, and the whole
		// tree is sized once if asked.
		RvTreeTableUserObjectStructure treeTableNode = new RvTreeTableUserObjectStructure();
		RvTreeTableUserObject obj = new RvTreeTableUserObject(this);
		treeTableNode.setMe(obj);

		for (RvProject campaign : m_campaigns) {
			RvSiteStructureNode ssnode = m_siteStructureNodes.get(campaign);
			// This check skips a campaign that has no entry in the map.
			if (ssnode != null) {
				RvCampaignLevelNode levelCampNode = new RvCampaignLevelNode(campaign.name(), ssnode);
				treeTableNode.addSubTree(levelCampNode.toTreeTableUserObjectStructure(false));
			}
		}

		if (bCalculateSize)
			treeTableNode.calculateSize();
		return treeTableNode;
	}

	@Override
	public Object invoke(String name, String ... params) {
		// Behaves like RvMultiCampaign.invoke: only name lookups give data, and every other key
		// gives an empty string.
		switch (name) {
			case "getName":
			case "name":
			case "userName":
				return name();
			case "contextDependentType":
				return contextDependentType();
			case "type":
				return "";
			case "getAttribute":
			case "getAttributeString":
			case "getTranslatedName":
			default:
				return "";
		}
	}

	@Override
	public Collection<IRvMenuItem> getContextualMenuItems(Object fromThisComponent) {
		List<IRvMenuItem> contextualMenuItems = new ArrayList<>();
		IRvMenuItem menuItem;
		RvTranslation itemText = null;
		String itemTitle = this.name();

		// Same layout as RvMultiCampaign's menu: an untranslated title, a separator, one item and
		// a separator, with no restricted-access branch.
		menuItem = new RvPopupMenu.RvMenuTitleItem(new RvNonTranslation(itemTitle));
		menuItem.noTranslate();
		contextualMenuItems.add(menuItem);

		String srcType ="";
		if (fromThisComponent instanceof RvGroupBrowser)
			srcType = "RvGroupBrowser";
		else if (fromThisComponent instanceof RvSiteBrowser)
			srcType = "RvSiteBrowser";


		contextualMenuItems.add(new RvPopupMenu.Separator());
		itemText = new RvTranslation("Ma fonction a plugger dans le " + srcType);
		
		Runnable r = () -> {
		}; 
		menuItem = new RvPopupMenu.RvMenuItem(itemText, false, "", r);
		contextualMenuItems.add(menuItem);
		contextualMenuItems.add(new RvPopupMenu.Separator());
		return contextualMenuItems;

	}

	@Override
	public String printType() {
		return null;
	}

	@Override
	public String type() {
		return "";
	}

	@Override
	public String name() {
		return m_name;
	}

	@Override
	public long id() {
		return 0;
	}

	@Override
	protected boolean setName(String sNameNew, boolean bInformWorld) {
		return false;
	}

	@Override
	public boolean isLocked() {
		return false;
	}

	@Override
	public String getComments() {
		return null;
	}

	@Override
	public boolean setComments(String sComments, boolean bInformWorld) {
		return false;
	}

	@Override
	public boolean isCommentShown() {
		return false;
	}

	@Override
	public boolean setShowComment(boolean bShow, boolean bInformWorld) {
		return false;
	}

	@Override
	public String getCreatorName() {
		return null;
	}

	@Override
	protected boolean setDateModified(Date date, boolean bInformWorld) {
		return false;
	}

	@Override
	public Object getMetadata(String sKey) {
		return null;
	}

	@Override
	protected RvMetadataSet getMetadataSet() {
		return null;
	}

	@Override
	public void addMetadata(String sKey, Object value, boolean bFireEvent) {
		
	}

	@Override
	public void removeMetadata(String key, boolean bFireEvent) {
		
	}

	@Override
	protected HyperPath getHyperlink() {
		return null;
	}

	@Override
	public void setDrawnAll(boolean val, boolean bFireEvent) {
	}
	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		// Reuses RvMultiCampaign's property enum, so NUM_CAMPAIGNS is the only property listed.
		return Stream.of(RvMultiCampaign.MultiCampaignProperty.values());
	}

	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
		return IProperty.EditableState.READ_ONLY;
	}

	@Override
	public Object getValue(IProperty prop) {
		RvMultiCampaign.MultiCampaignProperty propProj = prop.as(RvMultiCampaign.MultiCampaignProperty.class);
		if (propProj == null)
			return super.getValue(prop);
		switch (propProj) {
		case NUM_CAMPAIGNS:
			// Counts distinct campaigns that contributed a node to this level, not all campaigns
			// in the group.
			return m_campaigns.size();
		default:
			Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValue(" + prop + ")");
			return null;
		}
	}

	@Override
	public boolean setValueDirect(@Nullable IProperty prop, @Nullable Object newValue, boolean bInformWorld) {
		return false;
	}

}
