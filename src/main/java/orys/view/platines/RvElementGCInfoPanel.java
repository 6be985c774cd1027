package orys.view.platines;

import java.awt.BorderLayout;

import javax.swing.JEditorPane;
import javax.swing.JPanel;

import orys.object.RvElementGCItem;
import orys.orga.RvComplianceRequestDUS;
import orys.orga.RvDUS;

/**
 * The compliance tab of the element frame: for the element shown in the element panel, its
 * reference, family, status and localisation, then each criterion checked for its family with its
 * result.
 */
public class RvElementGCInfoPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final RvElementGCFrame m_frame;
	private final RvElementGCGenericPanel m_panel;
	private final JEditorPane m_text = new JEditorPane("text/html", "");

	/**
	 * @param title heading of the tab content, none for null
	 */
	public RvElementGCInfoPanel(String title, RvElementGCFrame frame, RvElementGCGenericPanel panel)
	{
		super(new BorderLayout());
		m_frame = frame;
		m_panel = panel;
		m_text.setEditable(false);
		if (title != null)
			setName(title);
		add(m_text, BorderLayout.CENTER);
		refresh();
	}

	/** Shows the compliance of the element now shown in the element panel. */
	public void refresh()
	{
		RvElementGCItem item = m_panel != null ? m_panel.getItem() : null;
		m_text.setText(toHtml(item));
		m_text.setCaretPosition(0);
	}

	static String toHtml(RvElementGCItem item)
	{
		if (item == null)
			return "<html><body></body></html>";
		StringBuilder sb = new StringBuilder("<html><body><table>");
		row(sb, "Reference", item.getUniqueReference());
		row(sb, "Family", item.getEnhancedDetailedFamily());
		row(sb, "Status", item.workflowStatus());
		row(sb, "Localisation", item.isLocalizedString());
		row(sb, "Compliance", item.isAllCompliantStr(false));
		for (String criteria : RvDUS.getConcernedCriteria(item.getEnhancedDetailedFamily()))
			row(sb, criteria, item.isCompliantStr(RvComplianceRequestDUS.askedComplianceKey(criteria)));
		return sb.append("</table></body></html>").toString();
	}

	private static void row(StringBuilder sb, String label, String value)
	{
		sb.append("<tr><td><b>").append(escape(label)).append("</b></td><td>").append(escape(value)).append("</td></tr>");
	}

	private static String escape(String s)
	{
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
