/*
 * Checks a transfer against the storage limits and records the chosen plan on the transfer: its
 * upload policy, gathering policy and part size. configureUpload picks a single PUT, a multipart
 * or a dynamic upload. For multipart it calls computeUploadPartSize, which works on a clone of the
 * config, hands off to the integral or fixed computation, then rechecks the minimum part size and
 * the part count. configureDownload rounds the download part size down to whole chunks.
 * createGathering reads the policies and part size that configureUpload stored on the transfer, so
 * it has to run after configureUpload.
 */
package solrafen.transfer.proxy.tx;

import solrafen.frameworks.io.gathering.cache.DiskCache;
import solrafen.frameworks.transfer.DynGatheringUpload;
import solrafen.frameworks.transfer.FixedGatheringUpload;
import solrafen.frameworks.transfer.GatheringPolicy;
import solrafen.frameworks.transfer.GatheringUpload;
import solrafen.frameworks.transfer.StorageSpec;
import solrafen.frameworks.transfer.TransferConfig;
import solrafen.frameworks.transfer.UploadPolicy;
import solrafen.frameworks.util.ByteSizeSpec;

/**
 * Every rule violation is reported as an IllegalArgumentException through illegal, so a caller
 * sees either a fully configured transfer or an exception.
 */
public class TrapTransferConfigurator
{
    /**
     * Only static methods, so no instances.
     */
    private TrapTransferConfigurator() {}

    /**
     * Always throws; callers depend on this to stop, for example the null checks come right before
     * the references are used.
     */
    private static void illegal(String pMsg)
    {
        throw new IllegalArgumentException(pMsg);
    }

    /**
     * Sets INTEGRAL on pResult, then sets a part size that is a whole number of chunks; under AUTO
     * it may switch to FIXED_SIZE when the aligned parts would be too many.
     */
    static void computeIntegralPartSize(TransferConfig pConfig, StorageSpec pSpec, TrapTransfer pTransfer, TransferConfig pResult)
    {
        long partSize = pConfig.getUploadPartSize();
        int chunkSize = pTransfer.getChunkSize();
        long total = pTransfer.getSizeToTransfer();
        long maxPartSize = pSpec.getMaximumPartSize();

        pResult.setGatheringPolicy(GatheringPolicy.INTEGRAL);

        // A negative total is treated as an unknown size, so the largest allowed part is used.
        if(total < 0){
            pResult.setUploadPartSize(maxPartSize);
        }else{
            if(total > pSpec.getMaximumFileSize()) {
                illegal("Transfer size [" + ByteSizeSpec.format(pTransfer.getSizeToTransfer()) + "] is greater than maximum size [" + ByteSizeSpec.format(pSpec.getMaximumFileSize()) + "]");
            }

            if(partSize < chunkSize) {
                illegal("Part size [" + ByteSizeSpec.format(partSize) + "] is smaller than chunk size [" +
                                ByteSizeSpec.format(chunkSize) + "]. Impossible to fill a part with a chunk.");
            }

            // Rounds down to whole chunks, e.g. part 10 MiB and chunk 3 MiB give 3 chunks, so the
            // part becomes 9 MiB.
            long nbChunks = partSize / chunkSize;
            partSize = nbChunks * chunkSize;

            // Ceiling division: total 20 with parts of 9 gives (20 + 8) / 9 = 3 parts.
            long partCount = (total + partSize - 1) / partSize;

            // Only AUTO may drop chunk alignment; an explicit INTEGRAL keeps the aligned size, and
            // the part-count check in computeUploadPartSize then rejects it.
            if(partCount > pSpec.getMaximumPartCount() && GatheringPolicy.AUTO == pConfig.getGatheringPolicy()) {
                pResult.setGatheringPolicy(GatheringPolicy.FIXED_SIZE);
                // Smallest part size that fits in the maximum count, e.g. total 10 001 with a
                // maximum of 10 000 parts gives 2; this size is not rounded to chunks.
                partSize = (total + pSpec.getMaximumPartCount() - 1) / pSpec.getMaximumPartCount();
                if(partSize > pSpec.getMaximumPartSize()){
                    illegal("With a transfer size of [" + ByteSizeSpec.format(pTransfer.getSizeToTransfer()) +
                                    "] and the max number of parts [" + pSpec.getMaximumPartCount() +
                                    "], the part size would be [" + ByteSizeSpec.format(partSize) +
                                    "] which exceed the maximum part size.");
                }
            }

            pResult.setUploadPartSize(partSize);
        }
    }

