package components;

public class MS_ColorPicker {
}
