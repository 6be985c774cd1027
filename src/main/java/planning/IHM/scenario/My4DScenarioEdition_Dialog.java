/*
 * Works on one scenario through the planning. A null scenario is replaced by a fresh one that
 * reaches the planning only through addScenario on Valider, while an existing one is passed to
 * updateScenario. The list model mirrors the scenario's children: it is refilled after a removal
 * and whenever the planning reports this scenario modified, and the dialog closes when the
 * planning reports it deleted. Element editing goes to element dialogs that are registered as
 * planning listeners before they are shown, and close unregisters this dialog before disposing it.
 */
package planning.IHM.scenario;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.RvMy4DPlanningEvent;
import planning.RvMy4DPlanningListener;
import planning.IHM.My4DGUIModel;
import planning.my4DElement.scenario.My4DynElement;
import planning.my4DElement.scenario.My4DynScenario;
import planning.my4DElement.scenario.My4DynScenarioElement;

import tuples.Matrices;

/**
 * The window that creates (scenario null) or edits a scenario: its name and its elements, which
 * are added, edited (in their own window) and removed here. "Valider" registers a new scenario in
 * the planning, or tells the planning the scenario changed.
 */
@SuppressWarnings("serial")
public class My4DScenarioEdition_Dialog extends My4DGUIModel implements RvMy4DPlanningListener {
	private final RvMy4DModule m_module;
	/**
	 * Fixed at construction, this flag chooses addScenario over updateScenario on Valider, so a
	 * created scenario dropped with Annuler never reaches the planning.
	 */
	private final boolean m_bCreation;
	private final My4DynScenario m_scenario;
	private final JTextField m_nameField = new JTextField(20);
	private final DefaultListModel<My4DynElement> m_elements = new DefaultListModel<My4DynElement>();

	public My4DScenarioEdition_Dialog(String title, RvMy4DModule module, My4DynScenario scenario) {
		super(title);
		m_module = module;
		m_bCreation = scenario == null;
		RvMy4DPlanning planning = getMy4DPlanning();
		if (scenario == null) {
			Matrices.Mat4f identity = new Matrices.Mat4f();
			identity.setIdentity();
			// The new name is the scenario count plus one, so with 3 scenarios it is "4"; the
			// transform matrix is the identity.
			scenario = new My4DynScenario(planning, "" + (planning.getScenarios().size() + 1), "", 0, identity);
		}
		m_scenario = scenario;
		m_nameField.setText(scenario.getName());

		JList<My4DynElement> list = new JList<My4DynElement>(m_elements);
		refreshElements();

		JButton add = new JButton("Ajouter un élément");
		add.addActionListener(e -> {
			My4DynScenarioElement element = new My4DynScenarioElement(m_scenario, planning);
			// The id comes from the current child count, so a scenario with 2 children gives "3";
			// the element dialog's Valider is what adds the element to the scenario.
			element.setId("" + (m_scenario.getChildren().size() + 1));
			My4DScenarioElementEdition_Dialog dialog = new My4DScenarioElementEdition_Dialog("Ajouter un scénario Element", m_module, element);
			// Registered before it is shown, so the element dialog can close itself if the
			// scenario is deleted; its own close unregisters it.
			planning.addListener(dialog);
			dialog.pack();
			dialog.setVisible(true);
		});
		JButton edit = new JButton("Editer");
		edit.addActionListener(e -> {
			My4DynElement selected = list.getSelectedValue();
			// The type check also skips an empty selection, where getSelectedValue gives null.
			if (selected instanceof My4DynScenarioElement) {
				My4DScenarioElementEdition_Dialog dialog = new My4DScenarioElementEdition_Dialog("Editer un scénario Element", m_module, (My4DynScenarioElement) selected);
				planning.addListener(dialog);
				dialog.pack();
				dialog.setVisible(true);
			}
		});
		JButton remove = new JButton("Supprimer");
		remove.addActionListener(e -> {
			My4DynElement selected = list.getSelectedValue();
			if (selected instanceof My4DynScenarioElement) {
				// Removal goes through the planning, and then the list is refilled from the
				// scenario's children.
				planning.removeScenarioElement((My4DynScenarioElement) selected);
				refreshElements();
			}
		});
		JButton ok = new JButton("Valider");
		ok.addActionListener(e -> {
			// A blank or whitespace-only name keeps the current one; any other text is used
			// trimmed.
			m_scenario.setName(m_nameField.getText().trim().isEmpty() ? m_scenario.getName() : m_nameField.getText().trim());
			if (m_bCreation) {
				planning.addScenario(m_scenario);
			} else {
				planning.updateScenario(m_scenario);
			}
			close();
		});
		JButton cancel = new JButton("Annuler");
		cancel.addActionListener(e -> close());

		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(new JLabel("Nom :"));
		top.add(m_nameField);
		JPanel side = new JPanel(new java.awt.GridLayout(0, 1, 4, 4));
		side.add(add);
		side.add(edit);
		side.add(remove);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		getContentPane().add(side, BorderLayout.EAST);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setLocationRelativeTo(module);
	}

