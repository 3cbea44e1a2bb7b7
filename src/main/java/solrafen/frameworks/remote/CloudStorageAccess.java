package solrafen.frameworks.remote;

import solrafen.frameworks.browse.clouds.Browsable;

import java.net.URI;
import java.util.HashMap;

/**
 * Abstract class to be extended for the distinct or special kind of access to
 * Cloud Storages like e.g. S3 or Azure. Defines the configuration parameters
 * needed for the access.
 *
 */
public abstract class CloudStorageAccess implements Cloneable
{

    /**
     * Password replacement representation inside log messages.
     */
    public static final String PASSWORD_REPLACEMENT = "xxxxx";

    /**
     * Key for credentials. Path to a file in which the credentials are stored.
     */
    public static final String CREDENTIALS_KEY = "credentials";

    /**
     * Instances are created only through subclasses. The parser builds them by JSON
     * deserialization and then calls takeValuesFrom and validate.
     */
    protected CloudStorageAccess()
    {
    }

    /**
     * Throws exceptions for validations of objects.
     * 
     * @param pMsg
     * 
     * @throws IllegalStateException
     */
    protected void illegal(String pMsg) throws

    IllegalStateException
    {
        throw new IllegalStateException(pMsg);
    }

    /**
     * Checks for null or empty string
     * 
     * @param pStr
     * @return true if null or empty
     */
    protected static boolean isEmpty(String pStr)
    {
        return (pStr == null) || pStr.isEmpty();
    }

    /**
     * type S3 or Azure or some other Cloud Storage technology
     */
    private String mType;
    /**
     * bucket (S3) container (Azure) or anything of that like
     */
    protected String mBucket;
    /**
     * Root prefix for the storage
     */
    private String mPath;

    /**
     * Takes values from a given URI for that fields not yet set.
     * 
     * @param pUri
     */
    protected void takeValuesFrom(URI pUri)
    {
        // A bucket already set from the JSON or query wins. The URI fills in bucket and path only
        // when none was given.
        if (isEmpty(mBucket)) {
            Browsable.BucketAndKey bk = Browsable.Helper.getBucketAndKey(pUri, true, true);

            if (!isEmpty(bk.getBucket())) {
                mBucket = bk.getBucket();
                // The path is set only together with a bucket and gets a leading slash: key
                // "dir/a" gives path "/dir/a".
                if (!isEmpty(bk.getKey())) {
                    setPath("/" + bk.getKey());
                }
            }
        }
    }

    /**
     * Validation of objects after they've been constructed by e.g.
     * Jackson-serializer.
     * 
     * @throws IllegalStateException
     *             if some property of the object configuration is not compliant
     *             to the its validation rules.
     */
    protected abstract void validate() throws

    IllegalStateException;

    /**
     * @return type
     */
    public String getType()
    {
        return mType;
    }

    /**
     * @return path
     */
    public String getPath()
    {
        return mPath;
    }

    /**
     * Sets the type.
     * 
     * @param pType
     *            the type to set
     */
    void setType(String pType)
    {
        // Underscores become dashes to match the scheme rewrite in UriUtil, so a type taken from
        // "my_store" equals "my-store". pType must not be null.
        this.mType = pType.replace('_', '-');
    }

    /**
     * Sets the path.
     * 
     * @param pPath
     *            the path to set
     */
    protected void setPath(String pPath)
    {
        this.mPath = pPath;
    }

    /**
     * Converts this stored Properties to a map from key to values where all
     * confidential entries are replaced by
     * <link>{@link #PASSWORD_REPLACEMENT}</link>.
     * 
     * @param pMap
     * 
     * @return map from key to values where all confidential entries are
     *         replaced.
     */
    protected abstract HashMap<String, Object> toSafeMap(HashMap<String, Object> pMap);

    /**
     * Hashes exactly the three fields that equals compares. Keep both in step when a field is
     * added here.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;

        result = prime * result + ((mBucket == null) ? 0 : mBucket.hashCode());

        result = prime * result + ((mPath == null) ? 0 : mPath.hashCode());

        result = prime * result + ((mType == null) ? 0 : mType.hashCode());

        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)

            return false;
        // Exact class comparison means two different subclasses with the same bucket, path and
        // type are never equal.
        if (getClass() != obj.getClass())

            return false;

        CloudStorageAccess other = (CloudStorageAccess) obj;

        if (mBucket == null) {
            if (other.mBucket != null)

                return false;
        } else if (!mBucket.equals(other.mBucket))

            return false;

        if (mPath == null) {
            if (other.mPath != null)

                return false;
        } else if (!mPath.equals(other.mPath))

            return false;

        if (mType == null) {
            if (other.mType != null)

                return false;
        } else if (!mType.equals(other.mType))

            return false;

        return true;
    }

    @Override
    public String toString()
    {
        @SuppressWarnings("unchecked") // Result will be String=>Obj
        HashMap<String, Object> map = (HashMap<String, Object>) CloudStorageAccessParser.JSON
                .getMapper().convertValue(this, HashMap.class);

        // Masking must happen on the map before it is turned into text. Subclasses decide which
        // entries are confidential.
        map = toSafeMap(map);

        return getClass().getSimpleName() + "=" + map.toString();
    }
}
