package planning.helper;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;

import planning.my4DElement.kinematics.My4DynKinematic;

/**
 * The "special" driving capacity of a remote-controlled object, as edited in its settings: a
 * kinematic it can play, chosen by name.
 */
public class DrivingSpecialCapacity {
	public My4DynKinematic kinematic = null;
	public JCheckBox kinematicCB = null;
	public JComboBox<String> kinematicNameComboBox = null;
	public JButton visualizationButton = null;
}
