package app;

public class MetaDataMslPayload extends MslPayload
{

}
