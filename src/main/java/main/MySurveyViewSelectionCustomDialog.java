package main;

public class MySurveyViewSelectionCustomDialog extends javax.swing.JDialog
{

	// main/MySurveyAppState.java:791: int viewIndex = customDialog.selectedViewIndex();
	public int selectedViewIndex() { return 0; }
}