    /**
     * Keeps the configured part size unchanged and leaves the cloned gathering policy as it is; it
     * only rejects totals over the file limit or over the part-count limit.
     */
    static void computeFixedPartSize(TransferConfig pConfig, StorageSpec pSpec, TrapTransfer pTransfer, TransferConfig pResult)
    {
        long partSize = pConfig.getUploadPartSize();
        long total = pTransfer.getSizeToTransfer();

        if(total > pSpec.getMaximumFileSize()) {
            illegal("Transfer size [" + ByteSizeSpec.format(pTransfer.getSizeToTransfer()) + "] is greater than maximum size [" + ByteSizeSpec.format(pSpec.getMaximumFileSize()) + "]");
        }

        // Ceiling division, e.g. total 25 with part size 10 gives 3 parts.
        long partCount = (total + partSize - 1) / partSize;

        if(partCount > pSpec.getMaximumPartCount()) {
            illegal("With a transfer size of [" + ByteSizeSpec.format(pTransfer.getSizeToTransfer()) +
                            "] and part size of [" + ByteSizeSpec.format(partSize) + "] " +
                            "the number of parts will be [" + partCount+ "] " +
                            "which exceeds the max number of parts (" + pSpec.getMaximumPartCount()+ ").");
        }

        pResult.setUploadPartSize(partSize);
    }

    /**
     * pConfig is only read; changes go to the clone, which is returned so configureUpload can copy
     * its policy and part size onto the transfer.
     */
    static TransferConfig computeUploadPartSize(TransferConfig pConfig, StorageSpec pSpec, TrapTransfer pTransfer)
    {
        if(pConfig.getUploadPartSize() > pSpec.getMaximumPartSize()) {
            illegal("Configured part size [" + ByteSizeSpec.format(pConfig.getUploadPartSize())+ "] is greater than allowed by storage [" + ByteSizeSpec.format(pSpec.getMaximumPartSize())+ "]");
        }

        if(pConfig.getUploadPartSize() < pSpec.getMinimumPartSize()) {
            illegal("Configured part size [" + ByteSizeSpec.format(pConfig.getUploadPartSize())+ "] is smaller than allowed by storage [" + ByteSizeSpec.format(pSpec.getMinimumPartSize())+ "]");
        }

        if(pConfig.getUploadPartSize() < pTransfer.getChunkSize()) {
            illegal("Part size [" + ByteSizeSpec.format(pConfig.getUploadPartSize()) +
                            "] is smaller than chunk size [" +
                            ByteSizeSpec.format(pTransfer.getChunkSize()) + "]. Impossible to fill a part with a chunk.");
        }

        TransferConfig result = pConfig.clone();

        // Any other policy, such as ONE_TO_ONE, gets a part size of exactly one chunk.
        switch (result.getGatheringPolicy()){
            case AUTO: case INTEGRAL:
                computeIntegralPartSize(pConfig, pSpec, pTransfer, result);
                break;
            case FIXED_SIZE:
                computeFixedPartSize(pConfig, pSpec, pTransfer, result);
                break;
            default:
                result.setUploadPartSize(pTransfer.getChunkSize());
                break;
        }

        long partSize = result.getUploadPartSize();

        // Rechecked because rounding down to chunks or the FIXED_SIZE fallback can go below the
        // minimum, e.g. minimum 5, configured 5.5 and chunk 2 give 4.
        if(partSize < pSpec.getMinimumPartSize()){
            illegal("Configuration issue: the computed part-size  [" + ByteSizeSpec.format(partSize)+ "] " +
                            "is smaller than the minimum [" + ByteSizeSpec.format(pSpec.getMinimumPartSize())+ "]");
        }

        // Rechecks the count for every branch; this is what rejects an INTEGRAL or one-chunk part
        // size that needs too many parts.
        long partCount = (pTransfer.getSizeToTransfer() + partSize - 1) / partSize;

        if(partCount > pSpec.getMaximumPartCount()) {
            illegal("With a transfer size of [" + ByteSizeSpec.format(pTransfer.getSizeToTransfer()) +
                            "] and part size of [" + ByteSizeSpec.format(partSize) + "] " +
                            "the number of parts will be [" + partCount+ "] " +
                            "which exceeds the max number of parts (" + pSpec.getMaximumPartCount()+ ").");
        }

        return result;
    }

