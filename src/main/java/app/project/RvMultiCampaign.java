/*
 * Groups several loaded projects, called campaigns, into one entry of a tree table. Campaign
 * positions given to the constructor are turned into project objects by plugToProjects, which
 * marks the cached inner structure dirty. The load and unload callbacks also mark it dirty, but
 * only when a project in the list is one of the bound campaigns. getInnerStructure rebuilds that
 * cache when it is next asked for it. toTreeTableUserObjectStructure shows either one child per 2D
 * site level shared across the campaigns, or each campaign's own group tree. Every property is
 * read-only, and every setter shown returns false.
 */
package app.project;

import app.RvNode;
import app.de.RvDEBase;
import app.group.RvGroupBrowser;
import app.site.RvSiteBrowser;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;

import io.project.IRvProject;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import properties.IProperty;
import properties.TypeField;

import rv3D.Nullable;

import util.HyperPath;
import util.RvNonTranslation;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;

public class RvMultiCampaign extends RvDEBase implements IRvTreeTableComponent {

	public enum MultiCampaignProperty implements IProperty {
		NUM_CAMPAIGNS(TypeField.INTEGER);

		private TypeField m_typeField;

		private MultiCampaignProperty(TypeField typeField) {
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}
	}

	/**
	 * May be null; name() maps null to an empty string.
	 */
	protected String				m_name;			// permet de distinguer de
													// l'une à l'autre
	private Path					m_folderName;
	/**
	 * Joined under the root path, and under the folder name if one is set, by getPathHTML.
	 */
	@Nullable
	private String					m_sFilename;	// must embbed associated
													// extensions (html,
	// img,...)
	private Path					m_rootPath;
	/**
	 * Stays empty until plugToProjects binds it; its order follows m_campaignIndices.
	 */
	protected final List<RvProject>	m_campaigns						= new ArrayList<>();

	/**
	 * Positions into the project list handed to plugToProjects; null when none were given and
	 * after binding.
	 */
	protected List<Integer>			m_campaignIndices;

	private final RvMetadataSet		m_metadataSet					= new RvMetadataSet();

	/**
	 * Cached result of getInnerStructure: a root whose payload is this object and whose children
	 * each carry one RvMultiCampaignLevelNode.
	 */
	private RvNode					m_innerStructure;
	/**
	 * Starts false, so the first build is triggered by the null cache alone.
	 */
	private boolean					m_isDirtyInnerStructure;

	@Override
	public String name() {
		// Keeps callers such as userName() and invoke() from receiving null.
		return m_name != null ? m_name : "";
	}
	
	public void setRootPath(Path rootPath) {
		m_rootPath = rootPath;
	}
	
	/**
	 * Example: root /r, folder f and file p.html give /r/f/p.html; with no folder the result is
	 * /r/p.html. Returns null while the file name or the root path is unset.
	 */
	public Path getPathHTML() {
		if (m_sFilename != null && m_rootPath != null) {
			Path path = m_rootPath;
			if (m_folderName != null) {
				path = path.resolve(m_folderName);
				
			}
			path = path.resolve(m_sFilename);
			return path;
		}
		return null;
	}

	public String userName() {
		return name();
	}

	public List<RvProject> getCampaigns() {
		return m_campaigns;
	}

	public RvMultiCampaign(String name, List<Integer> campaignIndices) {

		m_name = name;
		addCampaignIndices(campaignIndices);
	}

	// ///////////////////////////////////////////
	// page web accroché à la liste des campagnes
	// ///////////////////////////////////////////
	private void addCampaignIndices(List<Integer> campaignIndices) {
		// A null or empty list leaves m_campaignIndices null, so plugToProjects returns early
		// later and no campaign is ever bound.
		if (RvUtil.isNullOrEmpty(campaignIndices))
			return;
		if (this.m_campaignIndices == null)
			this.m_campaignIndices = new ArrayList<>();
		m_campaignIndices.addAll(campaignIndices);
	}

	// ///////////////
	// web page name
	// ///////////////
	public void setFilename(@Nullable String val) {
		m_sFilename = val;
	}

	public boolean setFolderName(String sName) {
		try {
			// Paths.get throws InvalidPathException on a malformed string; the old folder name is
			// then kept and false is returned.
			m_folderName = Paths.get(sName);
			return true;
		} catch (Exception e) {
			Rvlog.logger.error("Malformed path '" + sName + "' for folder name: " + e.getMessage());
			return false;
		}
	}

