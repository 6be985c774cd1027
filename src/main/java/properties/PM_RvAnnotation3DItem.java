/*
 * Builds the property-panel body for a 3D annotation item: a read-only category text field paired
 * with a button that opens the annotation manager dialog, followed by the fields inherited from
 * the point base item. When the dialog ends with an OK status, the selected node's id is written
 * both to the item's category and to the shared default annotation id.
 */
package properties;

import app.annotation.RvAnnotationStructure;
import app.annotation.RvAnnotationStructureNode;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JTextField;

import main.MySurveyAppState;

import object.obj3d.points.RvAnnotation3DItem;

import preferences.AnnotationManagerDialog;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvUtilComponent;
import util.components.TextFeatures;

public class PM_RvAnnotation3DItem extends PM_RvPointBaseItem
{
	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider)
	{
		RvConstraints.Mig migLabel = RvUtilComponent.getMigLabel();
		List<String> vIconNames = ButtonFeatures.createIconStates("category", "category_sel");

		Action action = new AbstractAction("")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The provider is cast when the button is clicked, so the button only works when
				// the panel was built for an RvAnnotation3DItem.
				PM_RvAnnotation3DItem.this.openDialog((RvAnnotation3DItem) provider);
			}
		};

		// The text field is disabled, so the category can only change through the dialog button.
		TextFeatures ftText = new TextFeatures(RvTranslation.EMPTY, RvTranslation.EMPTY,
		IProperty.EditableState.DISABLED, JTextField.class);

		ButtonFeatures ftAnn = new ButtonFeatures(RvTranslation.EMPTY, RvTranslation.EMPTY,
		null, vIconNames, Integer.valueOf(16), IProperty.EditableState.ENABLED, false,
		JButton.class, null, null, action);

		RvTranslation sLabel = new RvTranslation("PM_RvAnnotationItem.ttc.propertyPanelCategory");

		List<IFieldDescriptor> subs = new ArrayList<>();

		subs.add(new PM_TextFieldDescriptor(sLabel, RvAnnotation3DItem.AnnotationProperty.CATEGORY,
		RvAnnotation3DItem.AnnotationProperty.OPEN_DIALOG_BUTTON, provider, migLabel, ftText, ftAnn));

		// The category row is added first, so it sits above the inherited point fields.
		subs.addAll(super.getBodyFields(provider));

		return subs;
	}

	@SuppressWarnings("resource")
	private void openDialog(RvAnnotation3DItem annItem)
	{
		// Returns without opening anything for a null item or when the item's allowsOperation
		// check fails.
		if ((annItem == null) || (!annItem.allowsOperation((byte) 2)))
			return;

		MySurveyAppState as = MySurveyAppState.getCurrent();

		AnnotationManagerDialog dlgAnnotationManager = as.getCore().createAnnotationDialog(annItem);

		// If the dialog does not end OK, the category and the default id are both left unchanged.
		if (dlgAnnotationManager.statusIsOk())
		{
			RvAnnotationStructureNode annNode = dlgAnnotationManager.get_selectedAnnotationNode();
			annItem.setCategory(annNode.id(), true, true);
			// the user's choice becomes the default annotation
			RvAnnotationStructure.defaultAnnotationId = annNode.id();
		}
	}
}
