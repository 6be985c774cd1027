package util.components;

public class TitleBorderComponent
{
}
