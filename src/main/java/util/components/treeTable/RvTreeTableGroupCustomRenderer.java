/*
 * Renders rows of the group tree table, where each row shows a group icon label followed by one
 * label per configured icon key. When the row holds a group node with an item group, the first
 * label is painted as a colored box in the group's color, with a black frame for the active group
 * and a hollow center for assemblies. Each further label gets an icon looked up from the
 * configuration manager by the row's field value; for model items the value is extended with state
 * suffixes and a composite icon is built once and cached in that manager. setCustomFields picks
 * font, color and loading progress per node.
 */
package util.components.treeTable;

import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import util.components.RvIconHelper;
import util.orga.RvConfigurationManager;

/**
 * A specialized rendered that owns a colored box to paint on the icon
 *
 */
public class RvTreeTableGroupCustomRenderer extends RvTreeTableCustomRenderer
{

	ImageIcon m_groupIcon = null;

	public RvTreeTableGroupCustomRenderer(RvTreeTable ttcomp, RvConfigurationManager iconManagerMtx,
			List<String> iconOrders, String labelFieldName, ImageIcon groupIcon, int labelPreferredSize)
	{
		super(ttcomp, iconManagerMtx, iconOrders, labelFieldName, labelPreferredSize);
		m_groupIcon = groupIcon;
	}

	/**
	 * Specific method that creates a Panel with
	 * <ul>
	 * <li>The Label Group and a colored box (specific for Group tree)</li>
	 * <li>The Labels icons</li>
	 * </ul>
	 */
	@Override
	protected JComponent create(RvTreeTableUserObject userObj)
	{
		JComponent component = new JPanel(new BorderLayout());
		component.setOpaque(true);
		JPanel theLabelIconsPanel = new JPanel();
		theLabelIconsPanel.setOpaque(false);
		List<JLabel> labelIcons = new ArrayList<>();

		// This label always takes index 0 of labelIcons, so the icon labels for m_iconOrders sit
		// one position later.
		JLabelwithColoredBox labelIconWithColoredBox = new JLabelwithColoredBox(m_groupIcon);
		labelIcons.add(labelIconWithColoredBox);
		theLabelIconsPanel.add(labelIconWithColoredBox);

		for (String key : m_iconOrders)
		{
			JLabel labelIco = new JLabel(new ImageIcon());
			labelIco.setVisible(false);
			labelIcons.add(labelIco);
			theLabelIconsPanel.add(labelIco);
		}

		component.add(theLabelIconsPanel, BorderLayout.WEST);
		theLabelIconsPanel.setBorder(m_iconEmptyBorder);
		setBorder(m_labelEmptyBorder);

		// Hidden until a group node with an item group is found below; rows without one show only
		// the key icons.
		labelIconWithColoredBox.setVisible(false);

		if (userObj != null && userObj.getTreeTableComponent() instanceof RvGroupStructureNode)
		{
			RvGroupStructureNode groupnode = (RvGroupStructureNode) userObj.getTreeTableComponent();
			RvDEItemGroup itemgroup = groupnode.getItemGroup();
			if (itemgroup != null)
			{
				labelIconWithColoredBox.setBoxColor(itemgroup.color());
				if (RvSelectionManager.getActiveGroup() == itemgroup)
				{
					labelIconWithColoredBox.setactive(true);
				}
				else
				{
					labelIconWithColoredBox.setactive(false);

				}
				labelIconWithColoredBox.setEmptyCenter(itemgroup.isAssembly());
				labelIconWithColoredBox.setpaintbox(true);
				labelIconWithColoredBox.setVisible(true);

			}
		}

		for (int i = 0; i < m_iconOrders.size(); i++)
		{
			String key = m_iconOrders.get(i);
			// Offset by one because index 0 is the colored-box label added first.
			JLabel labelIco = labelIcons.get(i + 1);
			updateIcon(userObj, labelIco, key);
		}

		component.setOpaque(false);
		return component;
	}

	
	@Override
	protected void updateIcon(RvTreeTableUserObject userObj, JLabel labelIco, String key){
		Object val = null;
		boolean bOk = true;
		ImageIcon icon = null;
		RvConfigurationManager mgr = null;
		try
		{
			val = userObj.getFieldValue(key);
			bOk = true;
			// The configuration item for each key is expected to be a manager mapping field values
			// to icons; a failing lookup or cast lands in the catch.
			mgr = (RvConfigurationManager) m_iconManagerMtx.getConfigurationItem(key);
			icon = (mgr != null) ? mgr.get(val, ImageIcon.class) : null;

		}
		catch (Exception e)
		{
			// Any failure while reading the value or the icon hides the label instead of
			// propagating.
			bOk = false;
		}
		if(val != null && bOk && icon != null){

			if(userObj.getTreeTableComponent() instanceof RvDEItem){
				RvDEItem monItem = (RvDEItem)userObj.getTreeTableComponent();

				boolean isDemolished = monItem.isDemolished();
				boolean isClashed = monItem.isClashing();
				boolean isIsolation = monItem.isIsolated();
				boolean isExclusion = monItem.isExcluded();
				boolean isLocked = monItem.getRelatedProject().isRestrictedAccess();

				// Suffixes are appended in a fixed order, e.g. value "WALL" on a demolished item
				// in a restricted project becomes "WALL+DEMOLISHED+LOCKED", and that string
				// becomes the lookup key.
				if(isDemolished) val  = val + "+" + "DEMOLISHED";
				if(isClashed) val  = val + "+" + "CLASHED";
				if(isIsolation) val = val + "+" + "ISOLATED";
				if(isExclusion) val = val + "+" + "EXCLUDED";
				if(isLocked) val = val + "+" + "LOCKED";

				ImageIcon newIcon = mgr.get(val, ImageIcon.class);

				// First time a state combination is seen, a composite icon is built from the base
				// icon and the combined key, stored in the manager, then read back so later rows
				// reuse it.
				if(newIcon == null){

					newIcon = RvIconHelper.createCompositeIcon(icon, val.toString());
					mgr.setConfigurationItem(val, newIcon);
					newIcon = mgr.get(val, ImageIcon.class);
				}
				icon = newIcon;
			}
			
			
			labelIco.setIcon(icon);
			labelIco.setVisible(true);
			
		}else{
			labelIco.setVisible(false);
		}

	
	}
	
