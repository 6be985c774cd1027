package util.components;

public class RvIconHelper
{
}
