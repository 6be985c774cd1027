package util.components.dialogs;

public class RvResultDialog
{
}
