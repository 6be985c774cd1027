package app;

public class TocMslPayload extends MslPayload
{

}
