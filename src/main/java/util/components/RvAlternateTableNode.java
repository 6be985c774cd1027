package util.components;

public class RvAlternateTableNode
{
}
