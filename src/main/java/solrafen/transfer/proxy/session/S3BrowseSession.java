/*
 * Adapts the generic S3 browse base to the AWS SDK model types. The base class does the browsing
 * and calls the hooks here to read keys, sizes and times and to make summaries that stand for
 * directories, whose keys end in "/". Copy, move, info, df and md5sum run directly through the
 * connector's object client. Copy and move jobs run on the connector's browse executor with its
 * retry handler.
 */
package solrafen.transfer.proxy.session;

import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.browse.RemoteDu;
import solrafen.frameworks.browse.clouds.Browsable;
import solrafen.frameworks.browse.clouds.S3BaseBrowseSession;
import solrafen.frameworks.browse.job.BrowseAction;
import solrafen.frameworks.browse.job.WithCallableAction;
import solrafen.frameworks.job.JobExecutor;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.concurrent.Callable;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.S3ObjectSummary;

/**
 * Browsing of an S3 endpoint through the connector's buckets and objects.
 */
public class S3BrowseSession extends S3BaseBrowseSession<Bucket, S3ObjectSummary, AmazonClientException>
{
  private final S3Connector mConnector;

  S3BrowseSession(final S3Connector pConnector)
  {
    super(pConnector.getObjects(), true);
    mConnector = pConnector;
  }

  @Override
  protected JobExecutor getBrowseExecutor()
  {
    return mConnector.getOrCreateBrowseExecutor();
  }

