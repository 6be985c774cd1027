package view.gen;

public class NavigationToolbar extends ui.immediate.RvContainer {
}
