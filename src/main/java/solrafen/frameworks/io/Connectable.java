package solrafen.frameworks.io;

/**
 * Lifecycle contract for resources that are opened and closed explicitly.
 */
public interface Connectable {
  /**
   * Establish the connection.
   *
   * @throws Exception If an error occur
   * @see #disconnect()
   */
  void connect() throws Exception;

  /**
   * Terminate the connection.
   *
   * @return <code>true</code> if now disconnected.
   * @see #connect()
   */
  boolean disconnect();

  boolean isConnected();
}
