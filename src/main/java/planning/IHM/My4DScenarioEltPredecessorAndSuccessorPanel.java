/*
 * Builds one check box, once in the constructor, for each other scenario element that shares the
 * element's parent, ticked when it is already among the element's predecessors. The dialog is
 * modal and OK only hides it, so a caller shows it and reads getPredecessorList once setVisible
 * returns. The dialog itself only reads the element's predecessors and never changes them.
 */
package planning.IHM;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import planning.RvMy4DPlanning;
import planning.my4DElement.scenario.My4DynElement;
import planning.my4DElement.scenario.My4DynScenarioElement;

/**
 * The window that chooses the predecessors of a scenario element among the other elements of its
 * scenario (ticked: its predecessors now). getPredecessorList gives the choice.
 */
@SuppressWarnings("serial")
public class My4DScenarioEltPredecessorAndSuccessorPanel extends JDialog {
	/**
	 * Insertion order keeps the boxes, and so the returned predecessors, in the order of the
	 * parent's children.
	 */
	private final Map<My4DynScenarioElement, JCheckBox> m_boxes = new LinkedHashMap<My4DynScenarioElement, JCheckBox>();

	public My4DScenarioEltPredecessorAndSuccessorPanel(String title, RvMy4DPlanning my4DPlanning, My4DynScenarioElement scenarioElt) {
		setTitle(title);
		setModal(true);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		JPanel list = new JPanel(new GridLayout(0, 1));
		// With no element or no parent the list stays empty, and getPredecessorList then returns
		// an empty list.
		if (scenarioElt != null && scenarioElt.getParent() != null) {
			for (My4DynElement element : scenarioElt.getParent().getChildren()) {
				if (element != scenarioElt && element instanceof My4DynScenarioElement) {
					JCheckBox box = new JCheckBox(element.getName(), scenarioElt.getPredecessor().contains(element));
					m_boxes.put((My4DynScenarioElement) element, box);
					list.add(box);
				}
			}
		}
		JButton ok = new JButton("OK");
		// Hiding rather than disposing keeps the boxes readable after the modal call returns;
		// closing the window also hides it.
		ok.addActionListener(e -> setVisible(false));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		getContentPane().add(ok, BorderLayout.SOUTH);
		pack();
	}

	/** The elements ticked as predecessors. */
	public ArrayList<My4DynScenarioElement> getPredecessorList() {
		ArrayList<My4DynScenarioElement> predecessors = new ArrayList<My4DynScenarioElement>();
		for (Map.Entry<My4DynScenarioElement, JCheckBox> entry : m_boxes.entrySet()) {
			if (entry.getValue().isSelected()) {
				predecessors.add(entry.getKey());
			}
		}
		return predecessors;
	}
}
