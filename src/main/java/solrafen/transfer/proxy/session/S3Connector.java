/*
 * Connects to an S3-compatible endpoint through the AWS SDK and gives the transfer framework
 * access to its buckets and objects. The constructor only works out the endpoint URL, the region
 * and the HTTP settings. connect builds the AmazonS3 client, and every storage call reaches that
 * client through getClient, which throws an IOException once disconnect has cleared it. The inner
 * Objects class makes the actual calls (metadata, listings, put, ranged get, delete, copy), each
 * bracketed by HttpGlobalStatistics increment and decrement; the connector's own download and
 * getFileInfo delegate to it. Transfer streams pass through monitor so their progress is watched,
 * and S3_SPEC and the retry handler tell the framework what part sizes it may use and which
 * failures to retry.
 */
package solrafen.transfer.proxy.session;

import solrafen.clouds.storage.AbstractConnector;
import solrafen.frameworks.acl.Acl;
import solrafen.frameworks.browse.BrowseSession;
import solrafen.frameworks.browse.clouds.Browsable;
import solrafen.frameworks.browse.clouds.S3BaseBrowseSession;
import solrafen.frameworks.httpclient.HttpClientConfig;
import solrafen.frameworks.httpclient.HttpGlobalStatistics;
import solrafen.frameworks.httpclient.entity.MimeTypes;
import solrafen.frameworks.io.FileInfo;
import solrafen.frameworks.io.progress.ISProgressWatcher;
import solrafen.frameworks.io.progress.ProgressMonitoredIS;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.JobRetryHandler;
import solrafen.frameworks.job.ThreadedJobExecutor;
import solrafen.frameworks.remote.StorageConfig;
import solrafen.frameworks.transfer.StorageSpec;
import solrafen.frameworks.transfer.TransferConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;

/**
 * Connector to an S3 endpoint, on the AWS SDK. The endpoint is the session URI's host and port,
 * spoken over the protocol and in the region of the session properties.
 */
public class S3Connector extends AbstractConnector<S3ObjectSummary, AmazonClientException>
{
  private static final Logger sLog = LoggerFactory.getLogger(S3Connector.class);

  /**
   * Keys read from the session properties by the constructor; when absent, the protocol defaults
   * to https and the region to us-east-1.
   */
  static final String PROTOCOL_PROP = "s3.protocol";
  static final String REGION_PROP   = "s3.region";

  /** S3's limits: 5 GiB a put or a part, 5 MiB a part but the last, 10000 parts, 5 TiB a file. */
  static final StorageSpec S3_SPEC = new StorageSpec()
  {
    // The long literal matters: 5L << 30 is 5 × 1,073,741,824 bytes, << 20 gives MiB and << 40
    // TiB, whereas an int 5 << 40 would shift by only 8 bits, since int shifts use the low five
    // bits of the count.
    public long getMaximumPutSize() { return 5L << 30; }
    public boolean hasMultipartSupport() { return true; }
    public boolean isDynamicPartAllowed() { return true; }
    public long getMinimumPartSize() { return 5L << 20; }
    public long getMaximumPartSize() { return 5L << 30; }
    public int getMaximumPartCount() { return 10000; }
    public long getMaximumFileSize() { return 5L << 40; }
  };

  private final String mEndpoint;
  private final String mRegion;
  private final String mAccessId;
  private final String mSecretKey;
  private final StorageConfig mConfig;
  private final Objects mObjects = new Objects();
  /**
   * Set by connect and cleared by disconnect; volatile so that getClient in any thread sees the
   * latest client or its absence.
   */
  private volatile AmazonS3 mClient;

  /**
   * Returns true while the execution count is at most retryMax. With a retryMax of 3, failures on
   * executions 1 to 3 are retried and the fourth failure is final.
   */
  private final JobRetryHandler mRetryHandler = new JobRetryHandler()
  {
    @Override
    public boolean retryRequest(Throwable pError, int pExecutionCount)
    {
      // Answers from the service are final; failures to reach it are tried again.
      return pExecutionCount <= mConfig.getHttpConfig().getRetryMax()
          && pError instanceof AmazonClientException && !(pError instanceof AmazonServiceException);
    }
  };

