package util.opencv;

public class RvUtilOpenCV
{
}
