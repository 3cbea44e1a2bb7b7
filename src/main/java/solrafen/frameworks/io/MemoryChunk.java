package solrafen.frameworks.io;

/**
 * Chunks sort by offset alone, so chunks with the same offset compare as equal whatever their id
 * or length.
 */
public class MemoryChunk implements Comparable<MemoryChunk> {
    // storage part owning the chunk
    private final StoragePart mPart;

	/**
	 * Id of this chunk.
	 */
	private final long mChunkId;

	/**
	 * Offset of the chunk, in the same coordinates as the storage part offset.
	 */
	private final long mOffset;

	/**
	 * Length of the chunk.
	 */
	private final int mLength;

	/**
	 * Offset in the shared buffer for the chunk
	 */
	private final int mBufferOffset;

	/**
	 * Start timestamp of the chunk.
	 */
	private long mStartTs;

	/**
	 * End timestamp of the chunk.
	 */
	private long mEndTs;

    
    public MemoryChunk(StoragePart pPart, final long pChunkId, final int pBufOffset, final int pLength, final long pOffset) {
    	mPart = pPart;
    	mChunkId = pChunkId; 
    	mBufferOffset = pBufOffset;
    	mLength = pLength;
    	mOffset = pOffset;
    }

    @Override
    public int compareTo(MemoryChunk pChunk) {
    	// Explicit comparison rather than subtracting longs, so the result never overflows.
    	return mOffset < pChunk.mOffset ? -1 : (mOffset == pChunk.mOffset ? 0 : 1);
    }
    
	public long getStartTs() {
		return mStartTs;
	}

	protected void setStartTs(long pStartTs) {
		mStartTs = pStartTs;
	}

	public long getEndTs() {
		return mEndTs;
	}

	protected void setEndTs(long pEndTs) {
		mEndTs = pEndTs;
	}

	protected StoragePart getPart() {
		return mPart;
	}

	public long getChunkId() {
		return mChunkId;
	}

	protected long getOffset() {
		return mOffset;
	}

	public int getLength() {
		return mLength;
	}

	protected int getBufferOffset() {
		return mBufferOffset;
	}

	/**
	 * Determine if the two chunks are overlapping.
	 */
	public boolean overlap(MemoryChunk pChunk) {
		if (pChunk == null) {
			return false;
		}

		// Ranges are half-open, and two ranges overlap only if one starts inside the other. [0,10)
		// and [10,20) do not overlap.
		return inside(pChunk.mOffset) || pChunk.inside(mOffset);
	}

	boolean inside(long pOffset) {
		return (pOffset >= mOffset && pOffset < (mOffset + mLength));
	}

	/**
	 * @return <code>true</code> if the chunk is the first of the storage part
	 */
	public boolean isFirst() {
		// Requires a non-null storage part.
		return this.mOffset == mPart.getOffset();
	}

	public boolean isLast() {
		// Last when the chunk ends exactly where the part ends.
		return mOffset + mLength == mPart.getOffset() + mPart.getLength();
	}

	/**
	 * Determine if the given chunk starts right after <code>this</code>.
	 *
	 * @param pDwnldChunk Chunk to compare with <code>this</code>
	 * @return <code>true</code> if the given chunk is greater than this chunk and directly after
	 */
	public boolean isRightBefore(MemoryChunk pDwnldChunk) {
		// Example: offset 100 and length 50 means the next chunk must start at 150.
		return pDwnldChunk.mOffset == mOffset + getLength();
	}
}
