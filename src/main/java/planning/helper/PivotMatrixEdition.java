package planning.helper;

public class PivotMatrixEdition {
}
