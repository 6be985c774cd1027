package util.components;

public class ButtonFeatures
{
}