	// ///////////////////////////////////////////
	// Accrochage des projets liés à cette structure 
	// à la mise en mémoire des projects par le projectsBrowser
	// //////////////////////////////////////////
	public void plugToProjects(List<RvProject> projects) {
		// Returns early on a second call, because the indices are cleared below, and the campaigns
		// bound the first time are kept.
		if (RvUtil.isNullOrEmpty(projects) || RvUtil.isNullOrEmpty(m_campaignIndices))
			return;
		m_campaigns.clear();
		// Index i means position i in the given list, for example [2, 0] binds the third project
		// and then the first.
		for (int index : m_campaignIndices)
			m_campaigns.add(projects.get(index));
		m_campaignIndices = null; // on ne se servira plus de ces index ensuite
		// Makes the next getInnerStructure call rebuild the levels from the newly bound campaigns.
		m_isDirtyInnerStructure = true;
	}

	// ///////////////////////////////////////////
	// Raccrochages autres liés au document de multi campagne
	// ///////////////////////////////////////////
	public void onProjectsLoaded(List<IRvProject> projects) {
		makeInnerStructureDirtyIfImpacted(projects);
	}

	public void onProjectsUnloaded(List<IRvProject> projects) {
		makeInnerStructureDirtyIfImpacted(projects);
	}

	public void onProjectLoaded(IRvProject project) {
		List<IRvProject> projects = new ArrayList<>();
		projects.add(project);
		makeInnerStructureDirtyIfImpacted(projects);
	}

	public void onProjectUnloaded(IRvProject project) {
		List<IRvProject> projects = new ArrayList<>();
		projects.add(project);
		makeInnerStructureDirtyIfImpacted(projects);

	}

	/**
	 * Only flags the cache; the rebuild waits until getInnerStructure is next called.
	 */
	private void makeInnerStructureDirtyIfImpacted(List<IRvProject> projects) {
		// Before binding, no project can concern this group, so nothing is flagged.
		if (RvUtil.isNullOrEmpty(m_campaigns))
			return; // pas encore connu
		if (RvUtil.isNullOrEmpty(projects))
			return;
		for (IRvProject project : projects) {
			if (m_campaigns.contains(project)) {
				m_isDirtyInnerStructure = true;
				return; // en exit d'un seul
			}
		}
	}


	// ///////////////////////////////////////////////
	// TS structure interne, déduit de la structure de 
	// site de chaque projet
	// ///////////////////////////////////////////////
	private synchronized RvNode getInnerStructure() {
		// Synchronized, so concurrent callers on one instance cannot build the cache at the same
		// time.
		if (!m_isDirtyInnerStructure && m_innerStructure != null) {
			return m_innerStructure;
		}
		// à refaire
		List<String> levels = new ArrayList<>();
		// on redescend l'arbre pour connaître les niveau s 2D et leur ordonnancement
		for (IRvProject campaign : m_campaigns) {
			RvSiteStructure siteStructure = campaign.getSiteStructure();
			RvSiteStructureNode ssRoot = siteStructure.operationalRoot();
			// The visitor always returns true, so every node under the operational root is
			// visited. Level names keep first-seen order across campaigns, without duplicates.
			// Example: campaign A has 2D levels X and Y, and B has Y and Z, which gives X, Y, Z.
			ssRoot.forAllNodesRecursiveIncludingMe(node -> {
				if (!levels.contains(node.name()) && node.isSiteLevel2D())
					levels.add(node.name());
					return true;
				});
		}
		// on reparcourt chaque project et on accroche 
		List<RvMultiCampaignLevelNode> levelNodes = new ArrayList<>();
		for (String levelName: levels) {
			RvMultiCampaignLevelNode levelNode = new RvMultiCampaignLevelNode(levelName);
			levelNodes.add(levelNode);
			// pour chaque campagne
			for (IRvProject campaign : m_campaigns) {
				RvSiteStructure siteStructure = campaign.getSiteStructure();
				//et pour chaque node (furo, zone, champs) de multi campagne, on ne va rechercher que
				// le nom associé au levelNode courant
				siteStructure.getRoot().forAllNodesRecursiveIncludingMe(node2 -> { 
						if (levelName.equals(node2.name())) {
							levelNode.addSiteStructureNode(node2);
							return false; //pas besoin de continuer l'exploration dans ce node
						}
						return true;//et on continue parce qu'il peut y en avoir d'autres
					});
			}
		}
		
		m_innerStructure = new RvNode();
		// The root carries this object, while each child below carries one level node.
		m_innerStructure.setPayload(this);  // pour les menus contextuels
		for (RvMultiCampaignLevelNode levelNode :levelNodes) {
			RvNode node = new RvNode();
			node.setPayload(levelNode);
			m_innerStructure.addChild(node);
		}
		m_isDirtyInnerStructure = false;
		return m_innerStructure;
	}

