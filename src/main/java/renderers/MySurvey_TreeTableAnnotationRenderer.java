package renderers;

import java.awt.Image;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import resource.Resource;

import util.components.treeTable.RvTreeTableUserObject;
import util.orga.RvConfigurationManager;

/**
 * Renderer of the annotation browser rows: the label of the row after the annotation's own icon
 * (its "icon" field: an image, an icon or an image resource), drawn at the same size for all.
 */
public class MySurvey_TreeTableAnnotationRenderer extends MySurvey_TreeTableModelRenderer
{
	private static final long serialVersionUID = 1L;

	public MySurvey_TreeTableAnnotationRenderer(List<String> iconOrders, String labelFieldName, int labelPreferredSize, int iconSize)
	{
		super(new RvConfigurationManager(), iconOrders, labelFieldName, labelPreferredSize, iconSize);
	}

	@Override
	protected void updateIcon(RvTreeTableUserObject userObj, JLabel labelIco, String key)
	{
		super.updateIcon(userObj, labelIco, key);
		if (labelIco.getIcon() != null || userObj == null)
			return;
		ImageIcon icon = toIcon(userObj.getFieldValue("icon"));
		labelIco.setIcon(scaled(icon, m_iconSize));
		labelIco.setVisible(icon != null);
	}

	private static ImageIcon toIcon(Object o)
	{
		if (o instanceof Resource)
			o = ((Resource<?>) o).getIfReady();
		if (o instanceof ImageIcon)
			return (ImageIcon) o;
		if (o instanceof Image)
			return new ImageIcon((Image) o);
		return null;
	}
}
