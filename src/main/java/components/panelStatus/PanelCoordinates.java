package components.panelStatus;

public class PanelCoordinates extends javax.swing.JPanel {
}
