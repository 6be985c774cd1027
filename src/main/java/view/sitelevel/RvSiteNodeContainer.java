package view.sitelevel;

public class RvSiteNodeContainer {
}
