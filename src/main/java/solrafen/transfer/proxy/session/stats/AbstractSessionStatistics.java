/*
 * Empty base type for session statistics; it declares no state or behaviour.
 */
package solrafen.transfer.proxy.session.stats;

public abstract class AbstractSessionStatistics
{
}
