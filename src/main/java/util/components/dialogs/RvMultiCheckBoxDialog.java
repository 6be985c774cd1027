package util.components.dialogs;

public class RvMultiCheckBoxDialog
{
}
