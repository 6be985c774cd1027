package app.appstate;

import ui.edition.RvEditMode.ActionType;
import components.spinner.IncrementSpinner;
import util.orga.RvConfigurationManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import ui.edition.RvEditMode;
import orys.object.RvElementGCItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.lines.RvLineEigenVertexManager;
import object.obj3d.lines.RvLineItem;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper;
import app.project.RvProject;

public class RvEditContextManager
{

	// components/spinner/IncrementSpinner.java:322: RvEditContextManager editContextManager= RvEditContextManager.getCurrent(); (+60)
	public static RvEditContextManager getCurrent() { return null; }
	// components/spinner/IncrementSpinner.java:323: ActionType actionType = editContextManager.actionType; (+18)
	public Object actionType;
	// components/spinner/IncrementSpinner.java:437: manipulatorManager.loadIfNotDoneYet(actionType, manipulator, element.getManipulatorInput(actionType,editContextManager.mouseEvent), element. (+12)
	public Object mouseEvent;
	// app/appstate/RvAppState.java:2832: editContextManager.setCreateModeIsOn(true);
	public void setCreateModeIsOn(boolean a0) { }
	// app/appstate/RvAppState.java:2833: editContextManager.setAutodetectModeIsOn(bAutodetect);
	public void setAutodetectModeIsOn(boolean a0) { }
	// app/appstate/RvAppState.java:2834: editContextManager.setTemplateItem(m_itemCreateModeClass);
	public void setTemplateItem(RvDEItem a0) { }
	// app/appstate/RvAppState.java:4766: RvEditContextManager.displayManager.removeAllConfigurationItems();
	public static Object displayManager;
	// app/de/RvDEElement.java:573: if (editContextManager != null && !editContextManager.createModeIsOn() && actionType != ActionType.DEFAULT) { (+14)
	public boolean createModeIsOn() { return false; }
	// app/de/RvDEElement.java:1281: RvConfigurationManager structureModificationManager = (editContextManager != null) ? editContextManager.getStructureModificationManager() :  (+12)
	public Object getStructureModificationManager() { return null; }
	// app/deitem/RvDEItem.java:5535: if( !editContextManager.mouseIsDragged  ) (+19)
	public Object mouseIsDragged;
	// view/gen/RvPanelActionHelper.java:582: boolean bConstraintModeIsOn = editContextManager.constraintModeIsOn(); (+7)
	public boolean constraintModeIsOn() { return false; }
	// view/gen/RvPanelActionHelper.java:584: RvDEElement selectedDENode = editContextManager.concernedDENode(); (+3)
	public RvDEElement concernedDENode() { return null; }
	// view/gen/RvPanelActionHelper.java:585: RvDEItem templateItem = editContextManager.getTemplateItem(); (+3)
	public RvDEItem getTemplateItem() { return null; }
	// view/gen/RvPanelActionHelper.java:1262: appState!=null?editContextManager.isMagnetismUsed():false, 20, pickTolerance, appState!=null?appState.getCurrentRequestedPointQuality():RvDe (+1)
	public Object isMagnetismUsed() { return null; }
	// view/gen/RvPanel.java:2425: if (editContextManager.mouseIsPressed) (+2)
	public Object mouseIsPressed;
	// view/gen/RvPanel.java:2821: int mousePressedX = editContextManager.mousePressedX ; (+2)
	public Object mousePressedX;
	// view/gen/RvPanel.java:2822: int mousePressedY = editContextManager.mousePressedY ; (+2)
	public Object mousePressedY;
	// view/gen/RvPanel.java:2886: editContextManager.camembertIsDragged = m_stateManager.highlightedPovItem != null && (m_stateManager.pickManager.pickedDetailStation instanc (+4)
	public Object camembertIsDragged;
	// view/gen/RvPanel.java:3419: editContextManager.setMultiproject(isMultiproject, panelProject, itempProject);
	public void setMultiproject(boolean a0, RvProject a1, RvProject a2) { }
	// view/gen/RvPanel.java:3553: editContextManager.bMouseActionAlreadyProcessed = false; (+7)
	public Object bMouseActionAlreadyProcessed;
	// view/gen/RvPanel.java:3559: editContextManager.mouseIsMoved = false; (+1)
	public Object mouseIsMoved;
	// view/gen/RvPanel.java:3781: boolean bWasManipulated = (RvEditContextManager.getCurrentActionType() == RvEditMode.ActionType.ROTATE) || (RvEditContextManager.getCurrentA (+1)
	public static boolean getCurrentActionType() { return false; }
	// object/obj3d/lines/RvLineItem.java:1639: if(editContextManager.superConstraintOnAxisX() ) return false;
	public boolean superConstraintOnAxisX() { return false; }
	// object/obj3d/lines/RvLineItem.java:1640: if(editContextManager.superConstraintOnAxisY() ) return false;
	public boolean superConstraintOnAxisY() { return false; }
	// object/obj3d/lines/RvLineItem.java:1641: if(editContextManager.superConstraintOnAxisZ() ) return false;
	public boolean superConstraintOnAxisZ() { return false; }
	// object/obj3d/volumes/RvGenericCylinderItem.java:1164: if ( m_nbClicks == 1 && ! ( editContextManager.getUserData() instanceof RvLineEigenVertexManager)) (+3)
	public Object getUserData() { return null; }
	// orys/object/RvElementGCItem.java:3026: if (editContextManager!=null && editContextManager.isSomeManipulatorActive()) (+1)
	public boolean isSomeManipulatorActive() { return false; }
}
