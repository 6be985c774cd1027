package util.orga;

// SKELETON
public class RvMethodHandler
{
}
