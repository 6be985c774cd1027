package components.pathPanel;

import java.util.EventListener;

/** Told when the path chosen in a SystemFolderPanel changes. */
public interface FolderPanelListener extends EventListener {
	void fieldsModified(FolderPanelEvent e);
}
