package util.opencv;

public class ImagePoseInfo
{
}
