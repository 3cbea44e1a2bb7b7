package solrafen.frameworks.httpclient;

import java.io.IOException;

/** Exception thrown when the flow of bytes from a stream is too slow. */
public class SlowStreamException extends IOException {

	/** Create an empty slow stream exception. */
	public SlowStreamException() {
	}

	/** Create a slow stream exception with the specified message and cause exception. */
	public SlowStreamException(String pMessage, Throwable pCause) {
		super(pMessage);
		// The cause is attached separately because the superclass constructor used takes only a
		// message.
		initCause(pCause);
	}
	
}
