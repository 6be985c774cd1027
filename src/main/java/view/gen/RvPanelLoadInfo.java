package view.gen;

public class RvPanelLoadInfo extends javax.swing.JPanel {
}
