package util.components.dialogs;

public class RvProgressDialog
{
}
