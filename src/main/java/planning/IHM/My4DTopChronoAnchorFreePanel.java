package planning.IHM;

import javax.swing.JFrame;

import planning.RvMy4DPlanning;
import planning.helper.IRvTopChrono;
import planning.helper.RvTopChrono;
import planning.my4DElement.tasks.My4DTask;
import planning.my4DElement.scenario.My4DynScenario;

/**
 * Anchors a scenario on a free top chrono: asks for its date (starting from the scenario's
 * current anchor date), unlinks the scenario from the task it was anchored on, and tells the
 * planning the scenario changed.
 */
public class My4DTopChronoAnchorFreePanel {
	public My4DTopChronoAnchorFreePanel(RvMy4DPlanning my4DPlanning, My4DynScenario scenario) {
		if (scenario == null) {
			return;
		}
		IRvTopChrono previous = scenario.getTopChronoAnchor();
		RvDateTimePicker picker = new RvDateTimePicker(JFrame.DISPOSE_ON_CLOSE,
				previous != null ? previous.getStartDate().getTime() : scenario.getStartDate().getTime());
		if (previous instanceof My4DTask) {
			((My4DTask) previous).removeScenario(scenario);
		}
		RvTopChrono topChrono = new RvTopChrono();
		topChrono.setName("TopChrono " + scenario.getName());
		topChrono.setStartDate(picker.getDate());
		scenario.setTopChronoAnchor(topChrono);
		if (my4DPlanning != null) {
			my4DPlanning.updateScenario(scenario);
		}
	}
}
