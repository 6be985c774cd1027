package components.pathPanel;

public class SystemFolderPanel extends javax.swing.JPanel {
}
