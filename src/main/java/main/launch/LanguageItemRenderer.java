/*
 * Draws each list entry as a left-aligned label inside a light gray panel, with one label and one
 * panel reused for every cell. Project entries get their display name, a 10-pixel left margin and
 * a white background. Any other value shows its indented text, or a blank cell when it is null.
 */
package main.launch;

import app.project.MySurveyProject;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Renders the project entries of a list.
 */
class LanguageItemRenderer extends JPanel implements ListCellRenderer<Object> {

    private static final long serialVersionUID = 1L;

    private JLabel labelItem = new JLabel();

    /**
     * Constructor. Lay out the GUI.
     */
    public LanguageItemRenderer() {

        // Layout the components.
        setLayout(new GridBagLayout());

        // The label fills the row's width, and the 1-pixel insets leave a thin light gray rim of
        // the panel around it.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        constraints.insets = new Insets(1, 1, 1, 1);

        // The label must be opaque so that its own background, white for projects, is painted over
        // the panel's gray.
        labelItem.setOpaque(true);
        labelItem.setHorizontalAlignment(SwingConstants.LEFT);
        add(labelItem, constraints);
        setBackground(Color.LIGHT_GRAY);
    }

    /**
     * Implementation of the interface method.
     */
    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // Project entries show their display name; any other value shows its text or a blank cell.
        if (!(value instanceof MySurveyProject)) {
            // A single space keeps a null cell at normal row height. An empty string would
            // collapse the label's preferred height.
            labelItem.setText(value == null ? " " : "  " + value);
            return this;
        }
        MySurveyProject proj = (MySurveyProject) value;
        if (proj != null) {
            String name = proj.getDisplayname();
            labelItem.setText("  " + name);
        }
        // This margin adds to the two leading spaces in the text, so a project name starts further
        // right than plain values do.
        Border margin = new EmptyBorder(0, 10, 0, 0);
        labelItem.setBorder(margin);
        labelItem.setBackground(Color.WHITE);
        return this;
    }
}