    public static void configureUpload(TransferConfig pConfig, StorageSpec pSpec, TrapTransfer pTransfer)
    {
        if(pConfig == null)
            illegal("Null transfer config not allowed.");
        if(pSpec == null)
            illegal("Null storage spec not allowed.");
        if(pTransfer == null)
            illegal("Null transfer not allowed.");

        if(pTransfer.getChunkSize() <= 0)
            illegal("Invalid chunk size [" + pTransfer.getChunkSize()+ "]");

        // A section needs multipart support, and every section except the last must be at least
        // one minimum part long.
        if(pTransfer.getTransferSection() != null){
            if(!pSpec.hasMultipartSupport())
                illegal("Transfer by section not possible without multipart support.");
            if(pTransfer.getTransferSection().getLength() < pSpec.getMinimumPartSize()){
                if(!pTransfer.getTransferSection().isLast(pTransfer.getSizeToTransfer()))
                    illegal("A section needs to be at least [" + ByteSizeSpec.format(pSpec.getMinimumPartSize())+ "], but current is [" + ByteSizeSpec.format(pTransfer.getTransferSection().getLength())+ "]");
            }
        }

        long total = pTransfer.getSizeToTransfer();
        if(total < 0){
            if(pTransfer.getTransferSection() != null) {
                illegal("Transfer by section is illegal whith unknown file size.");
            }
        }
        // A known size with a non-dynamic policy goes to multipart when it exceeds the single-PUT
        // threshold and storage supports multipart, or whenever a section is given; otherwise it
        // is sent as a single PUT.
        if(total >= 0 && pConfig.getGatheringPolicy() != GatheringPolicy.DYNAMIC_SIZE) {
            if ((total > pConfig.getSinglePutMaximumSize() && pSpec.hasMultipartSupport()) || pTransfer.getTransferSection() != null) {
                TransferConfig result = computeUploadPartSize(pConfig, pSpec, pTransfer);

                pTransfer.setUploadPolicy(UploadPolicy.MULTIPART);
                pTransfer.setGatheringPolicy(result.getGatheringPolicy());
                pTransfer.setPartSize(result.getUploadPartSize());
            } else {
                if (total > pSpec.getMaximumPutSize()) {
                    illegal("Cannot perform a single PUT for size [" + ByteSizeSpec.format(total) + "]. " +
                                    "Maximum allowed is [" + ByteSizeSpec.format(pSpec.getMaximumPutSize()) + "].");
                }

                // A single PUT is one part covering the whole transfer.
                pTransfer.setPartSize(total);

                if (total > pTransfer.getChunkSize() && pConfig.getGatheringPolicy() == GatheringPolicy.ONE_TO_ONE) {
                    illegal("Cannot perform a single PUT for size [" + ByteSizeSpec.format(total) + "] without gathering chunks, " +
                                    "but gathering policy is set to [" + GatheringPolicy.ONE_TO_ONE + "].");
                }

                // INTEGRAL gathers several chunks into the one PUT, e.g. chunk 4 and total 10; a
                // total within one chunk is sent as ONE_TO_ONE.
                pTransfer.setGatheringPolicy((total > pTransfer.getChunkSize()) ? GatheringPolicy.INTEGRAL : GatheringPolicy.ONE_TO_ONE);
                pTransfer.setUploadPolicy(UploadPolicy.SINGLE_PUT);
            }
        }else{
            // Unknown size or dynamic gathering requested
            if (!pSpec.isDynamicPartAllowed() && (
                            pConfig.getGatheringPolicy() == GatheringPolicy.AUTO ||
                            pConfig.getGatheringPolicy() == GatheringPolicy.FIXED_SIZE  ||
                            pConfig.getGatheringPolicy() == GatheringPolicy.DYNAMIC_SIZE)
            ) {
                // Storage without dynamic parts falls back to fixed parts of the largest allowed
                // size, while the upload policy stays DYNAMIC.
                pTransfer.setGatheringPolicy(GatheringPolicy.FIXED_SIZE);
                pTransfer.setPartSize(pSpec.getMaximumPartSize());
                pTransfer.setUploadPolicy(UploadPolicy.DYNAMIC);
            } else {
                // Any other case checks the dynamic part-size spec against the storage limits and
                // the chunk size before selecting DYNAMIC_SIZE.
                DynGatheringUpload.verifyPartsLength(pSpec, pConfig.getDynamicPartSizeSpec(), pTransfer.getChunkSize());
                pTransfer.setGatheringPolicy(GatheringPolicy.DYNAMIC_SIZE);
                pTransfer.setUploadPolicy(UploadPolicy.DYNAMIC);
            }
        }
    }


