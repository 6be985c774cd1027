package planning.IHM;

public class My4DTopChronoAnchorFreePanel {
}
