package util.orga;

// SKELETON
public class RvBaseOBS
{
}
