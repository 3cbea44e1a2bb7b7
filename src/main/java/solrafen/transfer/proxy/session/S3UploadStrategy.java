/*
 * Runs S3 uploads for one proxy transfer by plugging S3 calls into the framework's UploadStrategy.
 * A starter job checks the target and, for multipart, resumes or initiates an upload. PutCall or
 * PartCall jobs send the data, and a finisher completes the upload from the collected part ETags.
 * The bucket and key are derived once from the transfer URI and used by every call. The jobs share
 * the resume info (an UploadTransfer), whose part list grows as part jobs finish; abort and cancel
 * end the S3 upload and delete its section file.
 */
package solrafen.transfer.proxy.session;

import solrafen.clouds.storage.Connector;
import solrafen.frameworks.browse.clouds.Browsable;
import solrafen.frameworks.transfer.GatheringUpload;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.transfer.PartialFile;
import solrafen.frameworks.transfer.TransferPart;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.transfer.UploadPolicy;
import solrafen.frameworks.transfer.UploadTransfer;
import solrafen.frameworks.transfer.job.BaseWriteJob;
import solrafen.frameworks.transfer.job.UploadFinisher;
import solrafen.frameworks.transfer.job.UploadStarter;
import solrafen.frameworks.transfer.proc.UploadFileCall;
import solrafen.frameworks.transfer.proc.UploadPartCall;
import solrafen.frameworks.transfer.proc.WriteCall;
import solrafen.frameworks.httpclient.HttpGlobalStatistics;
import solrafen.transfer.proxy.tx.TrapTransfer;
import solrafen.transfer.proxy.tx.UploadStrategy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.ListMultipartUploadsRequest;
import com.amazonaws.services.s3.model.ListPartsRequest;
import com.amazonaws.services.s3.model.MultipartUpload;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.PartListing;
import com.amazonaws.services.s3.model.PartSummary;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.UploadPartRequest;

/**
 * Uploads to S3: a single put, or a multipart upload whose parts are collected as they finish and
 * completed at the end. S3 keeps no sizes with a multipart upload, so the upload that initiates it
 * describes it in its section file beside the target (the key plus the sections name), which a
 * resumed upload or a later section reads; the file goes once the upload is completed or aborted.
 */
class S3UploadStrategy extends UploadStrategy {

  private static final Logger sLog = LoggerFactory.getLogger(S3UploadStrategy.class);

  /**
   * The constructor casts the generic connector to this type; any other connector fails with a
   * ClassCastException.
   */
  private final S3Connector mConnector;
  /**
   * Both a bucket and a non-empty key are required.
   */
  private final Browsable.BucketAndKey mTarget;

  @SuppressWarnings("rawtypes")
  S3UploadStrategy(final TrapTransfer pTransfer, final Connector pConnector, final JobExecutor pExecutor,
      final GatheringUpload pGathering) {
    super(pTransfer, pConnector, pExecutor, pGathering);
    mConnector = (S3Connector) pConnector;
    mTarget = Browsable.Helper.getBucketAndKey(pTransfer.getURI(), false, false);
  }

  /**
   * The transfer's resume info, read as the multipart upload; callers check for null before using
   * it.
   */
  private UploadTransfer getUpload() {
    return (UploadTransfer) getResumeInfo();
  }

  /**
   * The target key with the configured sections name appended, so target "v/movie" and name
   * ".sections" give "v/movie.sections" in the same bucket.
   */
  private String getSectionFileKey() {
    return mTarget.getKey() + mConnector.getServiceConfig().getTransferConfig().getTransferSectionsName();
  }

  /** @return the parts that S3 lists for the upload, indexed by their part number */
  private TransferPart[] listParts(final String pUploadId) throws IOException {
    // Follows the part number marker page by page until S3 reports the listing complete, counted
    // as one pending request throughout.
    final List<TransferPart> result = new ArrayList<TransferPart>();
    final ListPartsRequest request = new ListPartsRequest(mTarget.getBucket(), mTarget.getKey(), pUploadId);
    HttpGlobalStatistics.increment();
    try {
      PartListing listing;
      do {
        listing = mConnector.getClient().listParts(request);
        for (PartSummary p : listing.getParts()) {
          // The S3 part number becomes the part's index, and its ETag becomes the part name that
          // the completion request needs.
          result.add(new TransferPart(p.getPartNumber(), p.getSize(), p.getETag()));
        }
        request.setPartNumberMarker(listing.getNextPartNumberMarker());
      } while (listing.isTruncated());
    } finally {
      HttpGlobalStatistics.decrement();
    }
    return result.toArray(new TransferPart[result.size()]);
  }

