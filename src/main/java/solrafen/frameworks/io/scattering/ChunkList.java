/*
 * Keeps the chunks of one part in a fixed array whose slots are set to null as chunks are removed,
 * so indices never shift, while a separate counter tracks how many remain. Lookups and scans go
 * through a private visitor that walks the array in order and stops as soon as the visitor returns
 * false. Iteration starts at the first chunk that is present and not yet sent. The class does no
 * locking itself; ChunkWriter makes most of its calls while holding its own lock.
 */
package solrafen.frameworks.io.scattering;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ChunkList
{
    private volatile Chunk[] mChunks;
    private volatile int mChunkCount;
    
    /**
     * Rejects a null array or any null element, so every null slot seen later comes from remove;
     * the array is kept, not copied, and an empty one gives a count of zero.
     */
    public ChunkList(final Chunk[] pChunks)
    {
        if(pChunks == null)
        {
            throw new IllegalArgumentException("Null Chunk array not allowed.");
        }
        for(int i = 0; i < pChunks.length; i++)
        {
            final Chunk c = pChunks[i];
            if(c == null)
            {
                throw new IllegalArgumentException(
                    "Found null Chunk at index [" + i + "]");
            }
        }
        mChunks = pChunks;
        mChunkCount = mChunks.length;
    }
    
    /**
     * Afterwards scans find no array and do nothing, getChunks returns an empty array and size
     * returns zero.
     */
    void destroy()
    {
        mChunks = null;
        mChunkCount = 0;
    }
    
    private void iterate(final ChunkVisitor pVisitor)
    {
        if(mChunks == null) return;
        for(int i = 0; i < mChunks.length; i++)
        {
            if(!pVisitor.continueVisit(mChunks[i], i))
            {
                break;
            }
        }
    }
    
    /**
     * Nulls only the first slot holding this exact instance, compared by identity, and decrements
     * the count; an absent chunk leaves the list unchanged.
     */
    void remove(final Chunk pChunk)
    {
        iterate(new ChunkVisitor()
        {
            @Override
            boolean continueVisit(final Chunk pVisited, final int pIndex)
            {
                if(pChunk == pVisited) 
                {
                    mChunks[pIndex] = null;
                    mChunkCount -= 1;
                    return false;
                }
                return true;
            }
        });
    }
    
    Chunk[] privateGetChunks()
    {
        return mChunks;
    }
    
    /**
     * Returns a compact copy of the remaining chunks in array order, sized by mChunkCount; e.g.
     * slots A, null, C with a count of 2 give A, C.
     */
    Chunk[] getChunks()
    {
        if(mChunks == null)
        {
            return new Chunk[0];
        }
        final Chunk[] result = new Chunk[mChunkCount];
        if(mChunkCount == 0) return result;
        
        iterate(new ChunkVisitor()
        {
            int mCount = 0;
            
            @Override
            boolean continueVisit(final Chunk pVisited, final int pIndex)
            {
                if(pVisited != null) 
                {
                    result[mCount++] = pVisited;
                }
                return true;
            }
        });
        return result;
    }
    
    /**
     * Index of the first slot that is non-null and whose chunk is not yet sent, or -1 if there is
     * none or the list is destroyed; the one-element array lets the anonymous visitor hand back
     * its result.
     */
    int getFirst()
    {
        final int[] result = {-1};
        iterate(new ChunkVisitor()
        {
            @Override
            boolean continueVisit(final Chunk pVisited, final int pIndex)
            {
                if(pVisited == null || pVisited.isSent()) return true;
                result[0] = pIndex;
                return false;
            }
        });
        return result[0];
    }
    
    Chunk getFirstChunk()
    {
        final int i = getFirst();
        return i < 0 ? null : mChunks[i];
    }
    
    /**
     * Linear search by chunk id that skips removed slots; returns null when no remaining chunk has
     * that id.
     */
    Chunk getChunk(final long pChunkId)
    {
        final Chunk[] result = new Chunk[1];
        iterate(new ChunkVisitor()
        {
            @Override
            boolean continueVisit(final Chunk pVisited, final int pIndex)
            {
                if(pVisited != null && pVisited.getChunkId() == pChunkId)
                {
                    result[0] = pVisited;
                    return false;
                }
                return true;
            }
        });
        return result[0];
    }
    
    int size()
    {
        return mChunkCount;
    }
    
    /**
     * Fresh iterator that begins at getFirst() and then walks every later slot up to the end of
     * the array.
     */
    Iterator<Chunk> listIterator()
    {
        return new Itr(getFirst());
    }
    
    
    
    
    
    // ---------------------------------------------------------------
    // --- Private ---------------------------------------------------
    // ---------------------------------------------------------------
    
    private abstract class ChunkVisitor
    {
        abstract boolean continueVisit(final Chunk pVisited, final int pIndex);
    }
    
    /**
     * Reads mChunks on each call instead of holding a copy, and does not support removal.
     */
    private class Itr implements Iterator<Chunk>
    {
        int mCursor;
        
        Itr(final int pCursor)
        {
            mCursor = pCursor;
        }
        
        @Override
        public boolean hasNext()
        {
            final Chunk[] chunks = mChunks;
            // a negative cursor means no unsent chunk is left
            return chunks != null && mCursor >= 0 && mCursor != chunks.length;
        }

        @Override
        public Chunk next()
        {
            final int i = mCursor;
            if (i < 0 || i >= mChunks.length) 
            {
                throw new NoSuchElementException();
            }
            mCursor = i + 1;
            return mChunks[i];
        }
        
        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }
}
