package components.pathPanel;

public class FolderPanelEvent {
}
