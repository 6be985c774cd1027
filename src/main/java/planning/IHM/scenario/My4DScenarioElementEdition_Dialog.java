package planning.IHM.scenario;

public class My4DScenarioElementEdition_Dialog {
}
