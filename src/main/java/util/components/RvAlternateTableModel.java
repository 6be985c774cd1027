package util.components;

public class RvAlternateTableModel
{
}