  /**
   * Opens no connection; connect must run before any storage call.
   */
  S3Connector(final URI pUri, final String pAccessId, final String pSecretKey,
      final TransferConfig pTransferConfig, final Properties pProperties)
  {
    // A null Properties is treated as empty, so every default applies.
    final Properties props = pProperties == null ? new Properties() : pProperties;
    // The endpoint is the protocol, then ://, then the URI's host, and :port only when the URI has
    // a port (getPort returns -1 otherwise). User info and path never become part of it.
    mEndpoint = props.getProperty(PROTOCOL_PROP, "https") + "://" + pUri.getHost()
        + (pUri.getPort() > 0 ? ":" + pUri.getPort() : "");
    mRegion = props.getProperty(REGION_PROP, "us-east-1");
    mAccessId = pAccessId;
    mSecretKey = pSecretKey;
    // Built from the same properties; connect and the retry handler both read their limits from
    // it.
    final HttpClientConfig http = new HttpClientConfig(props);
    mConfig = new StorageConfig()
    {
      public TransferConfig getTransferConfig() { return pTransferConfig; }
      public HttpClientConfig getHttpConfig() { return http; }
    };
  }

  /**
   * Builds a fresh client each time it is called, replacing any earlier one without shutting it
   * down.
   */
  @Override
  public void connect() throws Exception
  {
    final HttpClientConfig http = mConfig.getHttpConfig();
    // Timeouts and the SDK's own error retries come from the HTTP settings.
    final ClientConfiguration cc = new ClientConfiguration()
        .withConnectionTimeout(http.getConnectionTimeoutMs())
        .withSocketTimeout(http.getSocketTimeoutMs())
        .withMaxErrorRetry(http.getRetryMax());
    // Zero or a negative value leaves the SDK's default connection pool size in place.
    if (http.getMaxConnections() > 0)
      cc.setMaxConnections(http.getMaxConnections());
    // An empty user agent keeps the SDK's default; getUserAgent must not return null here.
    if (http.getUserAgent().length() > 0)
      cc.setUserAgentPrefix(http.getUserAgent());
    // Path-style access puts the bucket in the request path rather than in the host name, so only
    // the configured host has to resolve.
    mClient = AmazonS3ClientBuilder.standard()
        .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(mAccessId, mSecretKey)))
        .withEndpointConfiguration(new EndpointConfiguration(mEndpoint, mRegion))
        .withPathStyleAccessEnabled(true)
        .withClientConfiguration(cc)
        .build();
    // The client is set before the base class connect runs, so isConnected already reports true
    // during it.
    super.connect();
    if (sLog.isDebugEnabled()) sLog.debug("Connected to [" + mEndpoint + "] as [" + mAccessId + "]");
  }

  @Override
  public boolean disconnect()
  {
    // Reads and clears the field before shutting down, so later getClient calls fail with an
    // IOException instead of using a closed client; a second disconnect skips the shutdown.
    final AmazonS3 client = mClient;
    mClient = null;
    if (client != null) client.shutdown();
    return super.disconnect();
  }

  @Override
  public boolean isConnected()
  {
    return mClient != null;
  }

  AmazonS3 getClient() throws IOException
  {
    // A single read of the volatile field, so the null check and the returned value refer to the
    // same client.
    final AmazonS3 client = mClient;
    if (client == null) throw new IOException("Not connected to [" + mEndpoint + "]");
    return client;
  }

  Objects getObjects()
  {
    return mObjects;
  }

  @Override
  public JobRetryHandler getJobRetryHandler()
  {
    return mRetryHandler;
  }

  /**
   * Reads pLength bytes from pStart, or to the end without a length, into pHandler, and closes it.
   * @return the object read, null when it has no bytes there
   */
  @Override
  public S3ObjectSummary download(URI pRemoteObjectPath, Long pStart, Long pLength, OutputStream pHandler)
      throws IOException, AmazonClientException
  {
    // Both a bucket and a non-empty key are required.
    final Browsable.BucketAndKey bn = Browsable.Helper.getBucketAndKey(pRemoteObjectPath, false, false);
    return mObjects.download(bn.getBucket(), bn.getKey(), pStart, pLength, pHandler);
  }

  @Override
  public StorageConfig getServiceConfig()
  {
    return mConfig;
  }

  @Override
  public StorageSpec getStorageSpec()
  {
    return S3_SPEC;
  }

  @Override
  public BrowseSession createBrowseSession()
  {
    return new S3BrowseSession(this);
  }

  @Override
  protected JobExecutor createBrowseExecutor()
  {
    return new ThreadedJobExecutor(-1, "s3-browse", 8);
  }

  /** @return the file or folder at the URI, null when there is none */
  @Override
  public FileInfo getFileInfo(URI pUri) throws Exception
  {
    // An empty key is allowed here, so a URI naming only a bucket resolves to that bucket as a
    // directory.
    final Browsable.BucketAndKey bn = Browsable.Helper.getBucketAndKey(pUri, false, true);
    // A key with no trailing slash is first tried as an object. If there is none, it may still be
    // a folder: key "a/b" with an object "a/b/c" is reported as a directory.
    if (bn.getKey().length() > 0 && !bn.getKey().endsWith("/"))
    {
      final S3ObjectSummary o = mObjects.getObjectProperties(bn.getBucket(), bn.getKey());
      if (o != null)
        return FileInfo.Default.asFile(S3BaseBrowseSession.DEFAULT_FILE_PERMS, o.getLastModified().getTime(), o.getSize());
    }
    // Folders have no object of their own, so they report size 0.
    return mObjects.directoryExists(bn.getBucket(), bn.getKey())
        ? FileInfo.Default.asDirectory(S3BaseBrowseSession.DEFAULT_DIRECTORY_PERMS, 0) : null;
  }

  @Override
  public Capabilities getCapabilities()
  {
    return new Capabilities()
    {
      public boolean hasMultipartUploadSupport() { return true; }
    };
  }

  @Override
  public boolean supportMetadata()
  {
    return true;
  }

  @Override
  public String toString()
  {
    return "S3Connector [" + mEndpoint + "], id [" + mAccessId + "], connected [" + isConnected() + "]";
  }

  /** Wraps a transfer stream in a progress watcher, monitored for slowness. */
  InputStream monitor(final InputStream pStream, final long pLength, final String pName)
  {
    // The watcher is given the expected length and the name to report.
    final ProgressMonitoredIS result = new ProgressMonitoredIS(pStream, new ISProgressWatcher(pLength, pName));
    prepareStreamMonitoring(result, pLength);
    // starts the watch, telling the monitoring listeners
    result.resetProgressMonitor();
    return result;
  }

  /** @return object metadata holding the given values as user metadata */
  static ObjectMetadata userMetadata(Map<String, Object> pValues)
  {
    // A null map gives empty metadata, and entries with null values are dropped. Every other value
    // is stored as its String.valueOf text, so an Integer 42 becomes "42".
    final ObjectMetadata result = new ObjectMetadata();
    if (pValues != null) {
      for (Map.Entry<String, Object> e : pValues.entrySet()) {
        if (e.getValue() != null) result.addUserMetadata(e.getKey(), String.valueOf(e.getValue()));
      }
    }
    return result;
  }

  static S3ObjectSummary newSummary(String pBucket, String pKey, long pSize, Date pLastModified, String pETag)
  {
    final S3ObjectSummary result = new S3ObjectSummary();
    result.setBucketName(pBucket);
    result.setKey(pKey);
    result.setSize(pSize);
    // A missing date becomes the epoch, so callers such as getFileInfo can call getTime without a
    // null check.
    result.setLastModified(pLastModified == null ? new Date(0) : pLastModified);
    result.setETag(pETag);
    return result;
  }

  /**
   * The buckets and objects of the endpoint. Not Connectable: the browse session's executing
   * session leaves the connection to the connector.
   */
  class Objects implements Browsable<Bucket, S3ObjectSummary, AmazonClientException>
  {
    @Override
    public BucketAndKey getBucketAndKey(URI pSourceUri, boolean pAllowNoBucket, boolean pAllowEmptyKey)
    {
      return Browsable.Helper.getBucketAndKey(pSourceUri, pAllowNoBucket, pAllowEmptyKey);
    }

    @Override
    public Bucket createBucket(String pBucket, String pLocation, Map<String, Object> pOptions, Acl pAcl)
        throws IOException
    {
      HttpGlobalStatistics.increment();
      try {
        // Only the bucket name reaches the SDK; the location, options and ACL are not passed.
        return getClient().createBucket(pBucket);
      } finally {
        HttpGlobalStatistics.decrement();
      }
    }

    /** @return the object, null when there is none */
    @Override
    public S3ObjectSummary getObjectProperties(String pBucket, String pKey) throws IOException
    {
      // a bucket has no placeholder object
      if (pKey == null || pKey.isEmpty()) return null;
      HttpGlobalStatistics.increment();
      try {
        // A HEAD request. A 404 maps to null and every other service error is rethrown.
        final ObjectMetadata md = getClient().getObjectMetadata(pBucket, pKey);
        return newSummary(pBucket, pKey, md.getContentLength(), md.getLastModified(), md.getETag());
      } catch (AmazonServiceException e) {
        if (e.getStatusCode() == 404) return null;
        throw e;
      } finally {
        HttpGlobalStatistics.decrement();
      }
    }

    /** @return true for a bucket (no key) that exists, or when "key/" or any key under it exists */
    @Override
    public boolean directoryExists(String pBucket, String pKey) throws IOException
    {
      HttpGlobalStatistics.increment();
      try {
        // With no key, the question is whether the bucket itself exists.
        if (pKey == null || pKey.length() == 0) return getClient().doesBucketExistV2(pBucket);
        // "photos" becomes "photos/" so that "photos-old" does not count. One key is enough to
        // prove that the folder exists.
        final String prefix = pKey.endsWith("/") ? pKey : pKey + "/";
        return getClient().listObjectsV2(new ListObjectsV2Request().withBucketName(pBucket)
            .withPrefix(prefix).withMaxKeys(1)).getKeyCount() > 0;
      } finally {
        HttpGlobalStatistics.decrement();
      }
    }

    @Override
    public Bucket[] listBuckets() throws IOException
    {
      HttpGlobalStatistics.increment();
      try {
        final List<Bucket> buckets = getClient().listBuckets();
        return buckets.toArray(new Bucket[buckets.size()]);
      } finally {
        HttpGlobalStatistics.decrement();
      }
    }

    @Override
    @Deprecated
    public S3ObjectSummary[] listObjects(String pBucket, String pPrefix) throws IOException
    {
      // Every key under the prefix, with no delimiter, reading pages until the listing ends.
      return list(pBucket, pPrefix, null, null, 0, true).getObjects();
    }

    /** Lists one level under the prefix, sub-folders as common prefixes. */
    @Override
    public BrowseResult<S3ObjectSummary> listDirectory(String pBucket, String pPrefix, boolean pWantMeta,
        boolean pPartialAllowed, String pMarker, int pMax, boolean pCompleteListing) throws IOException
    {
      // The delimiter "/" groups deeper keys into common prefixes.
      return list(pBucket, pPrefix, "/", pMarker, pMax, pCompleteListing);
    }

    /** Lists every key under the prefix. */
    @Override
    public BrowseResult<S3ObjectSummary> listBucket(String pBucket, String pPrefix, boolean pWantMeta,
        boolean pPartialAllowed, String pMarker, int pMax, boolean pCompleteListing) throws IOException
    {
      return list(pBucket, pPrefix, null, pMarker, pMax, pCompleteListing);
    }

    /**
     * A complete listing reads every page; otherwise one page, whose prior last key is the last key
     * or prefix listed, or null at the end.
     */
    private BrowseResult<S3ObjectSummary> list(String pBucket, String pPrefix, String pDelimiter,
        String pMarker, int pMax, boolean pComplete) throws IOException
    {
      // An empty prefix is sent as no prefix. The marker becomes StartAfter, so listing resumes
      // after that key. The page size is pMax only when it is from 1 to 999; 0, negative values or
      // 2500 all give 1000.
      final ListObjectsV2Request request = new ListObjectsV2Request().withBucketName(pBucket)
          .withPrefix(pPrefix == null || pPrefix.length() == 0 ? null : pPrefix).withDelimiter(pDelimiter)
          .withStartAfter(pMarker).withMaxKeys(pMax > 0 && pMax < 1000 ? pMax : 1000);
      final List<S3ObjectSummary> objects = new ArrayList<S3ObjectSummary>();
      final List<String> prefixes = new ArrayList<String>();
      String last = null;
      ListObjectsV2Result page;
      HttpGlobalStatistics.increment();
      try {
        // Each pass moves to the next page through the continuation token; without pComplete the
        // loop runs once.
        do {
          page = getClient().listObjectsV2(request);
          objects.addAll(page.getObjectSummaries());
          for (String p : page.getCommonPrefixes()) {
            // A folder listed on the page before is listed again after a marker inside it.
            if (pMarker == null || p.compareTo(pMarker) > 0) prefixes.add(p);
          }
          request.setContinuationToken(page.getNextContinuationToken());
        } while (pComplete && page.isTruncated());
      } finally {
        HttpGlobalStatistics.decrement();
      }
      // A prior last key is set only when more remains, so a complete listing always ends with
      // null. It is the greater of the last object key and the last folder, since either may close
      // the page: a page ending with object "a/x" and folder "a/y/" yields "a/y/".
      if (page.isTruncated()) {
        last = objects.isEmpty() ? null : objects.get(objects.size() - 1).getKey();
        if (!prefixes.isEmpty() && (last == null || prefixes.get(prefixes.size() - 1).compareTo(last) > 0))
          last = prefixes.get(prefixes.size() - 1);
      }
      final S3ObjectSummary[] resultObjects = objects.toArray(new S3ObjectSummary[objects.size()]);
      final String[] resultPrefixes = prefixes.toArray(new String[prefixes.size()]);
      final String priorLastKey = last;
      // The returned result holds arrays copied from the lists and does not change afterwards.
      return new BrowseResult<S3ObjectSummary>()
      {
        public S3ObjectSummary[] getObjects() { return resultObjects; }
        public String[] getCommonPrefixes() { return resultPrefixes; }
        public String getPriorLastKey() { return priorLastKey; }
      };
    }

    @Override
    public S3ObjectSummary upload(String pBucket, String pKey, InputStream pInput, long pLength, Acl pAcl,
        Map<String, Object> pOptions) throws IOException
    {
      // Transfer options become user metadata. The declared length lets the SDK send the stream
      // without measuring it, and the content type is looked up from the key's name.
      final ObjectMetadata md = userMetadata(pOptions);
      md.setContentLength(pLength);
      md.setContentType(MimeTypes.getInstance().getMimetype(pKey));
      final InputStream is = monitor(pInput, pLength, pKey);
      HttpGlobalStatistics.increment();
      try {
        final PutObjectResult result = getClient().putObject(new PutObjectRequest(pBucket, pKey, is, md));
        // The summary reports the requested length and the local time, not values read back from
        // S3.
        return newSummary(pBucket, pKey, pLength, new Date(), result.getETag());
      } finally {
        HttpGlobalStatistics.decrement();
      }
    }

    /**
     * Reads pLength bytes from pPos, or to the end without a length, into pOutput, and closes it.
     * @return the object read, null when it has no bytes there
     */
    @Override
    public S3ObjectSummary download(String pBucket, String pKey, Long pPos, Long pLength, OutputStream pOutput)
        throws IOException
    {
      // A null position means the start of the object.
      final long start = pPos == null ? 0 : pPos.longValue();
      final GetObjectRequest request = new GetObjectRequest(pBucket, pKey);
      if (pLength != null) {
        // A length of zero or less reads nothing: the output is closed and null returned without
        // any request.
        if (pLength.longValue() <= 0) {
          pOutput.close();
          return null;
        }
        // Ranges are inclusive, so start 100 with length 50 requests bytes 100 to 149.
        request.setRange(start, start + pLength.longValue() - 1);
      } else if (start > 0) {
        request.setRange(start);
      }
      HttpGlobalStatistics.increment();
      // The output is closed on every exit, including the 416 return and any exception.
      try (OutputStream out = pOutput) {
        final S3Object object;
        try {
          object = getClient().getObject(request);
        } catch (AmazonServiceException e) {
          // A range past the end: no bytes there
          if (e.getStatusCode() == 416) return null;
          throw e;
        }
        // The response length counts only the bytes in the range, so a 50-byte ranged read reports
        // size 50 rather than the object's full size.
        final long length = object.getObjectMetadata().getContentLength();
        try (InputStream is = monitor(object.getObjectContent(), length, pKey)) {
          final byte[] buf = new byte[64 * 1024];
          // Copies in 64 KiB chunks until read returns -1.
          for (int n; (n = is.read(buf)) >= 0; ) {
            out.write(buf, 0, n);
          }
        }
        return newSummary(pBucket, pKey, length, object.getObjectMetadata().getLastModified(),
            object.getObjectMetadata().getETag());
      } finally {
        HttpGlobalStatistics.decrement();
      }
    }

    @Override
    public void deleteObject(String pBucket, String pKey) throws IOException
    {
      HttpGlobalStatistics.increment();
      try {
        getClient().deleteObject(pBucket, pKey);
      } finally {
        HttpGlobalStatistics.decrement();
      }
    }

    /** Deletes the bucket, first all its objects when forced. */
    @Override
    public void deleteBucket(String pBucket, boolean pForce) throws IOException
    {
      if (pForce) {
        // A forced delete lists every key, deletes them one at a time and then deletes the bucket;
        // without force, a non-empty bucket is left to the service's own refusal.
        for (S3ObjectSummary o : list(pBucket, null, null, null, 0, true).getObjects()) {
          deleteObject(pBucket, o.getKey());
        }
      }
      HttpGlobalStatistics.increment();
      try {
        getClient().deleteBucket(pBucket);
      } finally {
        HttpGlobalStatistics.decrement();
      }
    }

    void copyObject(String pSrcBucket, String pSrcKey, String pDstBucket, String pDstKey) throws IOException
    {
      HttpGlobalStatistics.increment();
      try {
        // The copy is done by the service, so no object data passes through this process.
        getClient().copyObject(pSrcBucket, pSrcKey, pDstBucket, pDstKey);
      } finally {
        HttpGlobalStatistics.decrement();
      }
    }
  }
}
