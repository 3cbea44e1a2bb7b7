package solrafen.frameworks.browse.clouds;

import solrafen.frameworks.acl.Acl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Generic interface to a cloud driver.
 *
 * @param <BUCKET> an internal definition of bucket/container
 * @param <OBJECT> an internal definition of cloud object
 * @param <E> the Exception type that the cloud API may throw.
 */
public interface Browsable<BUCKET,OBJECT,E extends Exception> {

    /** The input URI could not be parsed into a bucket and a key.
     *
     */
    public static class MalformedInputUriException extends IllegalArgumentException {

        /**
         * These constructors are protected, so only subclasses or code in this package create this
         * exception. It is unchecked because it extends IllegalArgumentException.
         */
        protected MalformedInputUriException(String pMsg) {
            super(pMsg);
        }

        protected MalformedInputUriException(Throwable pTh) {
            super(pTh);
        }
    }

    /** The path has no bucket part.
     *
     */
    public static class NoBucketInPathException extends MalformedInputUriException {

        /**
         * @param pMsg the error message.
         */
        public NoBucketInPathException(String pMsg) {
            super(pMsg);
        }
    }

    /** The path has no key part, while one was required.
     *
     */
    public static class NoKeyInPathException extends MalformedInputUriException {

        /**
         * @param pMsg the error message.
         */
        public NoKeyInPathException(String pMsg) {
            super(pMsg);
        }
    }

    /** Struct-like pair of bucket and key used by this interface.
     *
     */
    public static class BucketAndKey {

        /**
         * This is an immutable pair. Values from the parser are never null but may be empty
         * strings.
         */
        private final String mBucket;
        private final String mKey;

        /**
         * @param pBucket the bucket.
         * @param pKey the key.
         */
        public BucketAndKey(String pBucket, String pKey) {
            mBucket = pBucket;
            mKey = pKey;
        }

        /** @return the <b>bucket</b> */
        public String getBucket() {
            return mBucket;
        }

        /** @return the <b>key</b> */
        public String getKey() {
            return mKey;
        }

        /**
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            // This text is what warnKeyLength logs.
            return "bucket [" + mBucket + "], key [" + mKey + "]";
        }
    }

    /** The path parsing helpers.
     *
     */
    public static class Helper {

        /**
         * The logger is named after Browsable rather than Helper.
         */
        private static final Logger sLog = LoggerFactory.getLogger(Browsable.class);

        /** Logs a warning when the UTF-8 encoded key is longer than the given number of bytes.
         *
         * @param pBn the bucket and key to check
         * @param pMaxBytes the maximum key length in bytes, no check if not positive
         * @return the input bucket and key
         */
        public static BucketAndKey warnKeyLength(BucketAndKey pBn, int pMaxBytes) {
            // A null pair, a null key or a non-positive limit skips the check entirely.
            if (pBn!=null && pBn.getKey()!=null && pMaxBytes>0) {
                byte[] bytes = null;
                try {
                    // The length is counted in UTF-8 bytes, not characters. For example, a
                    // 10-character key of two-byte characters is 20 bytes, which warns for a limit
                    // of 16.
                    bytes = pBn.getKey().getBytes("UTF-8");
                }
                catch (UnsupportedEncodingException e) {
                    // Every Java runtime must support UTF-8, so this branch is not expected to
                    // run.
                    throw new Error("UTF-8 is a required encoding");
                }
                if (bytes.length>pMaxBytes) {
                    // This only logs. The key is not shortened and nothing is thrown.
                    sLog.warn("File name too long for " + pBn);
                }
            }
            // The input is returned unchanged, so the call can wrap a parse result inline.
            return pBn;
        }

        /** @param pURI a cloud URI: [/bucketName/a-file-name]
         * @return the [bucketName,a-file-name] parsed from the input
         * @param pAllowNoBucket allows the path to not point to a bucket
         * @param pAllowEmptyKey allows the path to not point to a file
         * @throws MalformedInputUriException the input path was invalid.
         */
        public static BucketAndKey getBucketAndKey(URI pURI,
            boolean pAllowNoBucket, boolean pAllowEmptyKey) {
            String[] bn = getBucketAndKeyArr(pURI, pAllowNoBucket, pAllowEmptyKey);
            // The parser always returns exactly two non-null elements.
            return new BucketAndKey(bn[0],bn[1]);
        }

