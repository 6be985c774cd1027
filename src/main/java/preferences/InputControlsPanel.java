package preferences;

public class InputControlsPanel extends javax.swing.JPanel
{

}
