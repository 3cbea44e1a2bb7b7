package solrafen.frameworks.browse;

import solrafen.frameworks.plugin.InterfaceAudience;
import solrafen.frameworks.plugin.InterfaceStability;

/**
 * A source of the disk usage statistics.
 */
@InterfaceAudience.Public
@InterfaceStability.Stable
public abstract interface HasDu {

	/**
	 * @return the statistical information as {@link RemoteDu}.
	 */
	public abstract RemoteDu getRemoteDu();

	/**
	 * @return the text format of the statistical information.
	 * @see #getRemoteDu()
	 */
	public abstract String getStatistics();

}
