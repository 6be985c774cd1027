package welrovik;

public class Arrow
{

}
