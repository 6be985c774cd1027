package components.pivotPointEdition;

public class MeasurementCellEditor {
}