        /** @param pURI a cloud URI: [/bucketName/a-file-name]
         * @return the [bucketName,a-file-name] parsed from the input
         * @param pAllowNoBucket allows the path to not point to a bucket
         * @param pAllowEmptyKey allows the path to not point to a file
         * @throws MalformedInputUriException the input path was invalid.
         */
        static String[] getBucketAndKeyArr(URI pURI,
                        boolean pAllowNoBucket, boolean pAllowEmptyKey) {
            // A null URI gets a plain IllegalArgumentException, not a MalformedInputUriException,
            // so catching the subclasses alone does not cover it.
            if (pURI==null) { throw new IllegalArgumentException("Null URI not allowed."); }
            // URI.getPath() returns the decoded path, or null for an opaque URI. In that case the
            // null check of the String overload rejects it.
            return getBucketAndKeyArr(pURI.getPath(), pAllowNoBucket, pAllowEmptyKey);
        }

        /** @param pPath a cloud path: [/bucketName/a-file-name]
         * @return the [bucketName,a-file-name] parsed from the input
         * @param pAllowNoBucket allows the path to not point to a bucket
         * @param pAllowEmptyKey allows the path to not point to a file
         * @throws MalformedInputUriException the input path was invalid.
         */
        static String[] getBucketAndKeyArr(String pPath,
                        boolean pAllowNoBucket, boolean pAllowEmptyKey) {
            if (pPath==null) { throw new IllegalArgumentException("Null path not allowed."); }
            String[] result = null;
            // An empty path gives an empty bucket and an empty key. The two checks below then
            // decide whether that is allowed.
            if (pPath.length()==0) {
                result = new String[]{"",""};
            }
            else {
                // Only one leading slash is stripped. "//b/k" therefore yields an empty bucket,
                // which is rejected unless pAllowNoBucket is set.
                if (pPath.charAt(0)=='/') { pPath = pPath.substring(1); }
                // The split is on the first slash only, so the key keeps any further slashes. For
                // example, "/b1/dir/f.txt" gives ["b1", "dir/f.txt"], and "/b1/" gives ["b1", ""].
                int pos = pPath.indexOf('/');
                if (pos<0) {
                    // A path with no slash is a bucket alone, for example "b1" gives ["b1", ""].
                    result = new String[]{pPath,""};
                }
                else {
                    result = new String[]{pPath.substring(0, pos), pPath.substring(pos+1)};
                }
            }
            // The bucket is checked before the key, so a path missing both reports
            // NoBucketInPathException. The message shows the path after the leading slash was
            // removed.
            if (!pAllowNoBucket && result[0].length()==0) {
                throw new NoBucketInPathException("Malformed URI - no bucket found in path: " + pPath);
            }
            if (!pAllowEmptyKey && result[1].length()==0) {
                throw new NoKeyInPathException("Malformed URI - no key found in path: " + pPath);
            }
            return result;
        }

        /** @param pUri a {@link URI} to a bucket.
         * @return the <b>bucket</b> part found in the URI
         */
        public static String asBucket(URI pUri) {
            // A bucket is required here, but the key may be empty, so "/b1" and "/b1/x" both give
            // "b1".
            BucketAndKey bn = getBucketAndKey(pUri, false, true);
            return bn.getBucket();
        }

        /** @param pUri a {@link URI} to a bucket object.
         * @return the <b>key</b> part found in the URI
         */
        public static String asKey(URI pUri) {
            // Both parts are required, so "/b1" or "/b1/" throws NoKeyInPathException.
            BucketAndKey bn = getBucketAndKey(pUri, false, false);
            return bn.getKey();
        }
    }

    /** @param pSourceUri a cloud URI
     * @return the [bucket,a-file-name] parsed from the input
     * @param pAllowNoBucket allows the path to not point to a bucket
     * @param pAllowEmptyKey allows the path to not point to a file
     * @throws MalformedInputUriException the input path was invalid.
     */
    BucketAndKey getBucketAndKey(URI pSourceUri, boolean pAllowNoBucket, boolean pAllowEmptyKey)
        throws MalformedInputUriException;

    /** Bucket creation.
     *
     * @param pBucket bucket name
     * @param pLocation basic bucket location constraint, optional
     * @param pOptions any other options, optional
     * @param pAcl optional acl of the bucket
     * @return the bucket
     * @throws IOException communication i/o error.
     * @throws E cloud problem
     */
    BUCKET createBucket(String pBucket, String pLocation, Map<String,Object> pOptions,
            Acl pAcl) throws IOException, E;

    /** Little metadata about a cloud file.
     *
     * @param pBucket bucket name
     * @param pKey object key
     * @return the object properties
     * @throws IOException communication i/o error.
     * @throws E cloud problem
     */
    OBJECT getObjectProperties(String pBucket, String pKey) throws IOException, E;

