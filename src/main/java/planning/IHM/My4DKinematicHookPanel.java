package planning.IHM;

public class My4DKinematicHookPanel {
}
