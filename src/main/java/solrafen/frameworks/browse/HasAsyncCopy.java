package solrafen.frameworks.browse;

import solrafen.frameworks.browse.job.BrowseAction;

import java.net.URI;

/**
 * Capability to start a remote copy or move as a BrowseAction instead of completing it within the
 * call.
 */
public abstract interface HasAsyncCopy {

	/**
	 * Start asynchronous copy.
	 * 
	 * @return the action
	 */
	public BrowseAction<Void> createRemoteCp(URI[] source, URI destination)
			throws BrowseException;

	/**
	 * Start asynchronous move.
	 * 
	 * @return the action
	 */
	public BrowseAction<Void> createRemoteMv(URI[] source,
			URI destination) throws BrowseException;

}
