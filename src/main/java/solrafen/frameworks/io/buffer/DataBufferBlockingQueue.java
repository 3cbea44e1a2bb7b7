package solrafen.frameworks.io.buffer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * blocking queue dedicated data buffer access.
 *
 */
public interface DataBufferBlockingQueue {

    /**
     * Retrieves, but does not remove, the head of this queue.
     *
     * @return the head of this queue
     */
    public DataBuffer peek();

    /**
     * @param pTimeout .
     * @param pUnit .
     * @return buffer.
     * @throws InterruptedException if error.
     */
    public DataBuffer poll(long pTimeout, TimeUnit pUnit) throws InterruptedException;

    /**
     * @param pBuffer buffer to add
     * @return boolean
     */
    public boolean add(DataBuffer pBuffer);

    /**
     * @return size of the queue.
     */
    public int size();

    /**
     * Data buffer blocking queue default implementation.
     *
     */
    public static class Default extends LinkedBlockingQueue<DataBuffer> implements DataBufferBlockingQueue {

    }
}
