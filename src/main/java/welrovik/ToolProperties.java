package welrovik;

public enum ToolProperties
{
	;
}
