package ui.edition;

public class RvEditMode {
	public enum ActionType { TRANSLATE, ROTATE, DEFAULT }
}
