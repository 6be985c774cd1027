package welrovik;

public interface IMousedAnnotation extends IAnnotation
{

}
