package util.components.dialogs;

public class RvMultiSliderDialog
{
}