	@Override
	protected void setCustomFields(CustomFields customFields, RvTreeTableUserObject userObj)
	{
		if (userObj == null)
		{
			return;
		}
		IRvTreeTableComponent ttcomp = userObj.getTreeTableComponent();

		if (ttcomp instanceof RvGroupStructureNode)
		{
			RvGroupStructureNode groupnode = (RvGroupStructureNode) ttcomp;
			if (groupnode.isProjectRootNode())
			{
				// Project roots are always bold; red marks the active project and orange any other
				// project.
				customFields.fontToApply = s_defaultFont.deriveFont(Font.BOLD);
				final IRvProject project = RvProjectManager.getRelatedProject(groupnode);
				if (project == RvSelectionManager.getActiveProject())
				{
					customFields.foregroundColor = Color.RED;
				}
				else
				{
					customFields.foregroundColor = Color.ORANGE;
				}
			}
			else
			{
				// Active groups and groups not yet loaded are drawn bold; a group that is both is
				// still just bold.
				if (groupnode.isActive())
				{
					customFields.fontToApply = s_defaultFont.deriveFont(Font.BOLD);
				}
				if (groupnode.getItemGroup() != null && !groupnode.getItemGroup().isLoaded())
				{
					customFields.fontToApply = s_defaultFont.deriveFont(Font.BOLD);
				}
				if (groupnode.getItemGroup() != null)
				{
					customFields.progressVal = groupnode.getItemGroup().loadProgress();
					// Loading progress and flag come from the same item group, so a loaded group
					// clears the loading state.
					customFields.isLoading = ! groupnode.getItemGroup().isLoaded() ;
				}
			}
		}
	}

	/**
	 * A label that paints a colored box instead of its icon when the box is enabled
	 *
	 */
	private class JLabelwithColoredBox extends JLabel
	{

		private Color m_color = Color.GRAY;

		/**
		 * Box size in pixels; the paint arithmetic below assumes these values together with zero
		 * offsets.
		 */
		private int m_rectWidth = 14;
		private int m_rectHeight = 14;
		private int m_offsetX = 0;
		private int m_offsetY = 0;
		private boolean m_paintbox = false;
		private boolean m_activebox = false;
		private boolean m_emptycenter = false;

		public JLabelwithColoredBox(ImageIcon icon)
		{
			super(icon);
		}

		@Override
		public void paint(Graphics g)
		{
			if (m_paintbox)
			{
				if (m_activebox)
				{
					g.setColor(Color.BLACK);
					// With the defaults the active box is a 15x15 black square and the color fills
					// an 11x11 square at (2,2), leaving a two-pixel frame.
					g.fillRect(m_offsetX, m_offsetY, m_rectWidth + m_offsetX + 1, m_rectHeight + 1);
					g.setColor(m_color);
					g.fillRect(m_offsetX + 2, m_offsetY + 2, m_rectWidth + m_offsetX - 3, m_rectHeight - 3);
				}
				else
				{
					g.setColor(Color.LIGHT_GRAY);
					// Inactive boxes get a light gray 13x14 area at (1,0) with the color filling
					// 11x12 at (2,1), a one-pixel edge.
					g.fillRect(m_offsetX + 1, m_offsetY, m_rectWidth + m_offsetX - 1, m_rectHeight );
					g.setColor(m_color);
					g.fillRect(m_offsetX + 2, m_offsetY + 1, m_rectWidth + m_offsetX - 3, m_rectHeight - 2);

				}
				if (m_emptycenter)
				{
					// For a 14-pixel box the inset is 14/4+1 = 4, so a 6x6 light gray square is
					// drawn at (4,4) and a 5x5 white square at (5,5), giving the hollow look for
					// assemblies.
					int wspace = m_rectWidth / 4 + 1;
					int hspace = m_rectHeight / 4 + 1;

					g.setColor(Color.LIGHT_GRAY);
					g.fillRect(m_offsetX + wspace, m_offsetY + hspace, m_rectWidth + m_offsetX - 2 *wspace, m_rectHeight - 2 * hspace);
					g.setColor(Color.WHITE);
					g.fillRect(m_offsetX + 1 + wspace, m_offsetY + 1 + hspace, m_rectWidth + m_offsetX - (1+ 2*wspace), m_rectHeight - (1 + 2*hspace));
				}
			}
			else
			{
				// Without the box flag the label paints normally and shows the group icon passed
				// to the constructor.
				super.paint(g);
			}

		}

		public void setactive(boolean b)
		{
			m_activebox = b;
		}

		public void setpaintbox(boolean b)
		{
			m_paintbox = b;
		}

		public void setBoxColor(Color c)
		{
			m_color = c;
		}

		public void setEmptyCenter(boolean b)
		{
			m_emptycenter = b;
		}
	}

}
