/*
 * Turns JSON statistics text into a tree of value objects and can reduce that tree to a lighter
 * summary form. create parses the text through the shared JSON_PROC, which the static block
 * configures before any other use, and both toString methods write JSON back through the same
 * processor. The full tree runs from statistics to Pool and Session, and from Session to
 * OwnedBuffer and then Buffer; each class has package-private setters and equals/hashCode over all
 * of its fields. asSummary keeps the pools as they are but replaces each session's owned buffers
 * with one text line per pool, naming the oldest and newest buffer by taken-since.
 */
package solrafen.frameworks.io.pool;

import solrafen.frameworks.util.json.JsonProcessor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;

import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.SerializationConfig;

public class NativePoolStatistics
{
  /**
   * One processor is shared by create and by both toString methods. The static block below changes
   * its mapper so that serialized output is indented and dates are written as text rather than
   * numeric timestamps; both are serialization features and do not alter parsing.
   */
  private static final JsonProcessor JSON_PROC = new JsonProcessor(false, false);

  static
  {
    JSON_PROC.getMapper().configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
    JSON_PROC.getMapper().configure(SerializationConfig.Feature.WRITE_DATES_AS_TIMESTAMPS, false);
  }

  /**
   * Returns null for null input instead of throwing. The text is encoded as UTF-8 bytes before
   * parsing. Other IOExceptions from the processor propagate unchanged through the throws clause.
   */
  static NativePoolStatistics create(final String pJson)
    throws IOException
  {
    if (pJson == null) {
      return null;
    }
    try {
      return JSON_PROC.deserialize(pJson.getBytes("UTF-8"), NativePoolStatistics.class);
    } catch (JsonProcessingException e) {
      // The message embeds the whole input text, so large payloads produce long messages.
      // initCause keeps the parser's exception, with its location details, in the stack trace.
      final IOException io = new IOException("Error parsing: " + pJson);
      io.initCause(e);
      throw io;
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this branch marks a broken runtime, not bad
      // input; it is raised as an Error rather than a checked exception.
      throw new Error("UTF-8 is a required encoding.");
    }
  }

  private long mSemaphoreKey;
  private Date mDate;
  private long mGroupKey;
  private int mVersion;

  /**
   * Both arrays are stored and returned by reference with no copying, so changes made through a
   * getter's result are seen by this object.
   */
  private Pool[] mPools;
  private Session[] mSessions;

  /**
   * Leaves every field at its default (0 or null), so the object has content only once the setters
   * have filled it.
   */
  NativePoolStatistics()
  {
  }

  NativePoolStatistics(final long pSemaphoreKey,
                       final Date pDate,
                       final long pGroupKey,
                       final int pVersion,
                       final Pool[] pPools,
                       final Session[] pSessions)
  {
    mSemaphoreKey = pSemaphoreKey;
    mDate = pDate;
    mGroupKey = pGroupKey;
    mVersion = pVersion;
    mPools = pPools;
    mSessions = pSessions;
  }

  public long getSemaphoreKey()
  {
    return mSemaphoreKey;
  }

  public Date getDate()
  {
    return mDate;
  }

  public long getGroupKey()
  {
    return mGroupKey;
  }

  public int getVersion()
  {
    return mVersion;
  }

  public Pool[] getPools()
  {
    return mPools;
  }

  public Session[] getSessions()
  {
    return mSessions;
  }

  void setSemaphoreKey(final long pSemaphoreKey)
  {
    mSemaphoreKey = pSemaphoreKey;
  }

  void setDate(final Date pDate)
  {
    mDate = pDate;
  }

  void setGroupKey(final long pGroupKey)
  {
    mGroupKey = pGroupKey;
  }

  void setVersion(final int pVersion)
  {
    mVersion = pVersion;
  }

  void setPools(final Pool[] pPools)
  {
    mPools = pPools;
  }

  void setSessions(final Session[] pSessions)
  {
    mSessions = pSessions;
  }