  @Override
  protected AsJob<?> createUploadStarter() {
    final TrapTransfer t = getTransfer();
    // The upload is multipart unless the policy is SINGLE_PUT.
    return new S3UploadStarter(t.getId(), t.getURI(), t.getSizeToTransfer(), t.getChunkSize(), t.getPartSize(),
        t.getUploadPolicy() != UploadPolicy.SINGLE_PUT, t.isAllowResume(), t.isUploadStartChecksEnabled(),
        t.isDeleteBeforeUploadEnabled(), t.getMetadata(), t.getTransferSection());
  }

  @Override
  protected WriteCall<?> createWriteFileCall(final long pLength) {
    return new PutCall(getTransfer().getURI(), pLength);
  }

  @Override
  protected WriteCall<?> createWritePartCall(final int pPartIndex, final long pDestOffset, final long pPartLength) {
    // The destination offset is not needed: S3 places each part by its part number alone.
    return new PartCall(pPartIndex, pPartLength);
  }

  /** Keeps the ETag of each part as its job finishes. */
  @Override
  protected void uploadTransferJobFinished(final AsJob<?> pJob) {
    // Only PartCall results are TransferParts; a PutCall result is an S3ObjectSummary, so a single
    // put records nothing here.
    if (pJob.getResult() instanceof TransferPart && getUpload() != null) {
      getUpload().addPart((TransferPart) pJob.getResult());
    }
  }

  @Override
  @SuppressWarnings({ "unchecked", "rawtypes" })
  protected AsJob<?> createMultipartFinalizer(final BaseWriteJob<?>[] pJobs) {
    return new S3UploadFinisher(getUpload(), (BaseWriteJob[]) pJobs);
  }

  @Override
  protected void abortMultipartUpload() throws Exception {
    // With no multipart upload there is nothing to abort.
    if (getUpload() != null) {
      abort(getUpload());
    }
  }

  /** A cancel aborts the multipart upload at the storage. */
  @Override
  protected void cancelUpload() throws Exception {
    abortMultipartUpload();
  }

  /**
   * The section file is deleted only after the abort call returns, so an abort that throws leaves
   * the file in place.
   */
  private void abort(final UploadTransfer pUpload) throws Exception {
    if (sLog.isInfoEnabled()) sLog.info("Aborting multipart upload [" + pUpload.getPartialFile().getUploadId() + "]");
    HttpGlobalStatistics.increment();
    try {
      mConnector.getClient().abortMultipartUpload(new AbortMultipartUploadRequest(mTarget.getBucket(),
          mTarget.getKey(), pUpload.getPartialFile().getUploadId()));
    } finally {
      HttpGlobalStatistics.decrement();
    }
    mConnector.getObjects().deleteObject(mTarget.getBucket(), getSectionFileKey());
  }

  /** A whole object in one put. */
  class PutCall extends UploadFileCall<S3ObjectSummary, AmazonClientException> implements WriteCall<S3ObjectSummary> {

    PutCall(final URI pUri, final long pLength) {
      super(S3UploadStrategy.this.mConnector, S3UploadStrategy.this.getErrorTranslator(), pUri, pLength);
    }

    @Override
    public S3ObjectSummary call() throws Exception {
      // No ACL is sent; the transfer's metadata becomes user metadata, and upload monitors the
      // stream.
      return mConnector.getObjects().upload(mTarget.getBucket(), mTarget.getKey(), getStream(), getSize(), null,
          getTransfer().getMetadata());
    }
  }

  /**
   * One part of the multipart upload. S3 numbers the parts from 1: the part number, which is also
   * the TransferPart's index, is the gathering's part index plus one.
   */
  class PartCall extends UploadPartCall<S3ObjectSummary, AmazonClientException> implements WriteCall<TransferPart> {

    PartCall(final int pPartIndex, final long pPartLength) {
      // The resume info is taken when the call is built, from the strategy the call belongs to.
      super(S3UploadStrategy.this.mConnector, S3UploadStrategy.this.getErrorTranslator(), getResumeInfo(), pPartIndex,
          pPartLength);
    }

