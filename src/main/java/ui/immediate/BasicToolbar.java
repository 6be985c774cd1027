package ui.immediate;

public class BasicToolbar extends RvContainer {
}
