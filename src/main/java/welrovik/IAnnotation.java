package welrovik;

public interface IAnnotation
{

}
