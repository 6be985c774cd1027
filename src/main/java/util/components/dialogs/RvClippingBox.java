package util.components.dialogs;

public class RvClippingBox
{
}