    /**
     * Rounds the configured download part size down to whole chunks, e.g. 10 MiB with 3 MiB chunks
     * gives 9 MiB.
     */
    static TransferConfig computeDownloadPartSize(TransferConfig pConfig, StorageSpec pSpec, TrapTransfer pTransfer)
    {
        if(pConfig.getDownloadPartSize() <= 0) {
            illegal("Illegal configured part size [" + ByteSizeSpec.format(pConfig.getDownloadPartSize())+ "]");
        }

        if(pConfig.getDownloadPartSize() < pTransfer.getChunkSize()) {
            illegal("Part size [" + ByteSizeSpec.format(pConfig.getDownloadPartSize()) +
                            "] is smaller than chunk size [" +
                            ByteSizeSpec.format(pTransfer.getChunkSize()) + "]. Impossible to fill a part with a chunk.");
        }

        TransferConfig result = pConfig.clone();

        int chunkSize = pTransfer.getChunkSize();

        long nbChunks = pConfig.getDownloadPartSize() / chunkSize;
        result.setDownloadPartSize(nbChunks * chunkSize);

        return result;
    }

    public static void configureDownload(TransferConfig pConfig, StorageSpec pSpec, TrapTransfer pTransfer)
    {
        if(pConfig == null)
            illegal("Null transfer config not allowed.");
        if(pSpec == null)
            illegal("Null storage spec not allowed.");
        if(pTransfer == null)
            illegal("Null transfer not allowed.");

        if(pTransfer.getChunkSize() <= 0)
            illegal("Invalid chunk size [" + pTransfer.getChunkSize()+ "]");

        // A transfer no larger than one chunk keeps its current part size.
        if(pTransfer.getSizeToTransfer() <= pTransfer.getChunkSize())
            return;

        TransferConfig result = computeDownloadPartSize(pConfig, pSpec, pTransfer);
        pTransfer.setPartSize(result.getDownloadPartSize());
    }

    /**
     * Without a gathering object, or when resuming from byte 0, the offset is stored as is;
     * otherwise it is rounded down to a chunk boundary (chunk 4, byte 10 gives 8), and the
     * gathering object gets the unrounded offset and the first part id.
     */
    public static void configureResume(GatheringUpload pGatheringUpload, StorageSpec pSpec, long pLowestByte, long pFirstPartId, TrapTransfer pTransfer)
    {
        if(pGatheringUpload == null || pLowestByte == 0)
        {
            pTransfer.setLowestContiguousByte(pLowestByte);
        }
        else
        {
            pTransfer.setLowestContiguousByte(((pLowestByte / pTransfer.getChunkSize())) * pTransfer.getChunkSize());
            pGatheringUpload.setStartOffset(pLowestByte, pFirstPartId);
        }
    }

    /**
     * Returns null when no gathering policy is set or when the policy is not INTEGRAL, FIXED_SIZE
     * or DYNAMIC_SIZE, for example ONE_TO_ONE.
     */
    public static GatheringUpload createGathering(StorageSpec pSpec, String pDynamicPartSizeSpec, TrapTransfer pTransfer, double pMinUploadRate, DiskCache pDiskCache)
    {
        if(pTransfer.getGatheringPolicy() == null)
            return null;

        GatheringUpload result = null;

        switch (pTransfer.getGatheringPolicy()){
            case INTEGRAL: case FIXED_SIZE:
                long size = pTransfer.getSizeToTransfer();
                // With an unknown or dynamic size, the capacity is the most the parts can hold,
                // limited by the maximum file size.
                if(pTransfer.getUploadPolicy() == UploadPolicy.DYNAMIC)
                    size = Math.min(pSpec.getMaximumPartCount() * pTransfer.getPartSize(), pSpec.getMaximumFileSize());
                // A section sets the size to the end offset of the section, that is its start plus
                // its length.
                if(pTransfer.getTransferSection() != null){
                    size = pTransfer.getTransferSection().getStartOffset() + pTransfer.getTransferSection().getLength();
                }

                result = new FixedGatheringUpload(pTransfer.getId(), size, pTransfer.getPartSize(), pMinUploadRate,pTransfer.isEarlyUploadAck(), pDiskCache);
                break;
            case DYNAMIC_SIZE:
                result = new DynGatheringUpload(pTransfer.getId(), pTransfer.getChunkSize(), pDynamicPartSizeSpec, pMinUploadRate,pTransfer.isEarlyUploadAck(), pDiskCache);
                break;
            default:
                break;
        }

        return result;
    }

}
