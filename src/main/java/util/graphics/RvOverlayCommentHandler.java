package util.graphics;

public class RvOverlayCommentHandler
{
}
