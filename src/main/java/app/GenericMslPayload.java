package app;

public abstract class GenericMslPayload extends MslPayload
{

}
