package util.components.parsing;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StreamTokenizer;

import util.logging.Rvlog;

/**
 * This only exists because StreamTokenizer does not offer any
 * way to close its own {@link Reader}.
 *
 */
public class TokenizerCloseable extends StreamTokenizer 
{
	private Reader
		m_reader;

	public boolean close() 
	{
		try
		{
			if (m_reader != null)
			{
				m_reader.close(); 
				// Clearing the field makes repeated close calls return true without touching the
				// reader again.
				m_reader = null;
			}
			return true;
		}
		catch (IOException e)
		{
			// The failure is logged at debug level and returned as false. The reader is kept, so
			// close can be tried again.
			Rvlog.logger.debug(Rvlog.toString(e));
			
			return false;
		}
	}

	public TokenizerCloseable(Reader reader)
	{ super(reader); m_reader = reader; }
	
	/**
	 * This constructor always throws; only the Reader form is usable.
	 */
	@Deprecated
	public TokenizerCloseable(InputStream is)
	{ super(is); throw new UnsupportedOperationException(); }
}
// class TokenizerCloseable extends StreamTokenizer
