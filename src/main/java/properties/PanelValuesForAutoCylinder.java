/*
 * Builds a settings panel for automatic cylinder detection. Each spinner starts at the current
 * static value in RvAlgoSettings, and nothing is written back until Apply is pressed. Apply then
 * reads all five spinners and stores them into those static fields. Labels sit in column 0 and
 * spinners in the right-aligned column 3, one setting per row.
 */
package properties;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

import preferences.Translation;

import settings.RvAlgoSettings;

public class PanelValuesForAutoCylinder extends JPanel {

	private static final long serialVersionUID = 1L;

	
	public PanelValuesForAutoCylinder() {
		
		setLayout(new MigLayout("", "[][][][right][]", "[][][][][][][][][][]"));
		
		// Row counter that each spinner's add post-increments, so the settings land in rows 0, 1,
		// 3, 4 and 5.
		int y = 0;
		
		JLabel nbTryStdLabel = new JLabel(Translation.getString("Number of sections allowed for the research"));
		
		SpinnerNumberModel nbTryStdFieldModel = 
				new SpinnerNumberModel( RvAlgoSettings.nbSliceTryMaxAllowed, 3, 10, 1);
		final JSpinner nbTryStdField = new JSpinner();
		nbTryStdField.setModel(nbTryStdFieldModel);
		add(nbTryStdLabel, "cell 0 " + y);
		add(nbTryStdField, "cell 3 " + y++);

		JLabel lengthMinLabel = new JLabel(Translation.getString("Minimal Length of the cylinder in meters"));
		
		SpinnerNumberModel lengthMinFieldModel = 
				new SpinnerNumberModel( RvAlgoSettings.cylinderLengthAllowedMin, 0.05, 1d, 0.05);
		final JSpinner lengthMinField = new JSpinner();
		lengthMinField.setModel(lengthMinFieldModel);
		add(lengthMinLabel, "cell 0 " + y);
		add(lengthMinField, "cell 3 " + y++);
		
		// skip grid infill for some settings
		y++;
		
		JLabel circleSearchThicknessForSeedLabel = new JLabel(Translation.getString("Circle Search Thickness For Seed")); 
		final JSpinner circleSearchThicknessForSeedField = new JSpinner();
		SpinnerNumberModel circleSearchThicknessForSeedFieldModel = 
				new SpinnerNumberModel( RvAlgoSettings.circleSearchThickness, 0.1, 1, 0.05);
		circleSearchThicknessForSeedField.setModel(circleSearchThicknessForSeedFieldModel);
		add(circleSearchThicknessForSeedLabel, "cell 0 " + y);
		add(circleSearchThicknessForSeedField, "cell 3 " + y++);
		
		JLabel circleSearchNbPointsMinForSeedLabel = new JLabel(Translation.getString("Minimal number of points for the circle Search Seed"));
		final JSpinner circleSearchNbPointsMinForSeedField = new JSpinner();
		SpinnerNumberModel circleSearchNbPointsMinForSeedFieldModel = 
				new SpinnerNumberModel(RvAlgoSettings.circleSearchNbPointsMin, 1, 50, 1);
		circleSearchNbPointsMinForSeedField.setModel(circleSearchNbPointsMinForSeedFieldModel);
		add(circleSearchNbPointsMinForSeedLabel, "cell 0 " + y);
		add(circleSearchNbPointsMinForSeedField, "cell 3 " + y++);

		JLabel circleSearchCellSizeLabel = new JLabel(Translation.getString("Cell Size of the Search Circle in mm"));
		final JSpinner circleSearchCellSizeField = new JSpinner();
		SpinnerNumberModel circleSearchCellSizeFieldModel = 
				new SpinnerNumberModel(RvAlgoSettings.circleSearchCellSize * 1000.0, 0, 10, 0.5);
		circleSearchCellSizeField.setModel(circleSearchCellSizeFieldModel);
		add(circleSearchCellSizeLabel, "cell 0 " + y);
		add(circleSearchCellSizeField, "cell 3 " + y++);
		
		JButton applyChanges = new JButton(Translation.getString("Base.APPLY"));
		applyChanges.addActionListener( e -> {
			
			// Each cast needs the spinner to hold the matching boxed type, Integer for int and
			// Double for double; otherwise a ClassCastException is raised inside the listener
			// before any setting is stored.
			int newNbTryStd = (int) nbTryStdField.getValue();
			double newLengthMin = (double) lengthMinField.getValue();
			
			double newCircleSearchThicknessForSeed = (double) circleSearchThicknessForSeedField.getValue();
			int newCircleSearchNbPointsMinForSeed = (int) circleSearchNbPointsMinForSeedField.getValue();
			double newCircleSearchCellSize = ((double) circleSearchCellSizeField.getValue())/1000;
			
			RvAlgoSettings.nbSliceTryMaxAllowed = newNbTryStd;
			// Narrowing to float drops precision from the double spinner values before they reach
			// the settings.
			RvAlgoSettings.cylinderLengthAllowedMin = (float) newLengthMin;
			
			RvAlgoSettings.circleSearchThickness = (float) newCircleSearchThicknessForSeed;
			RvAlgoSettings.circleSearchNbPointsMin = newCircleSearchNbPointsMinForSeed;
			RvAlgoSettings.circleSearchCellSize = (float) newCircleSearchCellSize;
		});
		// Placed at the fixed row 9, the last of the ten layout rows, regardless of y.
		add(applyChanges, "cell 0 9");
		
	}
	
}