    /** Directory existence.
     *
     * @param pBucket the cloud container
     * @param pKey the path within the container
     * @return true if this directory exists
     * @throws IOException communication i/o error.
     * @throws E cloud problem
     */
    boolean directoryExists(String pBucket, String pKey) throws IOException, E;

    /**
     * This is one page of a listing. Pass getPriorLastKey() as the marker of the next call to
     * continue after this page.
     */
    interface BrowseResult<OBJECT> {

        /**
         * @return the objects found by the query.
         */
        OBJECT[] getObjects();

        /** @return the prefixes against which the list of returned objects have been collapsed, if any
         */
        String[] getCommonPrefixes();

        /** @return the last key returned, to send as marker to the next call to
         * {@link Browsable#listDirectory(String, String, boolean, boolean, String, int, boolean)}
         * for paging through the result
         */
        String getPriorLastKey();
    }

    /** Simple list of the buckets.
     *
     * @return the buckets
     * @throws IOException communication i/o error.
     * @throws E cloud problem
     */
    BUCKET[] listBuckets() throws IOException, E;

    /** Simple list of objects in a container and under a prefix.
     *
     * @param pBucket the container to list objects from.
     * @param pPrefix the prefix of the objects to list
     * @return the object list
     * @throws IOException communication i/o error.
     * @throws E cloud problem
     */
    @Deprecated
    OBJECT[] listObjects(String pBucket, String pPrefix) throws IOException, E;

    /** A much richer list call.
     *
     * @param pBucket the cloud container
     * @param pPrefix the prefix from which to start the listing
     * @param pRecursive true if the listing should recurse
     * @param pWithProperties true if the caller wants the properties of each object, beside the result object names
     * @param pMarker null to start from the first key, else the last seen key to page through results
     * @param pMax at most this number of keys to list
     * @param pIncludeDeleted include deleted versions if supported
     * @return the result has two parts: {@link BrowseResult#getObjects()} and the {@link BrowseResult#getCommonPrefixes()}
     * @throws IOException communication i/o error.
     * @throws E cloud problem
     */
    BrowseResult<OBJECT> listDirectory(String pBucket, String pPrefix,
        boolean pRecursive, boolean pWithProperties, String pMarker, int pMax,
        boolean pIncludeDeleted) throws IOException, E;

    /** This flavor lists by prefix within a bucket.
     *
     * @param pBucket the cloud container
     * @param pPrefix the prefix from which to start the listing
     * @param pRecursive true if the listing should recurse
     * @param pWithProperties true if the caller wants the properties of each object, beside the result object names
     * @param pMarker null to start from the first key, else the last seen key to page through results
     * @param pMax at most this number of keys to list
     * @param pIncludeDeleted include deleted versions if supported
     * @return the result has two parts: {@link BrowseResult#getObjects()} and the {@link BrowseResult#getCommonPrefixes()}
     * @throws IOException communication i/o error.
     * @throws E cloud problem
     */
    BrowseResult<OBJECT> listBucket(String pBucket, String pPrefix,
        boolean pRecursive, boolean pWithProperties, String pMarker, int pMax,
        boolean pIncludeDeleted) throws IOException, E;

    /** Uploads the input stream as a whole cloud object.
     *
     * @param pBucket the cloud container
     * @param pKey the cloud object
     * @param pInput the input stream to read from
     * @param pLength total length included in pInput stream
     * @param pAcl optional acl
     * @param pOptions solution-specific options
     * @return an OBJECT describing the new object that has been created
     * @throws IOException communication i/o error.
     * @throws E cloud problem
     */
    OBJECT upload(String pBucket, String pKey, InputStream pInput, long pLength,
        Acl pAcl, Map<String,Object> pOptions) throws IOException, E;

    /** Download an object to a given output stream.
     *
     * @param pBucket the cloud container
     * @param pKey the cloud object
     * @param pPos position of the first cloud byte to read
     * @param pEnd offset to the last cloud byte to read
     * @param pOutput the output stream to write to
     * @return an OBJECT describing the downloaded object
     * @throws IOException communication i/o error.
     * @throws E cloud problem
     */
    OBJECT download(String pBucket, String pKey, Long pPos, Long pEnd,
        OutputStream pOutput) throws IOException, E;

    /** Object deletion.
     *
     * @param pBucket the cloud container
     * @param pKey the cloud object
     * @throws IOException communication i/o error.
     * @throws E cloud problem
     */
    void deleteObject(String pBucket, String pKey) throws IOException, E;

    /** A bucket deletion.
     *
     * @param pBucket the bucket to delete
     * @param pForce true to force the deletion
     * @throws IOException communication i/o error.
     * @throws E cloud problem
     */
    void deleteBucket(String pBucket, boolean pForce) throws IOException, E;
}