  /**
   * Covers the same six fields that equals compares. Each long is folded by XORing its high and
   * low 32 bits. Arrays.hashCode hashes element by element, so equal content held in separate
   * array instances gives the same hash, and a null array hashes to 0.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((mDate == null) ? 0 : mDate.hashCode());
    result = prime * result + (int) (mGroupKey ^ (mGroupKey >>> 32));
    result = prime * result + Arrays.hashCode(mPools);
    result = prime * result + (int) (mSemaphoreKey ^ (mSemaphoreKey >>> 32));
    result = prime * result + Arrays.hashCode(mSessions);
    result = prime * result + mVersion;
    return result;
  }

  /**
   * The getClass check means a subclass instance never equals a plain instance. Arrays.equals
   * treats two null arrays as equal but a null array and an empty array as unequal.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final NativePoolStatistics other = (NativePoolStatistics) obj;
    if (mDate == null) {
      if (other.mDate != null) {
        return false;
      }
    } else if (!mDate.equals(other.mDate)) {
      return false;
    }
    if (mGroupKey != other.mGroupKey) {
      return false;
    }
    if (!Arrays.equals(mPools, other.mPools)) {
      return false;
    }
    if (mSemaphoreKey != other.mSemaphoreKey) {
      return false;
    }
    if (!Arrays.equals(mSessions, other.mSessions)) {
      return false;
    }
    if (mVersion != other.mVersion) {
      return false;
    }
    return true;
  }

  /**
   * A serialization failure is not thrown. It is folded into the returned text together with
   * Object's identity string, so logging this object cannot raise an exception.
   */
  @Override
  public String toString()
  {
    try {
      return new String(JSON_PROC.serialize(this), "UTF-8");
    } catch (final Exception e) {
      return "Unable to serialize [" + super.toString() + "], error: " + e;
    }
  }

  /**
   * Requires mSessions and each of its elements to be non-null. The pools array is passed on as
   * the same instance, while each session is converted into a new SessionSummary in the same
   * order.
   */
  PoolSummary asSummary()
  {
    final SessionSummary[] sessions = new SessionSummary[mSessions.length];
    for (int i = 0; i < mSessions.length; i++) {
      sessions[i] = mSessions[i].asSummary();
    }
    return new PoolSummary(mSemaphoreKey, mDate, mGroupKey, mVersion,
                           mPools, sessions);
  }

  /**
   * Holds one pool's sizes and counters. Neither constructor sets mBufferUtilization; it stays 0
   * until setBufferUtilization, the only public setter here, is called.
   */
  public static class Pool
  {
    private String mName;
    private long mBufferSize;
    private int mCapacity;
    private int mInUse;
    private long mExhaustedSince;
    private long mExhaustedTimeAggregation;
    private long mNbAsenotready;
    private long mNbAsenotreadyWithThreshold;
    private long mNbAllocations;
    private long mBufferUtilization;

    Pool()
    {
    }

    /**
     * Leaves mExhaustedSince, mExhaustedTimeAggregation, mNbAsenotready and
     * mNbAsenotreadyWithThreshold at 0.
     */
    Pool(final String pName,
         final long pBufferSize,
         final int pCapacity,
         final int pInUse,
         final long pNbAlloc)
    {
      mName = pName;
      mBufferSize = pBufferSize;
      mCapacity = pCapacity;
      mInUse = pInUse;
      mNbAllocations = pNbAlloc;
    }

    Pool(final String pName,
         final long pBufferSize,
         final int pCapacity,
         final int pInUse,
         final long pExhaustedSince,
         final long pExhaustedTimeAggregation,
         final long pNbAsenotready,
         final long pNbAsenotreadyWithThreshold,
         final long pNbAllocations)
    {
      mName = pName;
      mBufferSize = pBufferSize;
      mCapacity = pCapacity;
      mInUse = pInUse;
      mExhaustedSince = pExhaustedSince;
      mExhaustedTimeAggregation = pExhaustedTimeAggregation;
      mNbAsenotready = pNbAsenotready;
      mNbAsenotreadyWithThreshold = pNbAsenotreadyWithThreshold;
      mNbAllocations = pNbAllocations;
    }

