/*
 * Which way a transfer runs; TrapHost writes with UPLOAD and reads or browses with DOWNLOAD.
 */
package solrafen.frameworks.transfer;

public enum TransferDirection {
	UPLOAD,
	DOWNLOAD
}
