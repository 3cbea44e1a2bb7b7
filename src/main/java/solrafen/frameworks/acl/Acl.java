package solrafen.frameworks.acl;

/**
 * Access Control List common interface.
 * The content of the ACL is dependent on the remote service provider
 * 
 * 
 */
public interface Acl
{

} // interface
