package components.spinner;

public interface SpinnerListener {
}