	// ///////////////////////////////////
	// IRvTreeTableComponenent interface
	// ///////////////////////////////////
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(IRvProject.TreeTableType type, boolean bCalculateSize) {
		// The header node is built from a temporary wrapper whose payload is this object. Subtrees
		// are added to it unsized, and the size is computed once at the end.
		RvNode node = new RvNode();
		node.setPayload(this);
		RvTreeTableUserObjectStructure chapeauNode = node.toTreeTableUserObjectStructure(false);
	
		switch (type) {
		case SITE_STRUCTURE:
			RvNode innerStructure = getInnerStructure();
			if (innerStructure != null) {
				// Each child's payload is known to be an RvMultiCampaignLevelNode, because
				// getInnerStructure adds only such payloads.
				innerStructure.forAllChildren(child -> {
						RvNode childNode = (RvNode) child;
						RvMultiCampaignLevelNode levelNode = (RvMultiCampaignLevelNode) childNode.getPayload();
						chapeauNode.addSubTree(levelNode.toTreeTableUserObjectStructure(false));
				});
			}
			break;
		case GROUP_STRUCTURE: {
			for (IRvProject project : m_campaigns) {
				// Campaigns that give no component for this type add no subtree.
				IRvTreeTableComponent comp = project.getTreeTableComponent(type);
				if (comp != null) {
					RvTreeTableUserObjectStructure subTree = comp.toTreeTableUserObjectStructure(false);
					chapeauNode.addSubTree(subTree);
				}
			}
			break;
		}
		// For any other type, only the header node is returned.
		default:
			break;
		}

		if (bCalculateSize)
			chapeauNode.calculateSize();
		return chapeauNode;
	}

	public boolean isRestrictedAccess() {
		// With no bound campaigns, this returns false.
		for (IRvProject campaign: m_campaigns) {
			// si au moins une des campagnes est inaccessible pour le visiteur, alors ceci
			// est considéré comme totalement inaccessible
			if (campaign.isRestrictedAccess())
				return true;
		}
		return false;
	}

	@Override
	public Collection<IRvMenuItem> getContextualMenuItems(Object fromThisComponent) {
		List<IRvMenuItem> contextualMenuItems = new ArrayList<>();
		IRvMenuItem menuItem;
		RvTranslation itemText = null;
		String itemTitle = this.name();

		// The title shows the name as it is, without translation, and always comes first.
		menuItem = new RvPopupMenu.RvMenuTitleItem(new RvNonTranslation(itemTitle));
		menuItem.noTranslate();
		contextualMenuItems.add(menuItem);
		boolean bRestrictedAccess = isRestrictedAccess();
		String srcType ="";
		// srcType stays empty for any other source component.
		if (fromThisComponent instanceof RvGroupBrowser)
			srcType = "RvGroupBrowser";
		else if (fromThisComponent instanceof RvSiteBrowser)
			srcType = "RvSiteBrowser";

		// A restricted group gets only the title and one disabled item, with no separators.
		if (bRestrictedAccess) {
			menuItem = new RvPopupMenu.RvMenuItem("ContextualMenuManager.accessIsRestricted", null);
			menuItem.disable();
			contextualMenuItems.add(menuItem);
			return contextualMenuItems;
		}
		contextualMenuItems.add(new RvPopupMenu.Separator());
		itemText = new RvTranslation("Ma fonction a plugger dans le " + srcType);
		
		Runnable r = () -> {
		}; 
		menuItem = new RvPopupMenu.RvMenuItem(itemText, false, "", r);
		contextualMenuItems.add(menuItem);
		contextualMenuItems.add(new RvPopupMenu.Separator());
		return contextualMenuItems;

	}

		// ///////////////////////////////////
	// IPropertySet interface
	// ///////////////////////////////////

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return Stream.of(MultiCampaignProperty.values());
	}

	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
		return IProperty.EditableState.READ_ONLY;
	}

	@Override
	public Object getValue(IProperty prop) {
		MultiCampaignProperty propProj = prop.as(MultiCampaignProperty.class);
		// Properties of other types are answered by the base class.
		if (propProj == null)
			return super.getValue(prop);
		switch (propProj) {
		case NUM_CAMPAIGNS:
			// Counts bound campaigns, so it is 0 before plugToProjects.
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


	@Override
	public String contextDependentType() {
		return "";
	}

	@Override
	public Object invoke(String name, String ... params) {
		// Only name lookups return real data; the other keys give an empty string.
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
	public String printType() {
		return null;
	}

	@Override
	public String type() {
		return null;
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
		return m_metadataSet.getMetadata(sKey);
	}

	@Override
	protected RvMetadataSet getMetadataSet() {
		return m_metadataSet;
	}

	/**
	 * The bFireEvent flag is not used here or in removeMetadata.
	 */
	@Override
	public void addMetadata(String sKey, Object value, boolean bFireEvent) {
		m_metadataSet.addMetadata(sKey, value);
	}

	@Override
	public void removeMetadata(String key, boolean bFireEvent) {
		m_metadataSet.removeMetadata(key);
	}

	@Override
	protected HyperPath getHyperlink() {
		return null;
	}

	@Override
	public void setDrawnAll(boolean val, boolean bFireEvent) {
	}

}
