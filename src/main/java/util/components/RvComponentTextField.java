package util.components;

public class RvComponentTextField
{
}
