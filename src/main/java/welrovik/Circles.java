package welrovik;

public class Circles
{

}