	/**
	 * Clearing and refilling keeps the list in the current order of the scenario's children.
	 */
	private void refreshElements() {
		m_elements.clear();
		for (My4DynElement element : m_scenario.getChildren()) {
			m_elements.addElement(element);
		}
	}

	private void close() {
		// Unregistering before dispose stops planning events from reaching a closed dialog.
		if (getMy4DPlanning() != null) {
			getMy4DPlanning().removeListener(this);
		}
		dispose();
	}

	@Override
	public RvMy4DModule getModule() {
		return m_module;
	}

	@Override
	public RvMy4DPlanning getMy4DPlanning() {
		return m_module != null ? m_module.getMy4DPlanning() : null;
	}

	@Override
	public void scenarioModified(RvMy4DPlanningEvent e) {
		// The event's scenario is compared by identity, so only events that carry this very
		// scenario object refresh the list.
		if (e.getEventData("SCENARIO") == m_scenario) {
			refreshElements();
		}
	}

	@Override
	public void scenarioDeleted(RvMy4DPlanningEvent e) {
		if (e.getEventData("SCENARIO") == m_scenario) {
			close();
		}
	}

	/**
	 * The other planning events do not concern this dialog and are ignored.
	 */
	@Override public void planningImported(RvMy4DPlanningEvent e) {}
	@Override public void my4DDataImported(RvMy4DPlanningEvent e) {}
	@Override public void activityModified(RvMy4DPlanningEvent e) {}
	@Override public void activitiesModified(RvMy4DPlanningEvent e) {}
	@Override public void volumeCreated(RvMy4DPlanningEvent e) {}
	@Override public void volumeModified(RvMy4DPlanningEvent e) {}
	@Override public void volumeDeleted(RvMy4DPlanningEvent e) {}
	@Override public void scenarioCreated(RvMy4DPlanningEvent e) {}
	@Override public void scenariosModified(RvMy4DPlanningEvent e) {}
	@Override public void kinematicCreated(RvMy4DPlanningEvent e) {}
	@Override public void kinematicModified(RvMy4DPlanningEvent e) {}
	@Override public void kinematicDeleted(RvMy4DPlanningEvent e) {}
	@Override public void itemModified(RvMy4DPlanningEvent e) {}
	@Override public void animatedObjectCreated(RvMy4DPlanningEvent e) {}
	@Override public void animatedObjectModified(RvMy4DPlanningEvent e) {}
	@Override public void animatedObjectDeleted(RvMy4DPlanningEvent e) {}
	@Override public void remoteControlObjectCreated(RvMy4DPlanningEvent e) {}
	@Override public void remoteControlObjectModified(RvMy4DPlanningEvent e) {}
	@Override public void remoteControlObjectDeleted(RvMy4DPlanningEvent e) {}
	@Override public void structureModified(RvMy4DPlanningEvent e) {}
	@Override public void structureModifiedLight(RvMy4DPlanningEvent e) {}
}
