package ui.immediate;

public class RvSwitchButton extends ImmediateModeComponent {
}
