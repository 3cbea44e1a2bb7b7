/*
 * Contract for a manager that hands out proxy sessions per URI, takes them back along with a
 * transaction listener, reports session status, and describes the available storages by the
 * schemes they accept.
 */
package solrafen.transfer.proxy.session;

import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.tx.TxListener;

import java.net.URI;

public interface ProxySessionManager {
	public final long DEFAULT_MAX_WAIT_FOR_CONNECTION = 500;	
	public final String DEFAULT_MAX_WAIT_FOR_CONNECTION_PROP = "solrafen.transfer.proxy.session.ProxySessionManager.max_wait_for_connection";
	
	boolean isDestroyed();
	StorageDescriptor[] getAvailableStorages();
	ProxySession getOrCreate(URI pUri, SessionConfig pConfig) throws Exception;
	void finishedWith(ProxySession pSession, TxListener pListener);
	void destroy();
	
	TrapServices getTrapServices();
	
	int reportSessionsStatus();
		
	public interface StorageDescriptor {
		String[] getSchemes();
	}
}
