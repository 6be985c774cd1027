package util.resource;

// SKELETON
public class Rv_Resourceloader
{
}
