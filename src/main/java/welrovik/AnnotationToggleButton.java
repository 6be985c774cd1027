package welrovik;

public class AnnotationToggleButton extends javax.swing.JToggleButton
{

}
