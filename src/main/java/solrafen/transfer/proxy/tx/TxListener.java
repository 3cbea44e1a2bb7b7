/*
 * Callbacks for transfer lifecycle events. Reading and Writing add block and part events for each
 * direction, and NULL_TX_LISTENER is a shared listener that implements both and ignores every
 * event.
 */
package solrafen.transfer.proxy.tx;

import solrafen.frameworks.io.buffer.DataBuffer;

public interface TxListener {
    /**
     * Shared instance for callers that need a listener but want no events.
     */
    TxListener NULL_TX_LISTENER = new NullListener();
    void transferStarted(TrapTransfer pTransfer, Throwable pError)                                                                      ;
    void transferFinalized(TrapTransfer pTransfer, long pEndTime);
    void transferFinalizationError(String pFileId, long pStartTransferTime, Throwable pError)                                                    ;

    /**
     * On the reading side a finished block hands over its DataBuffer instead of a length.
     */
    interface Reading extends TxListener {
        boolean isAutoReleaseBuffer();
        String getBufferDestinationOwnerUuid();
        void blockTransferStarted(String pFileId, long pOffset, long pStartTopStreamTime, int pInflightBlockCount);
        void blockTransferFinished(String pFileId, long pOffset, DataBuffer pBuffer, long pStartWriteTime, long pEndWriteTime, int pInflightBlockCount, int pCallCount);
        void blockTransferError(String pFileId, long pOffset, long pStartWriteTime, Throwable pError, int pInflightBlockCount, int pCallCount);
        void partTransferFinished(String pFileId, long pPartId, long pOffset, long pStartWriteTime, long pEndWriteTimestamp, int pInflightBlockCount, int pCallCount);                }

   /**
    * On the writing side block events carry an offset and a length instead of a buffer.
    */
   interface Writing extends TxListener {
        void blockTransferStarted(String pFileId, long pOffset, long pLen, long pStartWriteTime, int pInflightBlockCount);
        void blockTransferFinished(String pFileId, long pOffset, long pLen, long pStartTransferTime, long pEndTransferTime, int pInflightBlockCount);
        void partTransferFinished(String pFileId, long pPartId, long pOffset, long pStartWriteTimestamp, long pEndWriteTimestamp, int pInflightBlockCount, int pCallCount);
        void blockTransferError(String pFileId, long pOffset, long pLen, long pStartWriteTimestamp, Throwable pError, int pInflightBlockCount, int pCallCount);
    }

    /**
     * Implements both subinterfaces, so it provides both overloads of blockTransferStarted,
     * blockTransferFinished and blockTransferError; all event methods have empty bodies.
     */
    class NullListener implements Writing, Reading
    {
        @Override
        public String getBufferDestinationOwnerUuid() {
            return null;
        }

        /**
         * Returns true and reports no buffer owner, as the only non-empty behaviour of this
         * listener.
         */
        @Override
        public boolean isAutoReleaseBuffer() {
            return true;
        }

        public void transferStarted(TrapTransfer pTransfer, Throwable pError)   {}
        public void transferFinalized(TrapTransfer pTransfer, long pEndTime)    {}
        public void transferFinalizationError(String pFileId, long pStartTransferTime, Throwable pError) {}
        public void blockTransferStarted(String pFileId, long pOffset, long pStartTopStreamTime, int pInflightBlockCount){};
        public void blockTransferFinished(String pFileId, long pOffset, DataBuffer pBuffer, long pStartWriteTime, long pEndWriteTime, int pInflightBlockCount, int pCallCount){};
        public void blockTransferStarted(String pFileId, long pOffset, long pLen, long pStartTransferTime, int pInFligthBlockCount){};
        public void blockTransferFinished(String pFileId, long pOffset, long pLen, long pStartTransferTime, long pEndTransferTime, int pInflightBlockCount){};
        public void partTransferFinished(String pFileId, long pPartId, long pOffset, long pStartTransferTimestamp, long pEndTransferTimestamp, int pInflightBlockCount, int pCallCount) {};
        public void blockTransferError(String pFileId, long pOffset, long pLen, long pStartTransferTimestamp, Throwable pError, int pInflightBlockCount, int pCallCount) {};
        public void blockTransferError(String pFileId, long pOffset, long pStartWriteTime, Throwable pE, int pInflightBlockCount, int pCallCount) {}
    }
}
