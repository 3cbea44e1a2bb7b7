package solrafen.frameworks.io.scattering;

import solrafen.frameworks.io.StoragePart;

/**
 * A part of a source is a contiguous source chunk of data that can be read from or write to
 * an output stream.
 *
 */
public class SourcePart extends StoragePart
{
	/**
	 * Index of the first chunk in this part
	 * This is a global index, not local to this part.
	 */
	private final long mFirstChunkIndex;

	/**
	 * pFirstChunkIndex is global across the whole source. It is stored as given, not rebased to
	 * zero for this part.
	 */
	public SourcePart(String pTransferId, int pPartIndex, long pSrcOffset, long pLength, long pFirstChunkIndex)
	{
		super(pTransferId, pPartIndex, pSrcOffset, pLength);
		mFirstChunkIndex = pFirstChunkIndex;
	}

	/**
	 * Also the absolute offset of the part within the source
	 */
	public long getSrcOffset()
	{
		// The offset kept by StoragePart is absolute within the source, so both getters return the
		// same value.
		return getOffset();
	}

	/**
	 * Index of the first chunk in this part
	 * @return Index of the first chunk in this part (global index, not local to this part)
	 */
	public long getFirstChunkIndex()
	{
		return mFirstChunkIndex;
	}
}