  /** Maps the service's answers: 403 is an authentication failure, 404 a missing path. */
  @Override
  protected BrowseException toBrowseException(String pMsg, Exception pE)
  {
    // The order matters: 403 is checked first, and the NoSuchBucket error code before the generic
    // 404, so a missing bucket gets the bucket code whatever its status.
    if (pE instanceof AmazonServiceException) {
      final AmazonServiceException e = (AmazonServiceException) pE;
      if (e.getStatusCode() == 403)
        return new BrowseException(BrowseErrCode.SESSION_AUTHENTICATION_FAILURE, pMsg + ": " + e.getErrorMessage(), e);
      if ("NoSuchBucket".equals(e.getErrorCode()))
        return new BrowseException(BrowseErrCode.INVALID_OR_INACCESSIBLE_BUCKET, pMsg + ": " + e.getErrorMessage(), e);
      if (e.getStatusCode() == 404)
        return new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, pMsg + ": " + e.getErrorMessage(), e);
    } else if (pE instanceof AmazonClientException && pE.getCause() instanceof IOException) {
      return new BrowseException(BrowseErrCode.IO_ERROR, "IO Error in " + pMsg + ": " + pE, pE);
    }
    return super.toBrowseException(pMsg, pE);
  }

  @Override
  protected BrowseAction<Void> createMoveAction(JobExecutor pExecutor,
      Browsable<Bucket, S3ObjectSummary, AmazonClientException> pSession, String pSrcBucket, String pSrcKey,
      String pDstBucket, String pDstKey)
  {
    // A move is a copy followed by a delete of the source, in one job.
    return createCopyAction(pExecutor, pSrcBucket, pSrcKey, pDstBucket, pDstKey, true);
  }

  @Override
  protected BrowseAction<Void> createCopyAction(JobExecutor pExecutor,
      Browsable<Bucket, S3ObjectSummary, AmazonClientException> pSession, String pSrcBucket, String pSrcKey,
      String pDstBucket, String pDstKey)
  {
    return createCopyAction(pExecutor, pSrcBucket, pSrcKey, pDstBucket, pDstKey, false);
  }

  private BrowseAction<Void> createCopyAction(JobExecutor pExecutor, final String pSrcBucket, final String pSrcKey,
      final String pDstBucket, final String pDstKey, final boolean pDeleteSource)
  {
    return new WithCallableAction<Void>(pExecutor, null, new Callable<Void>()
    {
      @Override
      public Void call() throws Exception
      {
        mConnector.getObjects().copyObject(pSrcBucket, pSrcKey, pDstBucket, pDstKey);
        // The delete runs only after the copy returned; if the delete throws, the copy stays at
        // the destination and the source remains.
        if (pDeleteSource) mConnector.getObjects().deleteObject(pSrcBucket, pSrcKey);
        return null;
      }
    }, mConnector.getJobRetryHandler());
  }

  @Override
  public String remoteInfo(URI pUri) throws BrowseException
  {
    // The part count and file size limits are read from S3_SPEC rather than asked of the service.
    return "S3 storage, " + mConnector + ", multipart upload [true], max part count ["
        + S3Connector.S3_SPEC.getMaximumPartCount() + "], max file size [" + S3Connector.S3_SPEC.getMaximumFileSize() + "]";
  }

  /** S3 sets no capacity: the bucket's use, and no limit. */
  @Override
  public String remoteDf(URI pUri) throws BrowseException
  {
    // The usage is a du over the whole bucket's base URI, whatever path pUri names inside it.
    final String bucket = getBucketAndKey(pUri, false, true).getBucket();
    final RemoteDu du = remoteDu(createBaseURI(pUri, bucket), null).getRemoteDu();
    return "bucket [" + bucket + "] used [" + du.getSize() + "] bytes in [" + du.getFileCount()
        + "] files, available [unlimited]";
  }

  /** @return the object's ETag where it is its MD5 (a single put), else the MD5 of its content */
  @Override
  public String remoteMd5sum(URI pUri) throws BrowseException
  {
    final Browsable.BucketAndKey bn = getBucketAndKey(pUri, false, false);
    S3ObjectSummary o = null;
    try {
      o = mConnector.getObjects().getObjectProperties(bn.getBucket(), bn.getKey());
    } catch (Exception e) {
      handleException("remoteMd5sum", e);
    }
    if (o == null)
      throw new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, "No such file: " + pUri.getPath());
    // The ETag is stripped of its quotes; a null ETag becomes an empty string and so goes to the
    // download path.
    final String etag = o.getETag() == null ? "" : o.getETag().replace("\"", "");
    // A 32-character ETag without '-' is taken as the MD5; a multipart ETag such as one ending in
    // "-3" holds a '-' and is not.
    if (etag.length() == 32 && etag.indexOf('-') < 0)
      return etag;
    final MessageDigest md5 = DigestUtils.getMd5Digest();
    try {
      // The object is streamed through a DigestOutputStream into a null stream, so its MD5 is
      // computed without keeping its content.
      mConnector.getObjects().download(bn.getBucket(), bn.getKey(), null, null,
          new DigestOutputStream(OutputStream.nullOutputStream(), md5));
    } catch (Exception e) {
      handleException("remoteMd5sum", e);
    }
    return Hex.encodeHexString(md5.digest());
  }

  @Override
  protected S3ObjectSummary newDirectory(String pBucket, String pPath)
  {
    // The key gets a trailing '/' when it has none, size 0 and no date, so "a/b" becomes "a/b/".
    return S3Connector.newSummary(pBucket, pPath.endsWith("/") ? pPath : pPath + "/", 0, null, null);
  }

  @Override
  protected S3ObjectSummary[] newObjectArray(S3ObjectSummary pObject)
  {
    return new S3ObjectSummary[] { pObject };
  }

  @Override
  protected S3ObjectSummary[] newObjectArray(S3ObjectSummary pObject, S3ObjectSummary[] pObjects)
  {
    // pObject goes first, followed by all of pObjects in order.
    final S3ObjectSummary[] result = new S3ObjectSummary[pObjects.length + 1];
    result[0] = pObject;
    System.arraycopy(pObjects, 0, result, 1, pObjects.length);
    return result;
  }

  @Override
  protected S3ObjectSummary newObject(String pKey)
  {
    // The summary has no bucket, only the key.
    return S3Connector.newSummary(null, pKey, 0, null, null);
  }

  @Override
  protected String getKey(S3ObjectSummary pObject)
  {
    return pObject.getKey();
  }

  @Override
  protected int getPermissions(S3ObjectSummary pObject)
  {
    // Permissions follow only from whether the object is a directory.
    return isDirectory(pObject) ? DEFAULT_DIRECTORY_PERMS : DEFAULT_FILE_PERMS;
  }

  @Override
  protected void ensureDirectory(S3ObjectSummary pObject)
  {
    // Adds the trailing '/' at most once, so calling it again changes nothing.
    if (!pObject.getKey().endsWith("/")) pObject.setKey(pObject.getKey() + "/");
  }

  @Override
  protected long getLastModifiedTime(S3ObjectSummary pObject)
  {
    // A missing last-modified date reads as 0.
    return pObject.getLastModified() == null ? 0 : pObject.getLastModified().getTime();
  }

  @Override
  protected long getContentLength(S3ObjectSummary pObject)
  {
    return pObject.getSize();
  }

  @Override
  protected String getBucketName(Bucket pBucket)
  {
    return pBucket.getName();
  }

  @Override
  protected int getBucketPermissions(Bucket pBucket)
  {
    return DEFAULT_DIRECTORY_PERMS;
  }

  @Override
  protected long getCreationTime(Bucket pBucket)
  {
    // A missing creation date reads as 0.
    return pBucket.getCreationDate() == null ? 0 : pBucket.getCreationDate().getTime();
  }

  @Override
  protected Browsable<Bucket, S3ObjectSummary, AmazonClientException> createExecutingSession()
  {
    // The executing session is the connector's object client itself, the same one given to the
    // base class.
    return mConnector.getObjects();
  }
}
