package solrafen.clouds.storage;

import solrafen.frameworks.job.JobRetryHandler;
import solrafen.frameworks.remote.RemoteSession;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

/**
 * <p>
 * Defines a uniform access to cloud storage. This is provider independent 
 * </p>
 * 
 */
public interface Connector<FOBJECT, E extends Exception> extends RemoteSession
{
	/**
	 * Only returns a predicate that can fix transient errors. Because implementation is cloud provider specific, the method accurate is part of the contract 
	 * @return the predicate that knows good errors
	 */
	abstract public JobRetryHandler getJobRetryHandler();
	
	/**
	 * Downloads data from the remote object whose URI is <code>pRemoteObjectPath</code>.
	 * @param pRemoteObjectPath URI to remote object
	 * @param pStart start offset (inclusive)
	 * @param pEnd end offset (inclusive)
	 * @param pHandler where downloaded data is sent
	 * @return the downloaded object (usually the connector specific object, e.g. the HTTP(s) connection) of, <code>null</code> if there is no target data.
	 * @throws IOException on I/O error
	 * @throws E or any error on connector failure
	 */
	abstract public	 FOBJECT	download(	URI pRemoteObjectPath, Long pStart, Long pEnd, OutputStream pHandler)	throws IOException, E;
	
	/**
	 * @return true is store supports metadata without being update
	 **/
	boolean supportMetadata();

} // interface