    @Override
    public TransferPart call() throws Exception {
      HttpGlobalStatistics.increment();
      try {
        // The part number is the index plus one, so index 0 is sent as part 1. The declared size
        // and the monitored stream let the SDK send the part without buffering it.
        final String etag = mConnector.getClient().uploadPart(new UploadPartRequest()
            .withBucketName(mTarget.getBucket()).withKey(mTarget.getKey())
            .withUploadId(((UploadTransfer) getUpload()).getPartialFile().getUploadId())
            .withPartNumber(getPartIndex() + 1).withPartSize(getSize())
            .withInputStream(mConnector.monitor(getStream(), getSize(), mTarget.getKey())))
            .getETag();
        // This result reaches uploadTransferJobFinished, which adds it to the upload's parts.
        return new TransferPart(getPartIndex() + 1, getSize(), etag);
      } finally {
        HttpGlobalStatistics.decrement();
      }
    }
  }

  /** Checks the target and, for a multipart upload, initiates it. */
  class S3UploadStarter extends UploadStarter {

    S3UploadStarter(final String pTransferId, final URI pPath, final long pFinalSize, final int pChunkSize,
        final long pPartSize, final boolean pMultipart, final boolean pAllowResume, final boolean pStartChecks,
        final boolean pDeleteBeforeUpload, final Map<String, Object> pMetaData, final TransferSection pSection) {
      super(mConnector, pTransferId, pPath, pFinalSize, pChunkSize, pPartSize, pMultipart, pAllowResume, pStartChecks,
          pDeleteBeforeUpload, pMetaData, null, null, pSection);
    }

    @Override
    protected boolean directoryExists(final URI pPath) throws Exception {
      // The URI argument is ignored in favour of the target: key "a/b" counts as a directory when
      // any "a/b/" key exists.
      return mConnector.getObjects().directoryExists(mTarget.getBucket(), mTarget.getKey());
    }

    @Override
    protected void deleteFile(final URI pPath) throws Exception {
      mConnector.getObjects().deleteObject(mTarget.getBucket(), mTarget.getKey());
    }

    /** @return the key's in-progress multipart upload that its section file describes, if any */
    @Override
    protected PartialFile[] listAllPartial(final URI pPath) throws Exception {
      // The section file is read into memory first; a 404 means no upload was ever described, so
      // there is nothing to resume.
      final ByteArrayOutputStream json = new ByteArrayOutputStream();
      try {
        mConnector.getObjects().download(mTarget.getBucket(), getSectionFileKey(), null, null, json);
      } catch (AmazonServiceException e) {
        if (e.getStatusCode() == 404) return new PartialFile[0];
        throw e;
      }
      final PartialFile partial = PartialFile.fromJson(json.toByteArray(), -1);
      final List<MultipartUpload> uploads;
      HttpGlobalStatistics.increment();
      try {
        // The section file alone is not enough: the upload must still be listed as in progress
        // with the same key and upload id, or it has already been completed or aborted.
        uploads = mConnector.getClient().listMultipartUploads(new ListMultipartUploadsRequest(mTarget.getBucket())
            .withPrefix(mTarget.getKey())).getMultipartUploads();
      } finally {
        HttpGlobalStatistics.decrement();
      }
      for (MultipartUpload u : uploads) {
        if (u.getKey().equals(mTarget.getKey()) && u.getUploadId().equals(partial.getUploadId())) {
          // S3 is the only source of the initiation time, which the section file does not hold.
          partial.setInitiatedDate(u.getInitiated().getTime());
          return new PartialFile[] { partial };
        }
      }
      return new PartialFile[0];
    }

    /** @return for a section the partial that matches it, else the target's, with its listed parts */
    @Override
    protected UploadTransfer selectPartial(final PartialFile[] pPartials) throws Exception {
      for (PartialFile p : pPartials) {
        // Without a section the first partial is taken; for a section, only a partial that matches
        // it.
        if (getTransferSection() == null || sectionMatches(p)) {
          // The parts are listed fresh from S3, so parts uploaded before the interruption are
          // known and do not have to be sent again.
          return new UploadTransfer(p, getMetaData(), null, getTransferSection(), listParts(p.getUploadId()), true);
        }
      }
      return null;
    }

    @Override
    protected void abortTransfer(final UploadTransfer pUpload) throws Exception {
      abort(pUpload);
    }

