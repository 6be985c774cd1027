package ui.immediate;

public abstract class ImmediateModeComponent {
}
