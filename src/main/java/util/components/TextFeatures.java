package util.components;

public class TextFeatures
{
}
