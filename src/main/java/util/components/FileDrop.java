package util.components;

public class FileDrop
{
}
