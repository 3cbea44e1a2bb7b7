package solrafen.frameworks.browse;

import solrafen.frameworks.browse.job.BrowseAction;

import java.io.IOException;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Provides quick boilerplate to BrowseSession implementations
 * </p>
 * 
 */
public abstract class AbstractBrowseSession implements BrowseSession, HasAsyncCopy
{
	private static final Logger sLog = LoggerFactory.getLogger(AbstractBrowseSession.class);

	@Override
	public void destroy()
	{
		if (sLog.isDebugEnabled()) sLog.debug("Destroying BrowseSession " + this);
	} // method

	/**
	 * @return <code>false</code> by default
	 * @see BrowseSession#isSymlinkSupported()
	 */
	@Override
	public boolean isSymlinkSupported()
	{
		return false;
	} // method

	protected BrowseException toBrowseException(String pMsg, Exception pE)
	{
		Throwable ex = pE;
		// Walks the whole cause chain and returns the first BrowseException found unchanged. pE
		// must not be null.
		do
		{
			if (ex instanceof BrowseException) return (BrowseException) ex;
		} while ((ex = ex.getCause()) != null);
		// Only the outer exception is tested for IOException, not its causes.
		if (pE instanceof IOException) return new BrowseException(BrowseErrCode.IO_ERROR, "IO Error in " + pMsg + ": " + pE, pE);
		return new BrowseException(BrowseErrCode.SESSION_OPERATION_ERROR, "Exception in " + pMsg + ": " + pE, pE);
	} // method

	/**
	 * 
	 * Default handles the exception if it's a BrowseException or cause of this kind, else handle the error as SESSION_OPERATION_ERROR, with IO_ERROR if it is a I/O
	 * error. Child classes would do about the same.
	 * 
	 * @param pMsg error message to display
	 * @param pE child exception that can have caused the error
	 * @throws BrowseException if the exception is a BrowseException, or cause of it or an other kind of error
	 */
	protected void handleException(String pMsg, Exception pE) throws BrowseException
	{
		// Never returns normally.
		throw toBrowseException(pMsg, pE);
	} // method
	
	@Override
	public BrowseAction<Void> createRemoteMv(URI[] pSources, URI pDest) throws BrowseException
	{
		// Null by default, meaning no remote move action is offered.
		return null;
	} // method
	
	@Override
	public BrowseAction<Void> createRemoteCp(URI[] pSources, URI pDest) throws BrowseException
	{
		return null;
	} // method	

} // class
