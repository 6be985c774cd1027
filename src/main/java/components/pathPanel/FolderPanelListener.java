package components.pathPanel;

public interface FolderPanelListener {
}
