package license;

public class LicenceTypeSelectionDialog extends javax.swing.JDialog
{

}