    public String getName()
    {
      return mName;
    }

    public long getBufferSize()
    {
      return mBufferSize;
    }

    public int getCapacity()
    {
      return mCapacity;
    }

    public int getInUse()
    {
      return mInUse;
    }

    public long getExhaustedSince()
    {
      return mExhaustedSince;
    }

    public long getExhaustedTimeAggregation()
    {
      return mExhaustedTimeAggregation;
    }

    public long getNbAsenotready()
    {
      return mNbAsenotready;
    }

    public long getNbAsenotreadyWithThreshold()
    {
      return mNbAsenotreadyWithThreshold;
    }

    public long getNbAllocations()
    {
      return mNbAllocations;
    }

    public long getBufferUtilization()
    {
      return mBufferUtilization;
    }

    void setName(final String pName)
    {
      mName = pName;
    }

    void setBufferSize(final long pBufferSize)
    {
      mBufferSize = pBufferSize;
    }

    void setCapacity(final int pCapacity)
    {
      mCapacity = pCapacity;
    }

    void setInUse(final int pInUse)
    {
      mInUse = pInUse;
    }

    void setExhaustedSince(final long pExhaustedSince)
    {
      mExhaustedSince = pExhaustedSince;
    }

    void setExhaustedTimeAggregation(final long pExhaustedTimeAggregation)
    {
      mExhaustedTimeAggregation = pExhaustedTimeAggregation;
    }

    void setNbAsenotready(final long pNbAsenotready)
    {
      mNbAsenotready = pNbAsenotready;
    }

    void setNbAsenotreadyWithThreshold(final long pNbAsenotreadyWithThreshold)
    {
      mNbAsenotreadyWithThreshold = pNbAsenotreadyWithThreshold;
    }

    void setNbAllocations(final long pNbAllocations)
    {
      mNbAllocations = pNbAllocations;
    }

    public void setBufferUtilization(final long pBufferUtilization)
    {
      mBufferUtilization = pBufferUtilization;
    }

