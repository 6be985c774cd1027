package ui.edition;

public class RvTranslateEditMode extends RvEditMode {
}
