package planning.IHM.scenario;

public class My4DScenarioEdition_Dialog {
}
