package util.components;

public class RvLinkagePanel
{
}
