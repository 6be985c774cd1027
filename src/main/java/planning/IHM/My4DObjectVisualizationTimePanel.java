package planning.IHM;

import java.util.ArrayList;
import java.util.Date;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

import net.miginfocom.swing.MigLayout;

import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.helper.ObjectTimed;
import planning.my4DElement.scenario.My4DynScenarioElement;

import util.gen.RvUtilDate;

/**
 * The window that manages when the object of a scenario element is hidden: a list of time windows
 * (play dates) during which it is not drawn, added and removed here. Its four areas (top, middle,
 * bottom, footer), built by createPanels, are reused by the other element settings windows.
 */
@SuppressWarnings("serial")
public class My4DObjectVisualizationTimePanel extends JDialog {
	protected final RvMy4DModule m_module;
	protected final RvMy4DPlanning m_my4DPlanning;
	protected final My4DynScenarioElement m_scenarioElt;

	protected final JPanel m_topOfMainPanel = new JPanel(new MigLayout("", "[][grow][grow][grow][]", "[]"));
	protected final JPanel m_middleOfMainPanel = new JPanel(new MigLayout("", "[grow][][][][][]", "[]"));
	protected final JPanel m_bottomOfMainPanel = new JPanel(new MigLayout("", "[][grow][]", "[]"));
	protected final JPanel footerPanel = new JPanel();

	protected final DefaultListModel<Object> m_listModel = new DefaultListModel<Object>();
	protected final JList<Object> m_list = new JList<Object>(m_listModel);
	protected JSpinner m_startSpinner;
	protected JSpinner m_endSpinner;

	public My4DObjectVisualizationTimePanel(String title, RvMy4DModule module, My4DynScenarioElement scenarioElt) {
		super(module, title);
		m_module = module;
		m_my4DPlanning = module != null ? module.getMy4DPlanning() : null;
		m_scenarioElt = scenarioElt;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new MigLayout("", "[grow]", "[][grow][][]"));
		getContentPane().add(m_topOfMainPanel, "cell 0 0,grow");
		getContentPane().add(m_middleOfMainPanel, "cell 0 1,grow");
		getContentPane().add(m_bottomOfMainPanel, "cell 0 2,grow");
		getContentPane().add(footerPanel, "cell 0 3,grow");
	}

	/** Builds the four areas. */
	public void createPanels() {
		createTopOfMainPanel();
		createMiddleOfMainPanel();
		createBottomOfMainPanel();
		footerButton();
		pack();
	}

	protected static String window(ObjectTimed timed) {
		return "du " + RvUtilDate.getDateTimeString(new Date(timed.getStartTime()), "dd.MM.yyyy HH:mm:ss") + " au "
				+ RvUtilDate.getDateTimeString(new Date(timed.getEndTime()), "dd.MM.yyyy HH:mm:ss");
	}

	protected JSpinner dateSpinner(long time) {
		JSpinner spinner = new JSpinner(new SpinnerDateModel(new Date(time), null, null, java.util.Calendar.SECOND));
		spinner.setEditor(new JSpinner.DateEditor(spinner, "dd/MM/yyyy HH:mm:ss"));
		return spinner;
	}

	protected long spinnerTime(JSpinner spinner) {
		return ((Date) spinner.getValue()).getTime();
	}

	protected void createTopOfMainPanel() {
		m_topOfMainPanel.add(new JLabel("Objet :"), "cell 0 0");
		m_topOfMainPanel.add(new JLabel(m_scenarioElt != null ? m_scenarioElt.getName() : ""), "cell 1 0,growx");
	}

	/** The list of the windows during which the object is hidden. */
	protected void createMiddleOfMainPanel() {
		refreshList();
		m_middleOfMainPanel.add(new JScrollPane(m_list), "cell 0 0,grow");
	}

	/** The windows this window manages. */
	protected ArrayList<? extends ObjectTimed> timedList() {
		return m_scenarioElt != null ? m_scenarioElt.getObjectVisualizationTimeList() : new ArrayList<ObjectTimed>();
	}

	protected String describe(ObjectTimed timed) {
		return window(timed);
	}

	/** Adds a window from start to end (end not before start); false when nothing was added. */
	protected boolean addTimed(long start, long end) {
		if (m_scenarioElt == null || start > end) {
			return false;
		}
		m_scenarioElt.getObjectVisualizationTimeList().add(new ObjectTimed(start, end));
		return true;
	}

	/** Editors of a new window on top of its start and end, on row 2 of the bottom area. */
	protected void createExtraInputs() {
	}

	protected void refreshList() {
		m_listModel.clear();
		for (ObjectTimed timed : timedList()) {
			m_listModel.addElement(describe(timed));
		}
	}

	/** Start and end of a new window, "Ajouter" and "Supprimer" (the selected window). */
	protected void createBottomOfMainPanel() {
		long start = m_scenarioElt != null ? m_scenarioElt.getStartDate().getTimeInMillis() : System.currentTimeMillis();
		long end = m_scenarioElt != null ? m_scenarioElt.getEndDate().getTimeInMillis() : start;
		m_startSpinner = dateSpinner(start);
		m_endSpinner = dateSpinner(end);
		m_bottomOfMainPanel.add(new JLabel("Début :"), "cell 0 0");
		m_bottomOfMainPanel.add(m_startSpinner, "cell 1 0,growx");
		m_bottomOfMainPanel.add(new JLabel("Fin :"), "cell 0 1");
		m_bottomOfMainPanel.add(m_endSpinner, "cell 1 1,growx");
		JButton add = new JButton("Ajouter");
		add.addActionListener(e -> {
			if (addTimed(spinnerTime(m_startSpinner), spinnerTime(m_endSpinner))) {
				refreshList();
			}
		});
		JButton remove = new JButton("Supprimer");
		remove.addActionListener(e -> {
			int index = m_list.getSelectedIndex();
			ArrayList<? extends ObjectTimed> list = timedList();
			if (index >= 0 && index < list.size()) {
				list.remove(index);
				refreshList();
			}
		});
		m_bottomOfMainPanel.add(add, "cell 2 0,growx");
		m_bottomOfMainPanel.add(remove, "cell 2 1,growx");
		createExtraInputs();
	}

	protected void footerButton() {
		JButton close = new JButton("Fermer");
		close.addActionListener(e -> setVisible(false));
		footerPanel.add(close);
	}
}