    /**
     * Includes mBufferUtilization. Because it is publicly settable, changing it on a Pool already
     * stored in a hash-based collection changes the pool's hash.
     */
    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result + (int) (mBufferSize ^ (mBufferSize >>> 32));
      result = prime * result + (int) (mBufferUtilization ^ (mBufferUtilization >>> 32));
      result = prime * result + mCapacity;
      result = prime * result + (int) (mExhaustedSince ^ (mExhaustedSince >>> 32));
      result = prime * result + (int) (mExhaustedTimeAggregation ^ (mExhaustedTimeAggregation >>> 32));
      result = prime * result + mInUse;
      result = prime * result + ((mName == null) ? 0 : mName.hashCode());
      result = prime * result + (int) (mNbAllocations ^ (mNbAllocations >>> 32));
      result = prime * result + (int) (mNbAsenotready ^ (mNbAsenotready >>> 32));
      result = prime * result + (int) (mNbAsenotreadyWithThreshold ^ (mNbAsenotreadyWithThreshold >>> 32));
      return result;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      final Pool other = (Pool) obj;
      if (mBufferSize != other.mBufferSize) {
        return false;
      }
      if (mBufferUtilization != other.mBufferUtilization) {
        return false;
      }
      if (mCapacity != other.mCapacity) {
        return false;
      }
      if (mExhaustedSince != other.mExhaustedSince) {
        return false;
      }
      if (mExhaustedTimeAggregation != other.mExhaustedTimeAggregation) {
        return false;
      }
      if (mInUse != other.mInUse) {
        return false;
      }
      if (mName == null) {
        if (other.mName != null) {
          return false;
        }
      } else if (!mName.equals(other.mName)) {
        return false;
      }
      if (mNbAllocations != other.mNbAllocations) {
        return false;
      }
      if (mNbAsenotready != other.mNbAsenotready) {
        return false;
      }
      if (mNbAsenotreadyWithThreshold != other.mNbAsenotreadyWithThreshold) {
        return false;
      }
      return true;
    }
  }

  /**
   * Records one session's attach time and the buffers it owns, grouped by pool.
   */
  public static class Session
  {
    private String mSession;
    private Date mAttachedAt;
    private long mAttachedSince;
    private OwnedBuffer[] mOwnedBuffers;

    Session()
    {
    }

    Session(final String pSession,
            final Date pAttachedAt,
            final long pAttachedSince,
            final OwnedBuffer[] pOwnedBuffers)
    {
      mSession = pSession;
      mAttachedAt = pAttachedAt;
      mAttachedSince = pAttachedSince;
      mOwnedBuffers = pOwnedBuffers;
    }

    public String getSession()
    {
      return mSession;
    }

    public Date getAttachedAt()
    {
      return mAttachedAt;
    }

    public long getAttachedSince()
    {
      return mAttachedSince;
    }

    public OwnedBuffer[] getOwnedBuffers()
    {
      return mOwnedBuffers;
    }

    void setSession(final String pSession)
    {
      mSession = pSession;
    }

    void setAttachedAt(final Date pAttachedAt)
    {
      mAttachedAt = pAttachedAt;
    }

    void setAttachedSince(final long pAttachedSince)
    {
      mAttachedSince = pAttachedSince;
    }

    void setOwnedBuffers(final OwnedBuffer[] pOwnedBuffers)
    {
      mOwnedBuffers = pOwnedBuffers;
    }

    /**
     * Combines the same four fields that equals compares, hashing the owned-buffer array by
     * content.
     */
    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((mAttachedAt == null) ? 0 : mAttachedAt.hashCode());
      result = prime * result + (int) (mAttachedSince ^ (mAttachedSince >>> 32));
      result = prime * result + Arrays.hashCode(mOwnedBuffers);
      result = prime * result + ((mSession == null) ? 0 : mSession.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      final Session other = (Session) obj;
      if (mAttachedAt == null) {
        if (other.mAttachedAt != null) {
          return false;
        }
      } else if (!mAttachedAt.equals(other.mAttachedAt)) {
        return false;
      }
      if (mAttachedSince != other.mAttachedSince) {
        return false;
      }
      if (!Arrays.equals(mOwnedBuffers, other.mOwnedBuffers)) {
        return false;
      }
      if (mSession == null) {
        if (other.mSession != null) {
          return false;
        }
      } else if (!mSession.equals(other.mSession)) {
        return false;
      }
      return true;
    }

    /**
     * Builds a snapshot from the current field values; later changes to this Session are not
     * reflected in the summary's copied scalar fields.
     */
    SessionSummary asSummary()
    {
      return new SessionSummary(this);
    }
  }

  /**
   * Properties whose serialized names match these entries are written first, in this order; any
   * other properties follow them.
   */
  @JsonPropertyOrder({"semaphore_key", "date", "group_key", "version", "pools", "sessions"})
  public static class PoolSummary // Immutable!
  {
    private final long mSemaphoreKey;
    private final Date mDate;
    private final long mGroupKey;
    private final int mVersion;
    private final Pool[] mPools;
    private final SessionSummary[] mSessionsSummary;

    // The fields are final, but the arrays are kept by reference. When built by asSummary, the
    // pools array is the same instance the statistics object holds, so edits through either are
    // seen by both.
    PoolSummary(final long pSemaphoreKey,
                final Date pDate,
                final long pGroupKey,
                final int pVersion,
                final Pool[] pPools,
                final SessionSummary[] pSessions)
    {
      mSemaphoreKey = pSemaphoreKey;
      mDate = pDate;
      mGroupKey = pGroupKey;
      mVersion = pVersion;
      mPools = pPools;
      mSessionsSummary = pSessions;
    }

    public long getSemaphoreKey()
    {
      return mSemaphoreKey;
    }

    public Date getDate()
    {
      return mDate;
    }

    public long getGroupKey()
    {
      return mGroupKey;
    }

    public int getVersion()
    {
      return mVersion;
    }

    public Pool[] getPools()
    {
      return mPools;
    }

    public SessionSummary[] getSessionsSummary()
    {
      return mSessionsSummary;
    }

    // Uses the same shared processor and the same no-throw fallback as the outer toString, so the
    // summary output is also indented with textual dates.
    @Override
    public String toString()
    {
      try {
        return new String(JSON_PROC.serialize(this), "UTF-8");
      } catch (final Exception e) {
        return "Unable to serialize [" + super.toString() + "], error: " + e;
      }
    }
  }

  /**
   * Keeps a session's identity and attach times but replaces the owned buffers with one
   * descriptive string per pool.
   */
  public static class SessionSummary // Immutable!
  {
    private final String mSession;
    private final Date mAttachedAt;
    private final long mAttachedSince;
    private final String[] mBuffersSummary;

    /**
     * Reads Session's private fields directly, which the shared outer class allows. The Date
     * reference is copied as is, not cloned.
     */
    SessionSummary(final Session pSession)
    {
      mSession = pSession.mSession;
      mAttachedAt = pSession.mAttachedAt;
      mAttachedSince = pSession.mAttachedSince;
      mBuffersSummary = createSummary(pSession.mOwnedBuffers);
    }

    /**
     * A null array gives an empty result, not null, and each OwnedBuffer yields exactly one
     * string. Every OwnedBuffer must hold a non-null, non-empty buffer array, because oldest is
     * read without a null check.
     */
    private String[] createSummary(final OwnedBuffer[] pOwnedBuffers)
    {
      if (pOwnedBuffers == null) {
        return new String[0];
      }
      final String[] result = new String[pOwnedBuffers.length];
      for (int i = 0; i < pOwnedBuffers.length; i++) {
        final StringBuilder sb = new StringBuilder();
        final OwnedBuffer buf = pOwnedBuffers[i];
        // A null pool name is written as the text "null" by string concatenation.
        sb.append("pool [" + buf.mPool + "], ")
          .append("buffer-count [" + buf.mBuffers.length + "], ");
        // The larger the taken-since value, the longer the buffer has been held.
        Buffer oldest = null;
        // The loop keeps the buffer with the largest taken-since as oldest and the smallest as
        // newest. Both comparisons are strict, so on ties the earliest element in the array is
        // kept.
        Buffer newest = null;
        for (int j = 0; j < buf.mBuffers.length; j++) {
          final Buffer b = buf.mBuffers[j];
          if ((oldest == null) || (b.mTakenSince > oldest.mTakenSince)) {
            oldest = b;
          }
          if ((newest == null) || (b.mTakenSince < newest.mTakenSince)) {
            newest = b;
          }
        }
        // Identity comparison: with one buffer, or with all taken-since values equal, both
        // variables point at the first element, and only the oldest part is printed.
        if (oldest == newest) {
          newest = null;
        }
        // Example with pool p and buffers (index 3, taken 50), (index 7, taken 10), (index 5,
        // taken 30): oldest is index 3 and newest is index 7, giving "pool [p], buffer-count [3],
        // buffers: [oldest id [3], taken-since [50], newest id [7], taken-since [10]]".
        sb.append("buffers: [oldest id [" + oldest.mIndex + "], taken-since [" + oldest.mTakenSince + "]");
        if (newest != null) {
          sb.append(", newest id [" + newest.mIndex + "], taken-since [" + newest.mTakenSince + "]");
        }
        sb.append("]");
        result[i] = sb.toString();
      }
      return result;
    }

    public String getSession()
    {
      return mSession;
    }

    public Date getAttachedAt()
    {
      return mAttachedAt;
    }

    public long getAttachedSince()
    {
      return mAttachedSince;
    }

    public String[] getBuffersSummary()
    {
      return mBuffersSummary;
    }
  }

  /**
   * Groups the buffers held from one named pool; SessionSummary reads both fields directly when
   * building its text.
   */
  public static class OwnedBuffer
  {
    private String mPool;
    private Buffer[] mBuffers;

    OwnedBuffer()
    {
    }

    OwnedBuffer(final String pPool,
                final Buffer[] pBuffers)
    {
      mPool = pPool;
      mBuffers = pBuffers;
    }

    public String getPool()
    {
      return mPool;
    }

    public Buffer[] getBuffers()
    {
      return mBuffers;
    }

    void setPool(final String pPool)
    {
      mPool = pPool;
    }

    void setBuffers(final Buffer[] pBuffers)
    {
      mBuffers = pBuffers;
    }

    /**
     * The buffer array is hashed by content, matching the Arrays.equals check in equals.
     */
    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result + Arrays.hashCode(mBuffers);
      result = prime * result + ((mPool == null) ? 0 : mPool.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      final OwnedBuffer other = (OwnedBuffer) obj;
      if (!Arrays.equals(mBuffers, other.mBuffers)) {
        return false;
      }
      if (mPool == null) {
        if (other.mPool != null) {
          return false;
        }
      } else if (!mPool.equals(other.mPool)) {
        return false;
      }
      return true;
    }
  }

  /**
   * Describes one buffer by its index and by paired allocated and taken values. SessionSummary
   * ranks buffers by mTakenSince alone.
   */
  public static class Buffer
  {
    private int mIndex;
    private Date mAllocatedAt;
    private long mAllocatedSince;
    private Date mTakenAt;
    private long mTakenSince;

    Buffer()
    {
    }

    Buffer(final int pIndex,
           final Date pAllocatedAt,
           final long pAllocatedSince,
           final Date pTakenAt,
           final long pTakenSince)
    {
      mIndex = pIndex;
      mAllocatedAt = pAllocatedAt;
      mAllocatedSince = pAllocatedSince;
      mTakenAt = pTakenAt;
      mTakenSince = pTakenSince;
    }

    public int getIndex()
    {
      return mIndex;
    }

    public Date getAllocatedAt()
    {
      return mAllocatedAt;
    }

    public long getAllocatedSince()
    {
      return mAllocatedSince;
    }

    public Date getTakenAt()
    {
      return mTakenAt;
    }

    public long getTakenSince()
    {
      return mTakenSince;
    }

    void setIndex(final int pIndex)
    {
      mIndex = pIndex;
    }

    void setAllocatedAt(final Date pAllocatedAt)
    {
      mAllocatedAt = pAllocatedAt;
    }

    void setAllocatedSince(final long pAllocatedSince)
    {
      mAllocatedSince = pAllocatedSince;
    }

    void setTakenAt(final Date pTakenAt)
    {
      mTakenAt = pTakenAt;
    }

    void setTakenSince(final long pTakenSince)
    {
      mTakenSince = pTakenSince;
    }

    /**
     * Covers all five fields. The Date fields hash to 0 when null, which keeps the result
     * consistent with equals, where two nulls compare equal.
     */
    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((mAllocatedAt == null) ? 0 : mAllocatedAt.hashCode());
      result = prime * result + (int) (mAllocatedSince ^ (mAllocatedSince >>> 32));
      result = prime * result + mIndex;
      result = prime * result + ((mTakenAt == null) ? 0 : mTakenAt.hashCode());
      result = prime * result + (int) (mTakenSince ^ (mTakenSince >>> 32));
      return result;
    }

    /**
     * Two null dates count as equal, while a null and a non-null date never do; the long and int
     * fields are compared by value.
     */
    @Override
    public boolean equals(Object obj)
    {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      final Buffer other = (Buffer) obj;
      if (mAllocatedAt == null) {
        if (other.mAllocatedAt != null) {
          return false;
        }
      } else if (!mAllocatedAt.equals(other.mAllocatedAt)) {
        return false;
      }
      if (mAllocatedSince != other.mAllocatedSince) {
        return false;
      }
      if (mIndex != other.mIndex) {
        return false;
      }
      if (mTakenAt == null) {
        if (other.mTakenAt != null) {
          return false;
        }
      } else if (!mTakenAt.equals(other.mTakenAt)) {
        return false;
      }
      if (mTakenSince != other.mTakenSince) {
        return false;
      }
      return true;
    }
  }
}
