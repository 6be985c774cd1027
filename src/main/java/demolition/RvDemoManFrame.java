package demolition;

import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import app.RvEvent;
import app.RvGenericEvent;
import lorranix.RvDemoCampaignStructure;
import lorranix.RvDemoLocatorStructure;
import lorranix.RvDemoRegionStructure;
import lorranix.RvStructure;
import lorranix.RvVolListManager;
import util.RvTranslation;
import util.browser.IRvStructureListener;
import util.browser.RvTreeBrowser;
import util.orga.RvConfigurationManager;

/**
 * The demolition manager window: the campaigns (a row each, in the order of the manager's list),
 * the items taking part in them (a row each, then their status in each campaign, a column each)
 * and the stations those items touch, in the program's tree-table browsers. While it shows, the
 * items' and the station views' contextual menus offer the demolition entries.
 */
public class RvDemoManFrame extends JFrame implements IRvStructureListener
{
	private static final long serialVersionUID = 1L;
	private static final String KEY_COLUMNS = "COLUMNS";

	private final RvDemoManager m_demoMan = RvDemoManager.getInstance();
	private final RvDemoRegionStructure m_regions = m_demoMan.createStructure();
	private final RvDemoLocatorStructure m_stations = new RvDemoLocatorStructure(m_demoMan);
	private final JScrollPane m_regionPane = new JScrollPane();
	private RvTreeBrowser m_regionBrowser;
	private final RvTreeBrowser m_campBrowser;

	public RvDemoManFrame(Window owner)
	{
		super(RvTranslation.getString("OCLSettingsDialog.ttc.demolition"));
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		RvDemoCampaignStructure campaigns = new RvDemoCampaignStructure(m_demoMan);
		m_campBrowser = browser(campaigns, "header: Campaign, field: name, width: 200;header: Stage, field: stage;"
				+ "header: Items, field: regions;header: Date, field: date");
		campaigns.addListener(this);
		m_regions.addListener(this);
		showRegions();
		JSplitPane lower = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_regionPane,
				new JScrollPane(browser(m_stations, "header: Stations, field: name")));
		lower.setResizeWeight(0.7);
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(m_campBrowser), lower);
		split.setResizeWeight(0.3);
		getContentPane().add(split);
		setSize(700, 500);
		setLocationRelativeTo(owner);
	}

	private static RvTreeBrowser browser(RvStructure structure, String columns)
	{
		RvConfigurationManager maps = new RvConfigurationManager();
		maps.setConfigurationItem(KEY_COLUMNS, columns);
		RvTreeBrowser browser = new RvTreeBrowser(structure, maps, null, KEY_COLUMNS);
		structure.addListener(browser);
		return browser;
	}

	/** The items' browser, with a column for each campaign (made again when the campaigns change). */
	private void showRegions()
	{
		StringBuilder columns = new StringBuilder("header: Items, field: name, width: 200");
		for (int i = 0; i < m_demoMan.getCampaigns().size(); i++)
			columns.append(";header: ").append(m_demoMan.getCampaign(i).getName().replace(',', ' ').replace(';', ' '))
					.append(", field: status#").append(i);
		if (m_regionBrowser != null)
			m_regions.removeListener(m_regionBrowser, IRvStructureListener.class);
		m_regionBrowser = browser(m_regions, columns.toString());
		m_regionPane.setViewportView(m_regionBrowser);
	}

	/** The campaigns or the items changed: the columns and the touched stations follow. */
	@Override
	public void entryModified(RvGenericEvent e)
	{
		SwingUtilities.invokeLater(() -> {
			if (e != null && e.getEventData(RvStructure.KEY_OP) != RvVolListManager.CONTAINER_OP.MODIFY)
				showRegions();
			m_stations.setLocators(m_demoMan.getAffectedLocators());
			m_campBrowser.repaint();
		});
	}

	@Override
	public void structureModified(RvEvent e)
	{
	}

	@Override
	public void needsRepaint(RvGenericEvent e)
	{
		SwingUtilities.invokeLater(() -> {
			showRegions();
			m_stations.setLocators(m_demoMan.getAffectedLocators());
			m_campBrowser.repaint();
		});
	}
}
