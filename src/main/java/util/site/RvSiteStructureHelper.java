package util.site;

// SKELETON
public class RvSiteStructureHelper
{
}