    /** @return the multipart upload, or null for a single put */
    @Override
    protected UploadTransfer createUploadTransfer(final URI pPath, final Map<String, Object> pMetaData,
        final Object pAcl, final TransferSection pSection) throws Exception {
      // A single put leaves nothing at S3 to describe, so no section file is written.
      if (!isMultipart()) {
        return null;
      }
      final String uploadId;
      HttpGlobalStatistics.increment();
      try {
        uploadId = mConnector.getClient().initiateMultipartUpload(new InitiateMultipartUploadRequest(
            mTarget.getBucket(), mTarget.getKey(), S3Connector.userMetadata(pMetaData))).getUploadId();
      } finally {
        HttpGlobalStatistics.decrement();
      }
      if (sLog.isDebugEnabled()) sLog.debug("Initiated multipart upload [" + uploadId + "] for [" + mTarget + "]");
      // Records what S3 does not keep for the upload: the target path, the final size, the part
      // size and the new upload id.
      final PartialFile partial = new PartialFile(pPath, getFinalSize(), getPartSize(), null, null, uploadId);
      if (pSection != null) partial.setTransferUniqueId(pSection.getTransferUniqueId());
      final byte[] json = partial.toJsonBytes();
      // Written after the initiation because the file has to carry the upload id that S3 returns.
      mConnector.getObjects().upload(mTarget.getBucket(), getSectionFileKey(), new ByteArrayInputStream(json),
          json.length, null, null);
      return new UploadTransfer(partial, pMetaData, null, pSection);
    }
  }

  /** Completes the multipart upload with every part's ETag, once the pending parts are done. */
  class S3UploadFinisher extends UploadFinisher {

    /**
     * Kept so that consolidateParts can read the jobs' results directly.
     */
    private final BaseWriteJob<TransferPart>[] mPending;

    S3UploadFinisher(final UploadTransfer pUpload, final BaseWriteJob<TransferPart>[] pPending) {
      super(S3UploadStrategy.this.mConnector, pUpload, pPending);
      mPending = pPending;
    }

    private S3Connector getS3() {
      return (S3Connector) getConnector();
    }

    @Override
    protected void deleteFile(final URI pPath) throws Exception {
      getS3().getObjects().deleteObject(mTarget.getBucket(), mTarget.getKey());
    }

    @Override
    protected boolean fileExists(final URI pPath) throws Exception {
      // An existence check by HEAD request, where null means no object.
      return getS3().getObjects().getObjectProperties(mTarget.getBucket(), mTarget.getKey()) != null;
    }

    @Override
    protected TransferPart[] listTransferParts(final PartialFile pPartial) throws Exception {
      return listParts(pPartial.getUploadId());
    }

    /** The upload is complete: its section file goes. */
    @Override
    protected void handleSectionFile() throws Exception {
      getS3().getObjects().deleteObject(mTarget.getBucket(), getSectionFileKey());
    }

    @Override
    protected void finalizeMultipartUpload() throws Exception {
      // The section file is deleted only after the base finalization returns, so a failed
      // completion keeps it for a resume.
      super.finalizeMultipartUpload();
      handleSectionFile();
    }

    @Override
    protected void consolidateParts() throws Exception {
      // Keyed by part number: S3 requires the parts in ascending order, and a part that is both
      // recorded and held by its job appears only once.
      final TreeMap<Integer, TransferPart> parts = new TreeMap<Integer, TransferPart>();
      for (TransferPart p : getUploadTransfer().getParts()) {
        parts.put(p.getIndex(), p);
      }
      // a pending part may finish before its job listener has kept it
      for (BaseWriteJob<TransferPart> job : mPending) {
        // Put last, so a job's result replaces a recorded entry with the same number.
        if (job.getResult() != null) parts.put(job.getResult().getIndex(), job.getResult());
      }
      final List<PartETag> etags = new ArrayList<PartETag>(parts.size());
      for (TransferPart p : parts.values()) {
        // The part name holds the ETag recorded by listParts or PartCall.
        etags.add(new PartETag(p.getIndex(), p.getPartName()));
      }
      if (sLog.isDebugEnabled()) sLog.debug("Completing [" + mTarget + "] with [" + etags.size() + "] parts");
      HttpGlobalStatistics.increment();
      try {
        getS3().getClient().completeMultipartUpload(new CompleteMultipartUploadRequest(mTarget.getBucket(),
            mTarget.getKey(), getUploadTransfer().getPartialFile().getUploadId(), etags));
      } finally {
        HttpGlobalStatistics.decrement();
      }
    }
  }
}
