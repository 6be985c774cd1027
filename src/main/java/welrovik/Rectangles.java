package welrovik;

public class Rectangles
{

}
