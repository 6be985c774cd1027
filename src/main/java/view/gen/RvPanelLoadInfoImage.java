package view.gen;

public class RvPanelLoadInfoImage extends RvPanelLoadInfo {
}
