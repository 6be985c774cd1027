package components.spinner;

public class SpinnerEvent {
}
