package IO;

public abstract class ImportDialog extends javax.swing.JDialog {

}
