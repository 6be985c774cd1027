/*
 * Wraps an edition panel that is built around this dialog and the element, and offers two endings.
 * Valider asks the panel to apply its settings, adds the element to its parent scenario and
 * reports that scenario to the planning through updateScenario. Annuler asks the panel to put the
 * animated object back. Both endings go through close, which unregisters the dialog and its panel
 * from the planning.
 */
package planning.IHM.scenario;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.RvMy4DPlanningEvent;
import planning.RvMy4DPlanningListener;
import planning.IHM.My4DGUIModel;
import planning.my4DElement.scenario.My4DynScenario;
import planning.my4DElement.scenario.My4DynScenarioElement;

/**
 * The window that edits one scenario element: the edition panel, then "Valider" (apply the
 * settings and update the scenario) or "Annuler" (put the object back and close). It closes by
 * itself when its scenario is deleted.
 */
@SuppressWarnings("serial")
public class My4DScenarioElementEdition_Dialog extends My4DGUIModel implements RvMy4DPlanningListener {
	private final RvMy4DModule m_module;
	private final My4DynScenarioElement m_scenarioElt;
	private final My4DScenarioElementEditionPanel m_panel;

	public My4DScenarioElementEdition_Dialog(String title, RvMy4DModule module, My4DynScenarioElement scenarioElt) {
		super(title);
		m_module = module;
		m_scenarioElt = scenarioElt;
		m_panel = new My4DScenarioElementEditionPanel(this, scenarioElt);
		JButton ok = new JButton("Valider");
		ok.addActionListener(e -> {
			m_panel.applySetting();
			// The parent is cast to a scenario; with no parent the settings are still applied but
			// no scenario is updated.
			My4DynScenario scenario = (My4DynScenario) m_scenarioElt.getParent();
			if (scenario != null) {
				// This also runs for an element that is being edited, not only for a new one.
				scenario.addScenarioElement(m_scenarioElt);
				getMy4DPlanning().updateScenario(scenario);
			}
			close();
		});
		JButton cancel = new JButton("Annuler");
		cancel.addActionListener(e -> {
			// Annuler undoes the panel's effect on the animated object and applies none of its
			// settings.
			m_panel.resetAnimatedObjectPosition();
			close();
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(m_panel, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setLocationRelativeTo(module);
	}

	private void close() {
		if (getMy4DPlanning() != null) {
			getMy4DPlanning().removeListener(this);
			// The panel is unregistered as well, so neither object keeps receiving events after
			// dispose.
			getMy4DPlanning().removeListener(m_panel);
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
	public void scenarioDeleted(RvMy4DPlanningEvent e) {
		// The element's parent is compared by identity with the deleted scenario, and the dialog
		// then closes without applying its settings.
		if (e.getEventData("SCENARIO") == m_scenarioElt.getParent()) {
			close();
		}
	}

	/**
	 * Every other event is ignored here, scenarioModified included.
	 */
	@Override public void planningImported(RvMy4DPlanningEvent e) {}
	@Override public void my4DDataImported(RvMy4DPlanningEvent e) {}
	@Override public void activityModified(RvMy4DPlanningEvent e) {}
	@Override public void activitiesModified(RvMy4DPlanningEvent e) {}
	@Override public void volumeCreated(RvMy4DPlanningEvent e) {}
	@Override public void volumeModified(RvMy4DPlanningEvent e) {}
	@Override public void volumeDeleted(RvMy4DPlanningEvent e) {}
	@Override public void scenarioCreated(RvMy4DPlanningEvent e) {}
	@Override public void scenarioModified(RvMy4DPlanningEvent e) {}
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
