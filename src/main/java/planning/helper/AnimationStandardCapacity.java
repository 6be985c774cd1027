package planning.helper;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * The editors of one driving axis in the driving settings: whether the axis may move, whether it
 * is bounded, and its min, max and step.
 */
public class AnimationStandardCapacity {
	public JLabel nameLabel;
	public JCheckBox enableCB;
	public JCheckBox constraintCB;
	public JTextField minTF;
	public JTextField maxTF;
	public JTextField stepTF;
}
