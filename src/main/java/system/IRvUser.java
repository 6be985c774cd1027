package system;

public interface IRvUser
{

}
