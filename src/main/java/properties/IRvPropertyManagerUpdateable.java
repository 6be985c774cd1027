package properties;

public interface IRvPropertyManagerUpdateable
{
}
