/*
 * Maps transfer directions to session-id prefixes ("u:" or "d:") and back, so a session's
 * direction is read from its id.
 */
package solrafen.frameworks.transfer;

public class TransferUtils {
	public static String getSessionPrefix(TransferDirection pDirection) {
		switch(pDirection) {
		case UPLOAD: return "u:";
		case DOWNLOAD: return "d:";
		default: return "";
		}
	}   	   		
	/**
	 * Returns null for a null id or one with neither prefix.
	 */
	public static TransferDirection getTransferDirection(String pSessionId) {
		if(pSessionId == null) {
			return null;
		}
		if(pSessionId.startsWith(getSessionPrefix(TransferDirection.UPLOAD))) {
			return TransferDirection.UPLOAD;
		}
		if(pSessionId.startsWith(getSessionPrefix(TransferDirection.DOWNLOAD))) {
			return TransferDirection.DOWNLOAD;
		}
		return null;
	}   	
}
