package view.sitelevel;

import app.appstate.RvAppState;
import app.project.RvProjectManager;
import app.site.RvSiteStructureNode;

import io.project.IRvProject;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import tuples.Points.Point3d;

import util.logging.Rvlog;

import view.ortho.RvPanelOrtho;

/**
 * The site level view: the top view of a level of the site structure, or a page (the site level
 * page given at start, or a file attached to a node) shown in its place.
 */
public class RvSiteNodeContainer extends JPanel {

	private static final long serialVersionUID = 1L;
	private static final String CARD_ORTHO = "ORTHO";
	private static final String CARD_PAGE = "PAGE";

	private final RvPanelOrtho m_panelOrtho;
	private final JEditorPane m_page = new JEditorPane();
	private final JScrollPane m_pageScroll = new JScrollPane(m_page);
	private final CardLayout m_cards = new CardLayout();
	private JComponent m_mainComponent;
	private URL m_pageUrl;

	public RvSiteNodeContainer(URL siteLevelUrl, RvAppState appState) {
		setLayout(m_cards);
		m_panelOrtho = new RvPanelOrtho(appState, RvAppState.PanelContentMode.AUTOMATIC, null);
		m_panelOrtho.canvas().plugMeToApp();
		if (appState != null)
			appState.registerPanel(m_panelOrtho);
		JPanel orthoHolder = new JPanel(new BorderLayout());
		orthoHolder.add(m_panelOrtho, BorderLayout.CENTER);
		m_page.setEditable(false);
		add(orthoHolder, CARD_ORTHO);
		add(m_pageScroll, CARD_PAGE);
		m_mainComponent = m_panelOrtho;
		if (siteLevelUrl != null && showPage(siteLevelUrl))
			show(CARD_PAGE);
		else
			show(CARD_ORTHO);
	}

	public RvPanelOrtho panelOrtho() { return m_panelOrtho; }

	/** the component shown now: the top view panel or the page */
	public JComponent getMainComponent() { return m_mainComponent; }

	/** the level node shown by the top view */
	public RvSiteStructureNode siteStructureNode() { return m_panelOrtho.siteStructureNode(); }

	private void show(String card) {
		m_cards.show(this, card);
		m_mainComponent = CARD_ORTHO.equals(card) ? m_panelOrtho : m_pageScroll;
	}

	/**
	 * The node the view goes to from this one: the nearest level at or above it, or, for null,
	 * the root of the site structure of the main project.
	 */
	public static RvSiteStructureNode determineNodeToGo(RvSiteStructureNode from) {
		if (from == null) {
			RvProjectManager pm = RvProjectManager.getCurrent();
			IRvProject main = pm == null ? null : pm.getMainProject();
			return main == null || main.getSiteStructure() == null ? null : main.getSiteStructure().getRoot();
		}
		RvSiteStructureNode n = from;
		while (n != null && !n.isSiteLevel2D())
			n = n.getParent();
		return n != null ? n : from;
	}

	/**
	 * Shows the level of the node (or of its nearest level ancestor), centred on the point given
	 * in the data system of the project (the level fitted without a point).
	 *
	 * @param bShow bring the top view to the front
	 * @return false without a level to show
	 */
	public boolean goToSiteLevel(RvSiteStructureNode node, Point3d center, IRvProject project, boolean bShow) {
		RvSiteStructureNode level = node == null ? null : determineNodeToGo(node);
		if (level == null)
			return false;
		m_panelOrtho.applySiteLevel(level, center, project);
		if (bShow || m_mainComponent != m_panelOrtho)
			show(CARD_ORTHO);
		return true;
	}

	/** Shows the level of the node centred on a point of the common system (fitted for null). */
	public void displayLevelAndCenterView(IRvProject project, RvSiteStructureNode node, Point3d centerInCommonSystem) {
		goToSiteLevel(node, centerInCommonSystem, null, true);
	}

	/** Shows the file (a page, an image...) in place of the top view. */
	public void applyFileAttachment(Path path) {
		try {
			if (path != null && showPage(path.toUri().toURL()))
				show(CARD_PAGE);
		} catch (IOException e) {
			Rvlog.logger.error("cannot show " + path + ": " + e.getMessage());
		}
	}

	private boolean showPage(URL url) {
		try {
			m_page.setPage(url);
			m_pageUrl = url;
			return true;
		} catch (IOException e) {
			Rvlog.logger.error("cannot show " + url + ": " + e.getMessage());
			return false;
		}
	}

	/** Loads the page shown again (its file may have been written since). */
	public void refreshPage() {
		if (m_pageUrl == null)
			return;
		m_page.getDocument().putProperty(javax.swing.text.Document.StreamDescriptionProperty, null);
		showPage(m_pageUrl);
	}

	public void redraw() {
		m_panelOrtho.forcePanelToRedraw();
		repaint();
	}
}
