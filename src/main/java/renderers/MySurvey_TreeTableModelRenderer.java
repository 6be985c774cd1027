package renderers;

import java.awt.Image;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import util.components.treeTable.RvTreeTableCustomRenderer;
import util.components.treeTable.RvTreeTableUserObject;
import util.orga.RvConfigurationManager;

/**
 * Renderer of the model browser rows: the label of the row, after the icons of its fields (one
 * icon manager per field, mapping a value to its icon), each icon drawn at the same size.
 */
public class MySurvey_TreeTableModelRenderer extends RvTreeTableCustomRenderer
{
	private static final long serialVersionUID = 1L;

	protected final int m_iconSize;

	/**
	 * @param iconManagerMtx by field name, the manager giving the icon of each value
	 * @param iconOrders the fields whose icons are shown, in order
	 * @param labelFieldName the field shown as text
	 * @param iconSize side of the icons, in pixels (0 keeps their size)
	 */
	public MySurvey_TreeTableModelRenderer(RvConfigurationManager iconManagerMtx, List<String> iconOrders, String labelFieldName,
			int labelPreferredSize, int iconSize)
	{
		super(null, iconManagerMtx, iconOrders, labelFieldName, labelPreferredSize);
		m_iconSize = iconSize;
	}

	@Override
	protected void updateIcon(RvTreeTableUserObject userObj, JLabel labelIco, String key)
	{
		super.updateIcon(userObj, labelIco, key);
		labelIco.setIcon(scaled(labelIco.getIcon(), m_iconSize));
	}

	/** @return the icon drawn at size x size, or unchanged when size is 0 or it is not an image */
	protected static Icon scaled(Icon icon, int size)
	{
		if (!(icon instanceof ImageIcon) || size <= 0 || (icon.getIconWidth() == size && icon.getIconHeight() == size))
			return icon;
		return new ImageIcon(((ImageIcon) icon).getImage().getScaledInstance(size, size, Image.SCALE_SMOOTH));
	}
}
