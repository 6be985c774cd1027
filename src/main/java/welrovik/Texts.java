package welrovik;

public class Texts
{

}
