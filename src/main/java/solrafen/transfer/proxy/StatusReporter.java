/*
 * Callback contract through which a component reports a fatal error as a Throwable.
 */
package solrafen.transfer.proxy;

public interface StatusReporter {

	void setFatalError(Throwable t);


}
