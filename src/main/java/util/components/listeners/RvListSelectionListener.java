package util.components.listeners;

public class RvListSelectionListener
{
}
