/*
 * Wraps an HTTP request so callers can abort it, check it or read its request line.
 */
package solrafen.frameworks.httpclient;

public interface AsHttpRequest {
	
	public boolean isAborted();
	
	public void abort();
	
	public String getRequestLine();
	
	public Object getHttpRequest();
}
