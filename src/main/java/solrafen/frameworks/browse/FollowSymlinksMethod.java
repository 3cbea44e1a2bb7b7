/*
 * Enumerates four ways of handling symbolic links.
 */
package solrafen.frameworks.browse;

public enum FollowSymlinksMethod {
	COPY,
	FOLLOW,
	COPY_FORCE,
	SKIP,

}
