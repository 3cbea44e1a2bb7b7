/*
 * Maps a generic remote browse API onto a bucket-and-key object store, where the subclass supplies
 * the object, bucket and error types along with the abstract getters that read them. Each
 * operation first splits the URI into bucket and key through getBucketAndKey and treats a key
 * ending in '/' as a directory placeholder. Most store calls are wrapped in a Callable and passed
 * to executeWithRetry, so a subclass can add retries in one place. Listing runs listIn, then
 * toFiles and toDirectories, then mergeLsResult; stat, mkdir, rm, read and create reuse the same
 * file and directory existence checks. A recursive delete can list pages while a BatchDelete pool
 * deletes them in parallel, and copy or move is deferred into a CompositeAction that runs doCopy
 * on an executing session, which may be cached under mExeLock until destroy disconnects it.
 */
package solrafen.frameworks.browse.clouds;

import solrafen.clouds.storage.StorageMetaData;
import solrafen.frameworks.browse.AbstractBrowseSession;
import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.browse.FileSet;
import solrafen.frameworks.browse.RemoteLs;
import solrafen.frameworks.browse.job.BrowseAction;
import solrafen.frameworks.browse.job.CompositeAction;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.io.Connectable;
import solrafen.frameworks.io.FileInfo;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.io.buffer.ByteBufferDataBuffer;
import solrafen.frameworks.io.buffer.ByteBufferOutputStream;
import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.job.CallableJob;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.transfer.job.BaseTransferJob;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Basis for s3 like browse session.
 * 
 */
public abstract class S3BaseBrowseSession<BUCKET, OBJECT, E extends Exception> extends
AbstractBrowseSession
{

    // -----------------------------------------------------------------------
    // Types
    // -----------------------------------------------------------------------

    /**
     * 
     * Class holding objects from #remoteStat result.
     *
     */
    class InternalStat
    {
        /**
         * Listing built by the private remoteStat. It is null only when the path was not found and
         * the caller asked for no exception, which is how doCopy tells that a destination is
         * missing.
         */
        private final RemoteLs mRemoteLs;
        /**
         * Store object for a regular file found by doFileStat. It is null for the bucket root, for
         * directories and for missing paths, so callers read it only after checking that the
         * listing is not a directory.
         */
        private final OBJECT mFile;
        
        /**
         * Not-found result: both getters return null.
         */
        InternalStat()
        {
            this(null, null);
        }
        /**
         * Used for the root and for directories, which have no single backing file object here.
         */
        InternalStat(RemoteLs pRemoteLs)
        {
            this(pRemoteLs, null);
        }
        /**
         * Both values are stored as given, with no null checks.
         */
        InternalStat(RemoteLs pRemoteLs, OBJECT pFile)
        {
            mRemoteLs = pRemoteLs;
            mFile = pFile;
        }
        public RemoteLs getRemoteLs(){return mRemoteLs;}
        public OBJECT getFile(){return mFile;}
    }
   
    /**
     * 
     * Dummy delete buffers end tag.
     *
     */
    private static final CallableJob<Void> DELETE_END = new CallableJob<Void>(null);

    /**
     * delete buffer consumer
     *
     */
    static class FileDeleteJob extends BaseTransferJob<Void>
    {

        /**
         * Shared by every worker of one BatchDelete. Jobs are taken in FIFO order, so any idle
         * worker may take the next page.
         */
        private final BlockingQueue<CallableJob<Void>> mDelQueue;
        /**
         * Only the first delete failure is kept; later failures from the same worker are dropped.
         */
        private Throwable mError;
        
        /**
         * Only stores the queue. The job does nothing until an executor runs it through runImpl.
         */
        FileDeleteJob(BlockingQueue<CallableJob<Void>> pDelQueue)
        {
            mDelQueue = pDelQueue;
        }
        
        /**
         * @throws Throwable error of the delete job, if any
         */
        private void runJob(CallableJob<Void> delj) throws Throwable
        {
            // A null job comes from an interrupted take in runImpl and is skipped, so the loop
            // returns to its abort check instead of failing.
            if(delj!=null)
            {
                // The job's failure is read back through getError and not thrown here, so one
                // failed page does not stop this worker from taking the next one.
                delj.run();
                // The first failed delete is kept, and this worker goes on taking pages so the
                // queue keeps draining. The worker ends with that error once it stops.
                if(delj.getError()!=null && mError==null)mError = delj.getError();
            }
        }

        /**
         * Ends on the DELETE_END sentinel or when the parent job is aborted. Pages still queued
         * when an abort happens are left in the queue.
         */
        @Override
        protected void runImpl() throws Throwable
        {
            while(!isParentAborted())
            {
                CallableJob<Void> delj = null;
                try
                {
                    // Blocks until the listing thread queues a page or setLsFinished queues the
                    // sentinel.
                    delj = mDelQueue.take();
                }
                catch(Exception e)
                {
                }
                // Compared by identity: DELETE_END is a single shared instance, is never run, and
                // is only used to wake and end a worker.
                if(delj == DELETE_END)break;
                runJob(delj);
            }
            // The kept error is rethrown only after the loop exits, so the worker drains pages
            // until its sentinel arrives or the parent aborts.
            if(mError!=null)throw mError;
        }

        /**
         * Deletion has no value to return; failures come only from runImpl.
         */
        @Override
        public Void getResult()
        {
            return null;
        }
    
    }
    
    /**
     * When remoteRm is called and remote-ls returns paged results, this class will batch up
     * those list buffers, queue them for deletion and allow sequential list and parallel delete.<BR>
     * Note that if too many buffers are queued, list will be on hold waiting for delete threads
     * and total memory could become an issue...
     *
     */
    class BatchDelete
    {
        /**
         * Bounded to pQueueSize pages, so put blocks the listing thread once that many pages wait.
         * This throttles listing to the deletion speed and caps how many pages are held in memory.
         */
        private final BlockingQueue<CallableJob<Void>> mDelQueue;
        /**
         * One worker per queue slot, so the number of parallel deletes equals the queue capacity.
         * With the default size of 1, one worker deletes while at most one more page waits.
         */
        private final FileDeleteJob[] mFileDeletors;
        
        /**
         * pQueueSize must be at least 1: ArrayBlockingQueue rejects a capacity of zero or less.
         */
        BatchDelete(int pQueueSize)
        {
            mDelQueue = new ArrayBlockingQueue<CallableJob<Void>>(pQueueSize);
            mFileDeletors = new FileDeleteJob[pQueueSize];
            for(int i=0; i<pQueueSize; i++)
            {
                mFileDeletors[i] = new FileDeleteJob(mDelQueue);
                // Workers are started here, before any page is queued, and block on take until the
                // listing side calls put.
                getBrowseExecutor().submit(mFileDeletors[i]);
            }
        }
        
        /**
         * Must be called once, after the last page has been queued, or the workers stay blocked on
         * take.
         */
        void setLsFinished() throws Exception
        {
            // One sentinel per worker, because each worker leaves its loop after taking a single
            // DELETE_END. Sentinels queue behind any pages still waiting, so those pages are taken
            // first.
            for(int i = 0; i<mFileDeletors.length; i++)mDelQueue.put(DELETE_END);
            // Called on each worker after all sentinels are queued, so the caller reaches each
            // worker's job result only once the end markers are in place.
            for(int i = 0; i<mFileDeletors.length; i++)mFileDeletors[i].getFutureThis();
        }
        
        /**
         * The listing loop in remoteRm puts page jobs here directly.
         */
        BlockingQueue<CallableJob<Void>> getQueue()
        {
            return mDelQueue;
        }
    }
    
    // -----------------------------------------------------------------------
    // Fields
    // -----------------------------------------------------------------------

    private final static Logger sLog = LoggerFactory.getLogger(S3BaseBrowseSession.class);
    /**
     * Passed as the file array of a RemoteLs when a stat or lookup returns only its target entry
     * and no children.
     */
    private static final RemoteFile[] NO_FILE = null;
    // use only when acting on "all" matching files/folders/content e.g. remoteLs
    private static final int NO_LIMIT = Integer.MAX_VALUE;

    /**
     * Read once when the class loads, from the "solrafen.browse.delete-queue-size" system property
     * with 1 as the fallback argument. It sets both the queue capacity and the worker count of
     * every BatchDelete.
     */
    private final static int BATCH_DELETE_QUEUE_SIZE = 
            ConfigProps.getIntProperty(
                    System.getProperties(), "solrafen.browse.delete-queue-size", 1);
    
    /**
     * Octal Unix mode bits: 0666 is read and write for owner, group and others, 0444 read only,
     * 0222 write only.
     */
    protected static final int DEFAULT_PERMS = 0666;
    public static final int DEFAULT_DIRECTORY_PERMS = 0666;
    public static final int DEFAULT_FILE_PERMS = 0666;
    public static final int READABLE_FILE_PERMS = 0444;
    public static final int WRITABLE_FILE_PERMS = 0222;

    // main browse session
    private final Browsable<BUCKET, OBJECT, E> mSession;

    // dedicated executor session for some tasks, like copy/move/delete
    private final boolean mUseSharedExeSession;
    /**
     * Lazily created executing session, shared only when mUseSharedExeSession is set. It is read
     * and written under mExeLock in getExecutingSession and destroy.
     */
    private Browsable<BUCKET, OBJECT, E> mSessionExe;
    /**
     * Serializes creation of mSessionExe and its disconnect in destroy, so two callers cannot both
     * create a session or use one that is being torn down.
     */
    private final ReentrantLock mExeLock = new ReentrantLock();

    /**
     * Constructor - shall be called by specific subclasses only
     * 
     * @param pSession
     */
    protected S3BaseBrowseSession(Browsable<BUCKET, OBJECT, E> pSession, boolean pUseSharedExeSession)
    {
        // Only the main session and the sharing flag are fixed here; the executing session is
        // created on first use.
        super();
        mSession = pSession;
        mUseSharedExeSession = pUseSharedExeSession;
    }

    /**
     * Main session for listing, stat and single-object calls. Copy and move use the executing
     * session instead.
     */
    protected Browsable<BUCKET, OBJECT, E> getSession()
    {
        return mSession;
    }

    @Override
    public void destroy()
    {
        if(sLog.isDebugEnabled()) sLog.debug("Destroying BrowseSession: " + this);
        // The disconnect runs in finally, so the executing session is closed even when the
        // superclass destroy throws.
        try{ super.destroy();}
        finally
        {
            mExeLock.lock();
            try
            {
                // A null or non-Connectable executing session fails the instanceof test and needs
                // no disconnect.
                if (mSessionExe instanceof Connectable)
                {
                    ((Connectable) mSessionExe).disconnect();
                }
            }
            finally
            {
                mExeLock.unlock();
            }
        }
    }

    /**
     * Get browse executor specific to implementation however extending classes could use common
     * executor...
     * 
     * @return Executor to be used for parallel operations in this session.
     * */
    protected abstract JobExecutor getBrowseExecutor();

    /**
     * Null and empty paths come back unchanged; any other path gets exactly one trailing '/', so
     * "docs" becomes "docs/" and "docs/" stays "docs/".
     */
    private static String ensureDirectoryPath(String pPath)
    {
        return pPath == null || pPath.length() == 0
                ? pPath
                : (pPath.endsWith("/") ? pPath : pPath + '/');
    }

    /**
     * Same as RemoteFile#getBaseURI(...), with pBucketOrDirPath set to /&lt:bucket&gt:/.
     * 
     * @param pURI
     * @param pBucketOrDirPath
     * @return
     */
    protected URI createBaseURI(URI pURI, String pBucketOrDirPath)
    {
        // Starts from the base URI of pURI. With no bucket the base is returned as is; with bucket
        // "media" the path passed to buildURI is "media/".
        URI result = RemoteFile.getBaseURI(pURI);
        return pBucketOrDirPath == null || pBucketOrDirPath.length() == 0
                ? result
                : RemoteFile.buildURI(result, S3BaseBrowseSession.ensureDirectoryPath(pBucketOrDirPath));
    }

    /**
     * @return
     */
    protected boolean isInputUriUseDnsBucket()
    {
        return false;
    }

    /**
     * The two flags are passed straight to the session and decide whether an empty bucket or an
     * empty key is accepted for this call.
     */
    protected Browsable.BucketAndKey getBucketAndKey(
            URI pURI, boolean pAcceptEmptyBucket, boolean pAllowEmptyKey)
            throws BrowseException
    {
        Browsable.BucketAndKey bn = null;
        try
        {
            bn = getSession().getBucketAndKey(pURI, pAcceptEmptyBucket, pAllowEmptyKey);
        }
        catch (Browsable.MalformedInputUriException ms)
        {
            // A malformed URI becomes a BrowseException with SESSION_OPERATION_ERROR, keeping the
            // message and the cause, so callers handle a single exception type.
            throw new BrowseException(BrowseErrCode.SESSION_OPERATION_ERROR, ms.getMessage(), ms);
        }
        return bn;
    }

    /**
     * Writes at trace level only; callers check isTraceEnabled first so large dumps are not built
     * for nothing.
     */
    private static void println(Object pMsg)
    {
        sLog.trace(String.valueOf(pMsg));
    }

    /**
     * Prints a listing like ls: "d" or "-", then the modification time in GMT with millisecond
     * precision, then the path, and "x==x" as an end marker.
     */
    private void dump(String pMessage, Collection<RemoteFile> pFiles)
    {
        if (!sLog.isTraceEnabled())
            return;
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
        println("\n" + pMessage);
        println("  nb: " + pFiles.size());
        for (RemoteFile f : pFiles)
        {
            String s = f.getFileInfo().isDirectory() ? "d" : "-";
            println(s + "  "
                    + sdf.format(new Date(f.getFileInfo().getLastModified()))
                    + " " + f.getPath());
        }
        println("x==x");
    }

    /**
     * Executes & retry command.
     * 
     * @param <V>
     * 
     * @throws Exception
     */
    protected <V> V executeWithRetry(Callable<V> pCall) throws Exception
    {
        // The base version makes a single attempt and lets any exception propagate. A subclass can
        // override it to retry, and most store calls in this class go through here.
        return pCall.call();
    }

    /**
     * If path was rejected by the server, using bucket info, for some filtering rules.
     * 
     * @param pBucket
     */
    protected void checkBucketAccess(String pBucket)
            throws BrowseException
    {
    }
    
    /**
     * Merge list results, to conform to remoteLs results contract.
     * 
     * @param pURI
     * @param pDirs
     * @param pFiles
     * 
     * @return
     */
    protected RemoteLs mergeLsResult(
            URI pURI,
            List<RemoteFile> pDirs,
            List<RemoteFile> pFiles)
    {
        // Both dumps are printed before pFiles is changed below, so the trace shows the raw input.
        if (sLog.isTraceEnabled())
        {
            dump("=== dirs ===", pDirs);
            dump("=== files ===", pFiles);
        }

        // An empty file list gives a listing whose target is a generic "/" directory and whose
        // file array is NO_FILE.
        if (pFiles.size() == 0)
        {
            // there was a no such directory
            return new RemoteLs(pURI, toDirectory(pURI, "/"), NO_FILE);
        }

        // convert common prefix & directories (marker psuedo folders)
        // to a unique list in a single sorted array
        // which is also sorted by paths
        RemoteFile targetFile = pFiles.remove(0);

        // Set when a directory entry moves from the files into pDirs, which means pDirs must be
        // sorted again.
        boolean dirsChanged = false;
        // if duplicate prefix or directory smeq paths found, remove
        for(int i=pFiles.size()-1; i>=0; i--)
        {
            // Directory entries among the files, such as placeholder objects listed as files, join
            // the prefix directories so all folders are grouped ahead of the files.
            if(pFiles.get(i).getFileInfo().isDirectory())
            {
                // only added once
                pDirs.add(pFiles.remove(i));
                dirsChanged = true;
            }
            else if(i<pFiles.size()-1)
            {
                // Only neighbours are compared, so duplicates are removed only when the input is
                // sorted. Example: after the target is removed, [a, a, d/]; at i=2, d/ moves to
                // pDirs; at i=1 there is no next element left; at i=0 the two a entries match and
                // one is removed, leaving [a].
                if(pFiles.get(i).getURI().equals(pFiles.get(i+1).getURI()))
                    pFiles.remove(i);
            }
        }

        // The list is rebuilt from a sorted array because the moved directories were appended
        // after the prefix directories, out of path order.
        if (dirsChanged)
        {
            RemoteFile[] dirs = pDirs.toArray(new RemoteFile[pDirs.size()]);
            // what happens if some prefixes and folder meq.
            // merge them in the same array and sort files again
            Arrays.sort(dirs, new RemoteFile.ByPath());
            // pDirs is cleared before being replaced with a fixed-size view of the sorted array,
            // so the caller's list ends up empty.
            pDirs.clear();
            pDirs = Arrays.asList(dirs);
        }

        // Directories come first, then files, each group in path order; the target entry removed
        // above is passed on its own.
        List<RemoteFile> result = new ArrayList<RemoteFile>(pDirs.size() + pFiles.size());
        result.addAll(pDirs);
        result.addAll(pFiles); // already sorted

        return new RemoteLs(pURI, targetFile, result);
    }

    /**
     * Overridable hook; the default only logs and asks the session whether the key exists as a
     * directory.
     */
    protected boolean directoryExists(String pBucket,
            String pPath) throws IOException, E
    {
        if (sLog.isTraceEnabled())
        {
            sLog.trace("directoryExists for bucket <" + pBucket + ">, path <" + pPath + ">");
        }
        return getSession().directoryExists(pBucket, pPath);
    }
    
    /**
     * Check if a folder exists in user storage space.
     * 
     * @param pBucket
     * @param pPath
     * 
     * @return True if a folder exists.
     * 
     * @throws BrowseException
     */
    protected boolean doDirectoryExists(final String pBucket,
            final String pPath) throws BrowseException
    {
        // Wrapped in a Callable so the existence check goes through executeWithRetry like the
        // other store calls.
        Callable<Boolean> call = new Callable<Boolean>()
        {
            @Override
            public Boolean call() throws IOException, E
            {
                return directoryExists(pBucket, pPath);
            }
        };

        try
        {
            return executeWithRetry(call).booleanValue();
        }
        catch (Exception e)
        {
            // Any failure, checked or not, is converted by toBrowseException with the operation
            // name.
            throw toBrowseException("doDirectoryExists", e);
        }
    }

    protected boolean parentDirectoryExists(
            String pBucket,
            String pPath) throws BrowseException
    {
        // Example: "a/b/c" gives parent "a/b" or "a/b/", which the next line normalises to "a/b/"
        // so the check asks about the directory placeholder key.
        String parent = RemoteFile.parentFromUnixPath(pPath);
        parent = parent == null || parent.endsWith("/") ? parent : parent + '/';
        return doDirectoryExists(pBucket, parent);
    }

    /**
     * Return list of files and directories in a remote folder.
     * 
     * @param pURI Path to a local or remote folder.
     * @param pExcludeSubDirectories If false, will hierarchically scan content of folders.
     * @param pPartial If true partial files are excluded.
     * 
     * @return Remote directory content listing.
     * 
     * @throws IOException
     * @throws E
     * @throws BrowseException
     */
    protected RemoteLs listIn(
            URI pURI,
            boolean pExcludeSubDirectories,
            boolean pMetaData,
            boolean pPartial) throws IOException, E, BrowseException
    {
        // Full listing: no start marker, NO_LIMIT entries, and a complete listing instead of a
        // single page.
        return listIn(pURI, pExcludeSubDirectories, pMetaData, pPartial, null, NO_LIMIT, true);
    }

    /**
     * Return list of files and directories in a remote folder, limited by given markers.
     * 
     * @param pURI
     * @param pExcludeSubDirectories
     * @param pPartial
     * @param pMarker
     * @param pMaxFiles
     * @return
     * @throws IOException
     * @throws E
     * @throws BrowseException
     */
    protected RemoteLs listIn(
            URI pURI,
            boolean pExcludeSubDirectories,
            boolean pMetaData,
            boolean pPartial,
            String pMarker,
            int pMaxFiles,
            boolean pCompleteListing) throws IOException, E, BrowseException
    {

        // Both an empty bucket, which lists the buckets, and an empty key, which is the bucket
        // root, are accepted here.
        Browsable.BucketAndKey bn = getBucketAndKey(pURI, true, true);
        String bucket = bn.getBucket();
        String path = bn.getKey();

        if (sLog.isTraceEnabled())
        {
            sLog.trace("listIn for bucket <" + bucket + ">, path <" + path + ">");
        }
        
        // Files and directories are built against a base URI that already holds "bucket/", so
        // entry paths are keys below it.
        URI baseURI = createBaseURI(pURI, bucket);
        String uriPath = pURI.getPath();

        // No bucket means the account root, whose children are the buckets themselves.
        if (bucket == null || bucket.length() == 0)
        {
            // no bucket: list the buckets themselves
            if (!pExcludeSubDirectories)
            {
                throw new IllegalArgumentException(
                        "In depth listing of multiple buckets at once is not supported");
            }
            // Each bucket becomes a "/name/" directory entry; the target is a directory built from
            // the URI path with default permissions and time 0.
            BUCKET[] buckets = getSession().listBuckets();
            List<RemoteFile> r = toDirectories(baseURI, buckets);

            return new RemoteLs(pURI, new RemoteFile(
                    pURI, FileInfo.Default.asDirectory(getDirectoryPermissions(uriPath), 0)), r);
        }

        // The hook runs only once a bucket name is known, before any object in it is read.
        checkBucketAccess(bucket);

        // A key with no trailing '/' may still name a directory; it is tried as a file first and
        // as a directory second.
        boolean isDir = path == null || path.length() == 0 || path.charAt(path.length() - 1) == '/';

        if (!isDir)
        {
            // An exact key match wins over a directory with the same name, and the result has that
            // file as target and no children.
            OBJECT o = doFileExists(bucket, path, pMetaData);
            if (o != null)
                return new RemoteLs(pURI, toFile(baseURI, o), NO_FILE);
        }

        // An empty key asks about the bucket root itself.
        boolean gotDirectory = doDirectoryExists(bucket, path);
        if (gotDirectory)
        {
            // Example: "a/b" exists only as directory "a/b/": the slash is added to both the key
            // and the URI path, so the later check of the first entry against uriPath can match
            // the placeholder.
            if (!isDir)
            {
                // directory entry around with no '/'
                path = path + "/";
                uriPath = uriPath + "/";
            }
            // uses list bucket if recursive, list directory otherwise
            Browsable.BrowseResult<OBJECT> stoc = 
                    pExcludeSubDirectories
                    ? getSession().listDirectory(bucket, path, pMetaData, pPartial, pMarker, pMaxFiles, pCompleteListing)
                    : getSession().listBucket(bucket, path, pMetaData, pPartial, pMarker, pMaxFiles, pCompleteListing);

            // Objects can be null here; only the trace line guards against that.
            OBJECT[] s3Objs = stoc.getObjects();

	        // get all objects and prefixes
	        if (sLog.isTraceEnabled())
	        {
	            sLog.trace("=== Objects : "
	                    + (s3Objs == null ? "" : Arrays.toString(s3Objs)));
                sLog.trace("=== Prefixes: " + Arrays.toString(stoc.getCommonPrefixes()));
	        }
	
	        // Convert Objects to Respective RemoteFile Objects
            Map<String, RemoteFile> dirs = toDirectories(baseURI, stoc.getCommonPrefixes());
            // The listing's own prefixes seed toFiles, so those directories are not added again
            // when parents are synthesised.
            List<RemoteFile> files = toFiles(baseURI, path, false, s3Objs, stoc.getCommonPrefixes(), pMarker);
	
	        // copy directory time stamps when meta-data is requested
	        if (pMetaData)
	            copyDirectoryTs(s3Objs, dirs);

	        // first object could be the directory in stored listing
            boolean currUnknown = path == null || path.length() == 0;
	        // For a non-empty key the first entry is checked: if it is the directory placeholder
	        // itself it becomes the target, otherwise a synthetic directory is put in front.
	        if(!currUnknown)
	        {
	            currUnknown = true;
	            // Compares full paths, so it only matches when uriPath carries the same trailing
	            // '/' that the placeholder key has.
	            if (files.size() > 0)
	                currUnknown = !files.get(0).getPath().equals(uriPath);
	    
	            if(currUnknown && files.size() == 0 && dirs.size() == 0 && !gotDirectory)
	            {
	                throw new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY,
	                		"File or Directory not found: " + pURI.getPath());
	            }
	        }
	        // root isn't part of the result.
	        // for down levels, need to add it as meta will dropped if not.
            if (currUnknown)
            {
                // only requires a path
                RemoteFile root = toDirectory(baseURI, path);
                // Inserted at index 0 because mergeLsResult always takes the first file entry as
                // the listing target.
                files.add(0, root);
            }
	        // Prefix directories keep the order in which toDirectories first saw them until
	        // mergeLsResult sorts them.
	        RemoteLs result = mergeLsResult(pURI, new ArrayList<RemoteFile>(dirs.values()), files);
            // The session's last key becomes the next marker; when it is null, remoteRm takes the
            // listing as its final page.
            result.setNextMarker(stoc.getPriorLastKey());

	        return result;
        }
        else
        {
            // neither a file nor a directory exists with this path
            throw new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY,
            		"File or directory not found: " + pURI.getPath());
        }
    }

    protected RemoteLs doListIn(final URI pUri,
            final boolean pExcludeSubDirectories,
            final boolean pMetaData,
            final boolean pPartial)
            throws BrowseException
    {
        // Full listing without a marker or limit, as in the four-argument listIn.
        return doListIn(pUri, pExcludeSubDirectories, pMetaData, pPartial, null, NO_LIMIT, true);
    }
            
    /**
     * Arguments are final so the anonymous Callable can capture them for executeWithRetry.
     */
    protected RemoteLs doListIn(final URI pUri,
            final boolean pExcludeSubDirectories,
            final boolean pMetaData,
            final boolean pPartial, 
            final String pMarker,
            final int pMaxFiles, 
            final boolean pCompleteList)
            throws BrowseException
    {
        Callable<RemoteLs> call = new Callable<RemoteLs>()
        {
            @Override
            public RemoteLs call() throws IOException, E, BrowseException
            {
                return listIn(pUri, pExcludeSubDirectories, pMetaData,
                        pPartial, pMarker, pMaxFiles, pCompleteList);
            }
        };

        try
        {
            return executeWithRetry(call);
        }
        catch (Exception e)
        {
            // Every failure, including one thrown as a BrowseException by listIn, is passed
            // through toBrowseException before being rethrown.
            BrowseException bex = toBrowseException("doListIn", e);
            if (bex.getBrowseErrCode() == BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY)
            {
            }
            throw bex;
        }
    }

    /**
     * True when no filter set is given or its partial suffix is null or empty; the value is passed
     * as listIn's pPartial argument.
     */
    private boolean isListPartial(FileSet pFilters)
    {
        return pFilters == null
                || pFilters.getPartialSuffix() == null
                || pFilters.getPartialSuffix().length() == 0;
    }
    
    @Override
    public void remoteMv(URI[] pSources, URI pDest) throws BrowseException
    {
        // NOTE: explicitly not used 
        // See createRemoteMv override
        throw new UnsupportedOperationException("Please use the asynchronous version of remoteMv");
    }

    @Override
    public void remoteCp(URI[] pSources, URI pDest) throws BrowseException
    {
        // NOTE: explicitly not used 
        // See createRemoteCp override
        throw new UnsupportedOperationException("Please use the asynchronous version of remoteCp");
    }

    /**
     * Remote list directory content, filtered with the given file set.
     * 
     * @param pUri
     * @param pFilters
     * 
     * @return
     * 
     * @throws BrowseException
     */
    @Override
    public RemoteLs remoteLs(URI pUri, FileSet pFilters) throws BrowseException
    {
        RemoteLs result = null;

        try
        {
            // One level only and no metadata; the file set is applied to the listing afterwards.
            result = doListIn(pUri, true, false, isListPartial(pFilters));
        }
        catch(Exception e)
        {
            handleException("remoteLs", e);
        }

        return result.filter(pFilters);
    }

    /**
     * Remote list directory content, one page at a time starting after the given marker.
     * 
     * @param pUri
     * @param pMarker
     * @param pRecursive
     * @param pMeta
     * @return
     * @throws BrowseException
     */
    @Override
    public RemoteLs remoteLsBatch(URI pUri, String pMarker, boolean pRecursive,
            boolean pMeta)
            throws BrowseException
    {
        RemoteLs result = null;
        try
        {
            // Recursion is inverted into the exclude-subdirectories flag. Passing false for a
            // complete listing asks for a single page starting after pMarker, and the page's next
            // marker tells the caller whether to call again.
            result = doListIn(pUri, !pRecursive, pMeta, true, pMarker,
                    NO_LIMIT, false);
        }
        catch(Exception e)
        {
            handleException("remoteLsBatch", e);
        }

        return result;
    }

    // uses list obj
    @Override
    public RemoteLs remoteStat(URI pURI, boolean pMeta) throws BrowseException
    {
        // The public form always throws when the path is missing, so its listing is never null.
        return remoteStat(pURI, pMeta, true).getRemoteLs();
    }

    /**
     * Internal stat.
     * 
     * @param pURI
     * @param pMetaDataRequested
     * @param pThrowIfNull
     * 
     * @return
     * 
     * @throws BrowseException
     */
    private InternalStat remoteStat(URI pURI,
            boolean pMetaDataRequested,
            boolean pThrowIfNull)
            throws BrowseException
    {
        // Handle pUri
        Browsable.BucketAndKey bn = getBucketAndKey(pURI, true, true);
        // The bucket can be empty and the key empty or null, because both were accepted above.
        String bucket = bn.getBucket();
        String path = bn.getKey();
        if (sLog.isDebugEnabled())
            sLog.debug("remoteStat [" + pURI + "], bucket [" + bucket + "], key [" + path +"]");

        // An account-root stat gives a "/" directory with default permissions and time 0, without
        // calling the store.
        if (bucket == null || bucket.length() == 0)
        {
            // no bucket: root directory
            return new InternalStat(new RemoteLs(pURI,
                    RemoteFile.asDirectory(
                            pURI, "/", getDirectoryPermissions("/"), 0l), NO_FILE));
        }

        // Checked before any object lookup, so a rejected bucket fails before a store call.
        checkBucketAccess(bucket);        
        URI baseURI = createBaseURI(pURI, bucket);

        OBJECT obj = null;
        // An empty or null key skips the file lookup and falls through to the directory check of
        // the bucket root.
        if (path != null && path.length() > 0)
            obj = doFileStat(bucket, path, pMetaDataRequested);

        // A file wins over a directory of the same name, as in listIn.
        if (obj != null)
            return new InternalStat(new RemoteLs(pURI, toFile(baseURI, obj), NO_FILE), obj);
        else if (doDirectoryExists(bucket, path))
        {
            RemoteFile dir = toDirectory(baseURI, path);
            if (pMetaDataRequested)
            {
                // Metadata of a directory is read from its placeholder object, whose key always
                // ends in '/', and its timestamps are copied onto the directory entry.
                OBJECT properties = doGetProperties(bucket, ensureDirectoryPath(path));
                dir.getFileInfo().setStatTimes(getTimeStamps(properties));
            }
            return new InternalStat(new RemoteLs(pURI, dir, NO_FILE));
        }
        else
        {
            // Missing paths either throw NO_SUCH_FILE_OR_DIRECTORY or return an empty
            // InternalStat, as chosen by pThrowIfNull.
            if (pThrowIfNull)
            {
                throw new BrowseException(
                        BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY,
                        "File or directory not found: " + path);
            }
            return new InternalStat();
        }
    }

    /**
     * Return directory content detailed list, including recursive sub-folders.
     * 
     * @param pURI
     * @param pFilters
     * 
     * @return Remote folder detailed content.
     * 
     * @throws BrowseException
     */
    @Override
    public RemoteLs remoteDu(URI pURI, FileSet pFilters) throws BrowseException
    {
        RemoteLs result = null;

        try 
        {
            // Recursive listing (false for exclude-subdirectories), without metadata, then
            // filtered like remoteLs.
            result = doListIn(pURI, false, false, isListPartial(pFilters));
        } 
        catch (Exception e)
        {
            handleException("remoteDu", e);
        }
        
        return result.filter(pFilters);
    }

    /**
     * Utility method to return the real path of an S3 folder, which is a path or /.
     * 
     * @param pPath
     * 
     * @return pPath followed by / if does not ends already with /.
     */
    protected String getNewFolderRealPath(String pPath)
    {
        // Example: "photos" becomes "photos/" while "photos/" is returned unchanged; a null or
        // empty path throws.
        if(pPath==null || pPath.length()==0) throw new IllegalArgumentException(
                "Null or empty path not allowed. Received: " + pPath);
        if(pPath.charAt(pPath.length()-1)!='/') pPath+='/';
        return pPath;
    }


    /**
     * Check if a file exists on remote storage.
     * 
     * @param pBucket
     * @param pPath File path.
     * @param pMeta True if file meta-data
     * 
     * @return
     * 
     * @throws BrowseException
     */
    protected OBJECT fileExists(
            String pBucket,
            String pPath, 
            boolean pMeta)
            throws BrowseException
    {
        // Overridable lookup that checks for a regular file object under the exact key.
        if (sLog.isTraceEnabled())
        {
            sLog.trace("fileExists for bucket <" + pBucket + ">, path <" + pPath + ">");
        }
        if (pBucket == null || pBucket.length() == 0)
        {
            throw new IllegalArgumentException("Null or empty bucket not allowed.");
        }
        // Handle null (root) & trailing slash before calling API
        if (pPath == null)
            return null;
        // One trailing '/' is stripped first, so "a/b/" is looked up as "a/b"; a key that was only
        // "/" becomes empty and returns null.
        if (pPath.length() > 0 && pPath.charAt(pPath.length() - 1) == '/')
            pPath = pPath.substring(0, pPath.length() - 1);

        if (pPath.length() == 0)
            return null;
        Browsable.BrowseResult<OBJECT> br = null;
        try
        {
            // A prefix listing capped at one object and asked as a single page, because it can
            // find a key without a separate metadata request.
            br = mSession.listBucket(pBucket, pPath, pMeta, true, null, 1, false);
        }
        catch(Exception e)
        {
            BrowseException ex = toBrowseException("fileExists", e);
            // Only missing-file and missing-parent errors mean the key does not exist; every other
            // error is rethrown.
            if(ex.getBrowseErrCode()!=BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY && 
                ex.getBrowseErrCode()!=BrowseErrCode.NO_PARENT_DIRECTORY)
            {
                throw ex;
            }
            return null;
        }
    	// returned objects may contain objects after requested path for
    	// given partial marker.
        OBJECT o = br.getObjects().length>0 ? br.getObjects()[0] : null;
    	// The prefix listing can return a longer key first, e.g. "docs/readme.md" for
    	// "docs/readme", so only an exact key match counts as found.
    	if(o!=null && getKey(o).equals(pPath)) return o;
    	return null;
    }

    /**
     * Stat provided file by adding missing meta when needed.
     * @param pObject
     * @return
     * @throws BrowseException
     */
    protected OBJECT fileStat(OBJECT pObject) throws BrowseException
    {
        // Hook for adding metadata that a listing lacks; it may receive null from fileExists and
        // then must return null.
        return pObject;
    }

    /**
     * Check if a file exists on remote storage, with execution error handling.
     *
     * @param pBucket
     * @param pPath
     * @param pMeta True if last modified is required.
     *
     * @return RemoteFile if exists, null otherwise.
     *
     * @throws BrowseException
     */
    protected OBJECT doFileExists(
            final String pBucket,
            final String pPath,
            final boolean pMeta)
            throws BrowseException
    {
        // Wrapped so the lookup shares the retry and error mapping of the other do* methods.
        Callable<OBJECT> call = new Callable<OBJECT>()
        {
            @Override
            public OBJECT call() throws BrowseException
            {
                return fileExists(pBucket, pPath, pMeta);
            }
        };

        try
        {
            return executeWithRetry(call);
        }
        catch (Exception e)
        {
            throw toBrowseException("doFileExists", e);
        }
    }

    /**
     * Stat a file on remote storage, with execution error handling.
     * 
     * @param pBucket
     * @param pPath
     * @param pMeta True if last modified is required.
     * 
     * @return RemoteFile if exists, null otherwise.
     * 
     * @throws BrowseException
     */
    protected OBJECT doFileStat(
            final String pBucket,
            final String pPath, 
            final boolean pMeta)
            throws BrowseException
    {
        Callable<OBJECT> call = new Callable<OBJECT>()
        {
            @Override
            public OBJECT call() throws BrowseException
            {
                // Lookup and enrichment run in the same retried call, so a failure in fileStat
                // also retries the lookup.
                return fileStat(fileExists(pBucket, pPath, pMeta));
            }
        };
        
        try
        {
            return executeWithRetry(call);
        }
        catch (Exception e)
        {
            throw toBrowseException("doStatFile", e);
        }
    }

    /**
     * Handles object properties code.
     * 
     * @param pBucket Bucket object is in
     * @param pPath Path of the object
     * 
     * @return Object properties as returned by the session.
     * 
     * @throws BrowseException On remote or local failure.
     */
    protected OBJECT doGetProperties(String pBucket, String pPath)
            throws BrowseException
    {
        try
        {
            // This call does not go through executeWithRetry, so it is tried once.
            return getSession().getObjectProperties(pBucket, pPath);
        }
        catch (Exception e)
        {
            throw toBrowseException("doGetProperties", e);
        }
    }

    /**
     * Returns false without creating anything when the bucket already answers as a directory or
     * appears among the listed buckets; only a successful createBucket returns true.
     */
    private boolean doCreateBucket(final String pBucket, final String pLocation)
            throws BrowseException
    {
        Callable<Boolean> call = new Callable<Boolean>()
        {
            @Override
            public Boolean call() throws Exception
            {
                try
                {
                    // An empty key checks whether the bucket root is reachable.
                    if (doDirectoryExists(pBucket, ""))
                    {
                        return Boolean.FALSE;
                    }
                }
                catch (Exception e)
                {
                    // A failed check is only logged, because the bucket listing below gives a
                    // second answer.
                    sLog.warn("Error calling directoryExist for [" + pBucket + "]" + e);
                }

                // ensure bucket does not exists
                BUCKET[] bb = mSession.listBuckets();
                // Exact name match against every bucket the session lists.
                for (int i = 0; i < bb.length; i++)
                {
                    if (pBucket.equals(getBucketName(bb[i])))
                    {
                        return Boolean.FALSE;
                    }
                }

                // The location comes from the URI's "bucket-location" option and may be null; the
                // two extra arguments are passed as null.
                mSession.createBucket(pBucket, pLocation, null, null);
                return Boolean.TRUE;
            }
        };

        try
        {
            return executeWithRetry(call).booleanValue();
        }
        catch (Exception e)
        {
            handleException("createBucket", e);
        }

        return false;
    }
    
    /**
     * Returns false when the directory exists already and true once its placeholder upload has
     * been attempted; missing parents are created first when pCreateParents allows it.
     */
    protected boolean doMkdir(final String pBucket, final String pPath,
            final boolean pCreateParents, final StatTimes pStamps)
            throws BrowseException
    {
        if(sLog.isDebugEnabled()) sLog.debug("doMkdir [" + pBucket + ", " + pPath 
                + "], create-parent: " + pCreateParents);
        // Any key form is accepted, because fileExists strips a trailing '/' before the
        // exact-match lookup.
        OBJECT file = doFileExists(pBucket, pPath, false);
        
        if (file != null)
        {
            // A file with the same name blocks the directory, and this is reported with the
            // NO_PARENT_DIRECTORY code.
            throw new BrowseException(BrowseErrCode.NO_PARENT_DIRECTORY,
                    "A file already exists with path: " + S3BaseBrowseSession.this.getKey(file));
        }
        // An existing directory is not an error: mkdir reports false and writes nothing.
        if (doDirectoryExists(pBucket, pPath))
        {
            // folder exists. Return canceled.
            return false;
        }
        // A null key is never created and ends in the NO_PARENT_DIRECTORY error below.
        if(pPath!=null)
        {
            // create all parents recursively if not exists
            boolean parentDirExists = parentDirectoryExists(pBucket, pPath);
            if (!parentDirExists)
            {
                if (!pCreateParents)
                {
                    throw new BrowseException(
                            BrowseErrCode.NO_PARENT_DIRECTORY,  "No parent directory for: " + pPath);
                }
                // Example: "a/b/c" with only "a/" existing: "a/b/" is created first by this
                // recursion, then "a/b/c/" by the upload below.
                String parent = RemoteFile.parentFromUnixPath(pPath);
                parent = parent == null || parent.endsWith("/") ? parent : parent + '/';
                // Recursion always allows parents, so a deep path is created top-down until an
                // existing ancestor is met.
                doMkdir(pBucket, parent, true, pStamps);
    	    }

	        Callable<OBJECT> call = new Callable<OBJECT>()
	        {
	            @Override
	            public OBJECT call() throws Exception
	            {
	                // The placeholder key always ends in '/', which is how every other method
	                // recognises a directory.
	                String realPath = S3BaseBrowseSession.this.getNewFolderRealPath(pPath);
	                checkBucketAccess(pBucket);
	                // Timestamps from pStamps become object metadata; ensureDirectoryMetadata lets
	                // a subclass adjust them before the upload.
	                Map<String, Object> metadata = StorageMetaData.toMetaData(pStamps, null);
	                metadata = ensureDirectoryMetadata(metadata);
	                // The placeholder is an empty object of length 0.
	                return mSession.upload(pBucket, realPath,
                            new ByteArrayInputStream(new byte[0]),
                            0L, null, metadata);
	            }
	        };
	
	        try
	        {
	            executeWithRetry(call);
	        }
	        catch (Exception e)
	        {
	            handleException("remoteMkdir", e);
	        }
            // True is returned once the upload call is made, without reading back the stored
            // object.
            return true;
        }
        throw new BrowseException(BrowseErrCode.NO_PARENT_DIRECTORY,
            "No bucket found with this name: " + pBucket);
    }
    
    @Override
    public boolean remoteMkdir(URI pURI, boolean pCreateParents, final StatTimes pStamps)
            throws BrowseException
    {
        // An empty key is accepted and means the bucket itself.
        Browsable.BucketAndKey bn = getBucketAndKey(pURI, false, true);
    	final String bucket = bn.getBucket();
    	String path = bn.getKey();
        // An empty key creates the bucket and does not create a folder in it.
        if(path.length()==0)
        {
            // creating bucket...
            BrowseOptions opts = new BrowseOptions();
            // The location is read from the URI's options.
            String location = opts.getOption(pURI, "bucket-location");
            return doCreateBucket(bucket, location);
        }
        return doMkdir(bucket, path, pCreateParents, pStamps);
    }

    /**
     * Remote delete.
     * 
     * @throws BrowseException
     */
    @Override
    public void remoteRm(URI pURI, final boolean pForce) throws BrowseException
    {
        // Same URI rules as remoteMkdir: an empty key targets the whole bucket.
        Browsable.BucketAndKey bn = getBucketAndKey(pURI, false, true);
    	final String bucket = bn.getBucket();
    	String path = bn.getKey();

        // Throws when nothing exists at the URI, so a missing path fails before any delete.
        InternalStat stat = remoteStat(pURI, false, true);
        final RemoteLs result = stat.getRemoteLs();
        if (sLog.isDebugEnabled())
            sLog.debug("RemoteRm [" + pURI.getPath() + "] is a directory [" + result.isDirectory() + "]");
        try
        {
            // A regular file is removed by its own key in one retried call.
            if (!result.isDirectory())
            {
                Callable<Void> call = new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        // The key is taken from the stat's target URI and not from the request, so
                        // a name that resolved to a file is deleted by the file's real key.
                        mSession.deleteObject(bucket, getBucketAndKey(result
                                .getTargetFile().getURI(), false, false)
                                .getKey());
                        return null;
                    }
                };

                executeWithRetry(call);
                // no need for sudofolder
                return;
            }

            // The first page of a recursive listing without metadata serves both the emptiness
            // check and the first delete batch.
            RemoteLs rls = remoteLsBatch(pURI,null,true,false);
            // Without force, any entry in the first page stops the delete before anything is
            // removed.
            if (!pForce && rls.getRemoteFiles().length > 0)
            {
                throw new BrowseException(BrowseErrCode.DIRECTORY_NOT_EMPTY,
                        "Directory [" + result.getTargetFile().getURI() + "] contains files.");
            }
            // list and delete operation can run in parallel.
            // start deletion of page by page while listing continues.
            if(rls.getNextMarker()==null)
            {
                // only one page, do not spawn parallel delete
                deleteObjects(rls.getRemoteFiles());
            }
            else
            {
                // parallel list and delete, continue listing page forward
                BatchDelete batchDelete = new BatchDelete(BATCH_DELETE_QUEUE_SIZE);
                // Each loop pass queues the current page, then lists the next page from its
                // marker; put blocks when the delete queue is full.
                while(rls!=null)
                {
                    if(rls.getRemoteFiles().length>0)
                    {
                        if(sLog.isTraceEnabled()) 
                            sLog.trace("Queuing deletion of [" + rls.getRemoteFiles().length + "] files");
                        // The job is only built here; a worker runs it after taking it from the
                        // queue.
                        CallableJob<Void> del = doDeleteObjects(rls.getRemoteFiles());
                        // Blocks while the queue holds BATCH_DELETE_QUEUE_SIZE pages. With the
                        // default of 1, one page is being deleted, one waits, and listing pauses
                        // until a worker takes it.
                        batchDelete.getQueue().put(del);
                    }
                    // A null next marker marks the last page and ends the loop.
                    rls = rls.getNextMarker()!=null ? 
                            remoteLsBatch(pURI, rls.getNextMarker(), true, false) : null;
                }
                // The bucket or placeholder deletion below runs only after this call has been made
                // for every worker.
                batchDelete.setLsFinished();
            }
            
            if (sLog.isDebugEnabled())
                sLog.debug("RemoteRm deleted content of directory [" + 
                        result.getTargetFile().getURI() + "]");

            // An empty key means the bucket itself is removed once its contents have been deleted.
            if(path.length()==0)
            {
                // empty key: delete the bucket itself
                Callable<Void> call = new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        mSession.deleteBucket(bucket, false);
                        return null;
                    }
                };

                executeWithRetry(call);
            }
            else
            {
                // delete the directory placeholder object
                Callable<Void> call = new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        // The placeholder key always ends in '/', so a directory whose name
                        // resolved without a slash is removed under its real key.
                        mSession.deleteObject(bucket, ensureDirectoryPath(
                                getBucketAndKey(result
                                .getTargetFile().getURI(), false, false)
                                .getKey()));
                        return null;
                    }
                };
    
                executeWithRetry(call);
            }
        }
        catch (Exception e)
        {
            handleException("remoteRm", e);
        }
    }

    /**
     * Delete a set of objects at once.
     *
     * @param pRemoteFiles
     * @throws Exception
     */
    protected void deleteObjects(RemoteFile[] pRemoteFiles) throws Exception
    {
        // Walks the array backwards, so in a path-sorted page an entry such as "a/x" is deleted
        // before its folder placeholder "a/".
        for (int i=pRemoteFiles.length-1; i>=0; i--)
        {
            RemoteFile fi = pRemoteFiles[i];
            Browsable.BucketAndKey bucketAndKey = getBucketAndKey(fi.getURI(), false, false);
            // One call per entry, each with its own bucket and key, none of them through
            // executeWithRetry.
            mSession.deleteObject(bucketAndKey.getBucket(), bucketAndKey.getKey());
        }
    }
    
    /**
     * Asynchronously delete a set of objects at once.
     *
     * @param pRemoteFiles
     * @throws Exception
     */
    protected CallableJob<Void> doDeleteObjects(final RemoteFile[] pRemoteFiles) throws Exception
    {
        if(sLog.isDebugEnabled()) sLog.debug("Initializing delete of [" 
                + pRemoteFiles.length + "] files.");
        Callable<Void> call = new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                deleteObjects(pRemoteFiles);
                return null;
            }
        };
        // The returned job is not started; a FileDeleteJob runs it from the queue.
        return new CallableJob<Void>(call);
    }

    /**
     * Create asynchronous MV action.
     *
     * @param pSources
     * @param pDest
     *
     * @return
     * @throws BrowseException
     */
    @Override
    @SuppressWarnings("unchecked")
    public BrowseAction<Void> createRemoteMv(URI[] pSources, URI pDest)
            throws BrowseException
    {
        // Executor and session are picked now, but doCopy only runs when the CompositeAction calls
        // mv, so all checks and key resolution are deferred.
        final JobExecutor executor = getBrowseExecutor();
        // Comes from the executing session logic, which may give a shared cached session or a new
        // one.
        final Browsable<BUCKET, OBJECT, E> session = getExeSession("remoteMv");
        final URI[] sources = pSources;
        final URI dest = pDest;

        // Move is a copy with the source deleted, chosen by the true flag passed to doCopy.
        Callable<BrowseAction<Void>[]> mv = new Callable<BrowseAction<Void>[]>()
        {
            public BrowseAction<Void>[] call() throws BrowseException
            {
                return doCopy(executor, session, sources, dest, true);
            }
        };
        // Only a Connectable session is given to the action; otherwise null is passed.
        Connectable connectable = session instanceof Connectable ?
                (Connectable) session : null; 
        CompositeAction<Void, Void> result = 
            new CompositeAction<Void, Void>(getBrowseExecutor(), connectable, mv);
        return result;
    }

    /**
     * Create asynchronous CP action.
     *
     * @param pSources
     * @param pDest
     *
     * @return
     * @throws BrowseException
     */
    @Override
    @SuppressWarnings("unchecked")
    public BrowseAction<Void> createRemoteCp(URI[] pSources, URI pDest)
            throws BrowseException
    {
        // Same construction as createRemoteMv except for the false delete-source flag.
        Browsable<BUCKET, OBJECT, E> session = getExeSession("remoteCp");
        final JobExecutor executor = getBrowseExecutor();
        final Browsable<BUCKET, OBJECT, E> finalSession = session;
        final URI[] sources = pSources;
        final URI dest = pDest;

        Callable<BrowseAction<Void>[]> cp = new Callable<BrowseAction<Void>[]>()
        {
            public BrowseAction<Void>[] call() throws BrowseException
            {
                return doCopy(executor, finalSession, sources, dest, false);
            }
        };

        Connectable connectable = session instanceof Connectable ?
                (Connectable) session : null; 
        CompositeAction<Void, Void> result = 
            new CompositeAction<Void, Void>(executor, connectable, cp);
        return result;
    }

    /**
     * Returns one action per source key, in the same order as the keys, or null when there are no
     * sources or no destination. Validation and destination-existence checks run here, but the
     * actual copies run when the actions run.
     */
    @SuppressWarnings("unchecked")
    protected BrowseAction<Void>[] doCopy(JobExecutor pExecutor,
                                          Browsable<BUCKET, OBJECT, E> pSession,
                                          URI[] pSources,
                                          URI pDest,
                                          final boolean pDelSrc)
            throws BrowseException
    {
        // nothing to recover.
        if (pSources == null || pSources.length == 0 || pDest == null)
        {
            return null;
        }

        // making sure these are validate URI
        Browsable.BucketAndKey dstBn = getBucketAndKey(pDest, false, false);
        // Only the first source is resolved here; the others are checked against its bucket in the
        // loop below.
        Browsable.BucketAndKey srcBn = getBucketAndKey(pSources[0], false, false);

        // making sure bucket access is allowed
        checkBucketAccess(srcBn.getBucket());
        // Destination access is checked only when its bucket differs from the source bucket.
        if (!srcBn.getBucket().equals(dstBn.getBucket()))
        {
            checkBucketAccess(dstBn.getBucket());
        }

        String dstKey = dstBn.getKey();
        if (sLog.isTraceEnabled())
        {
            sLog.trace("doCopy from [" + srcBn + "] to [" + dstBn + "] move [" + pDelSrc + "]");
        }

        // internalIsDirectory is used so a subclass's isDirectory override cannot change how a
        // trailing '/' is read here.
        boolean destIsDir = internalIsDirectory(dstBn.getKey());
        // Does not throw for a missing destination; a null listing below means nothing exists
        // there yet.
        InternalStat destStat = remoteStat(pDest, false, false);
        RemoteLs dest = destStat.getRemoteLs();
        // A destination named without '/' that is really a directory gets the slash, so child keys
        // are appended beneath it.
        if (!destIsDir && dest != null && dest.isDirectory())
        {
            destIsDir = true;
            dstKey = dstKey + '/';
        }
        
        // A single source may be copied as a file; a single directory source falls through to the
        // per-object copy below.
        if (pSources.length == 1)
        {
            boolean srcIsDir = internalIsDirectory(srcBn.getKey());
            // A source key without '/' still counts as a directory if a placeholder with that name
            // exists.
            if(!srcIsDir && doDirectoryExists(srcBn.getBucket(),srcBn.getKey()) )
            {
                srcIsDir = true;
            }

            if (!srcIsDir)
            {
                // Makes sure the source exists, throwing NO_SUCH_FILE_OR_DIRECTORY otherwise.
                remoteStat(pSources[0], false, true);
                // Compared as whole URIs, so two spellings of the same key are not caught here.
                if (pSources[0].equals(pDest))
                {
                    String op = pDelSrc ? "Move" : "Copy";
                    throw new BrowseException(BrowseErrCode.IO_ERROR, op+": destination and source could not be the same");
                }
                if (destIsDir)
                {
                    // Example: source "docs/a.txt" to destination "backup/" gives destination key
                    // "backup/a.txt".
                    dstKey = dstKey + getBaseName(srcBn.getKey());
                }

                BrowseAction<Void> result = null;
                try
                {
                    if (pDelSrc)
                    {
                        // A move never overwrites. The existence lookup runs only when the
                        // destination is a directory or the stat found something there, and then
                        // checks the final key.
                        if ((destIsDir || (dest != null)) &&
                            getSession().getObjectProperties(dstBn.getBucket(),
                                dstKey) != null)
                        {
                            throw new BrowseException(BrowseErrCode.IO_ERROR,
                                "Destination already exist: " + getLoggableURI(pDest));
                        }
                        if (sLog.isTraceEnabled())
                        {
                            sLog.trace("move action from ["
                                    + srcBn + "] to [" + dstBn + "]");
                        }
                        // The copy and delete are built by the subclass with the session chosen by
                        // the caller, not the main session.
                        result = createMoveAction(pExecutor, pSession, 
                                srcBn.getBucket(), srcBn.getKey(), dstBn.getBucket(), dstKey);
                    }
                    else
                    {
                        if (sLog.isTraceEnabled())
                        {
                            sLog.trace("copy action from ["
                                    + srcBn + "] to [" + dstBn + "]");
                        }
                        result = createCopyAction(pExecutor, pSession, 
                                srcBn.getBucket(), srcBn.getKey(), dstBn.getBucket(), dstKey);
                    }
                }
                catch (Exception e)
                {
                    handleException("doCopy", e);
                }
                // One-element array, so single-file and multi-file copies return the same shape.
                return new BrowseAction[] { result };
            }
        }

        // copy files one by one
        if(!destIsDir && dest!=null)
        {
            // With several sources or a directory source, an existing destination must be a
            // directory.
            throw new BrowseException(BrowseErrCode.IO_ERROR, 
                    "Destination is not a directory: " + getLoggableURI(pDest));
        }

        String dstPath = null;
        try
        {
            // A missing destination is named through newDirectory, whose key is used as the
            // destination folder path; an existing destination keeps its key.
            dstPath = dest==null ? 
                    getKey(newDirectory(dstBn.getBucket(), dstKey)) : dstKey;
        }
        catch(RuntimeException e)
        {
            // cover some api and invalid name returned as null output.
            String msg = e.getMessage();
            if(msg==null) msg = "Error naming directory with: " + dstKey;
            throw new BrowseException(BrowseErrCode.IO_ERROR, "Error: " + msg + " (" + getLoggableURI(pDest) + ")");
        }
        
        // Checked after naming, since the path from newDirectory must end in '/' for child keys to
        // be appended.
        if (!isDirectory(dstPath))
        {
            throw new BrowseException(BrowseErrCode.IO_ERROR,
                    "Destination is not a directory: " + getLoggableURI(pDest));
        }
        final ArrayList<String> srcs = new ArrayList<String>();
        final ArrayList<String> dsts = new ArrayList<String>();

        // Builds two parallel lists, with source key i copied to destination key i.
        for (int i = 0; i < pSources.length; i++)
        {
            Browsable.BucketAndKey bn = getBucketAndKey(pSources[i], false, false);

            // all sources must share the bucket of the first one
            if (!bn.getBucket().equals(srcBn.getBucket()))
            {
                throw new BrowseException(BrowseErrCode.IO_ERROR, 
                                "Sources are not from the same bucket: " +
                                    getLoggableURI(pSources[i]) + ", " + getLoggableURI(pSources[0]));
            }

            // Every source must exist; a missing one throws before any action is created.
            InternalStat stat = remoteStat(pSources[i], false, true);
            String srckey = bn.getKey();
            OBJECT[] osrcs = null;

            // A file source contributes its own object; a directory source contributes every
            // object listed under its prefix.
            if (!stat.getRemoteLs().isDirectory())
            {
                osrcs = newObjectArray(stat.getFile());
            }
            else
            {
                // The slash is needed so the prefix lists only the folder's contents, not siblings
                // such as "photos2/" for "photos".
                if (!srckey.endsWith("/")) srckey += "/";
                try
                {
                    // Full recursive listing with no limit, so large folders are gathered in
                    // memory before any action is created.
                    osrcs = mSession.listBucket(
                            bn.getBucket(), srckey, false, false, null, NO_LIMIT, true).getObjects();
                }
                catch (Exception e)
                {
                    handleException("doCopy", e);
                }
            }

            // single file source goes directly into the destination directory
            if (osrcs.length == 1 && !isDirectory(osrcs[0]))
            {
                // A single non-directory object goes straight into the destination under its base
                // name.
                srcs.add(getKey(osrcs[0]));
                dsts.add(dstPath + getBaseName(getKey(osrcs[0])));
            }
            else
            {
                for (OBJECT o : osrcs)
                {
                    srcs.add(getKey(o));
                    // The destination keeps the path relative to the source folder. Example:
                    // "photos/2020/x.jpg" under "photos/" becomes "2020/x.jpg", and with dstPath
                    // "arch/" the destination is "arch/2020/x.jpg".
                    String childPath = getKey(o).substring(srckey.length());
                    // Removes a leading '/' left over from the prefix split, so the destination
                    // never gets a double slash.
                    if (childPath.length() > 0 && childPath.charAt(0) == '/')
                    {
                        childPath = childPath.substring(1);
                    }
                    dsts.add(dstPath + childPath);
                }
            }
        }

        // Converted to arrays that keep the same index pairing.
        final String[] dstKeys = dsts.toArray(new String[dsts.size()]);
        final String[] srcKeys = srcs.toArray(new String[srcs.size()]);

        // a move never overwrites an existing destination
        if (pDelSrc)
        {
            // Every destination is checked before any action is created, so one existing target
            // stops the whole move.
            for (int i = 0; i < dstKeys.length; i++)
            {
                try
                {
                    if (getSession().getObjectProperties(dstBn.getBucket(),
                        dstKeys[i]) != null)
                    {
                        throw new BrowseException(BrowseErrCode.IO_ERROR,
                            "Destination already exist: " + dstKeys[i]);
                    }
                }
                catch (Exception e)
                {
                    handleException("doCopy", e);
                }
            }
        }
        
        // Sized from the destination list, one slot per key pair.
        BrowseAction<Void>[] result = new BrowseAction[dstKeys.length];
        
        try
        {
            // Actions are created in the order of the collected keys; a failure part-way leaves
            // the later slots null.
            for (int i = 0; i < dstKeys.length; i++)
            {
                if (pDelSrc)
                {
                    if (sLog.isTraceEnabled())
                    {
                        sLog.trace("move action from ["
                                + srcBn.getBucket() + "," + srcKeys[i] + "] to ["
                                + dstBn.getBucket() + "," + dstKeys[i] + "]");
                    }
                    result[i] = createMoveAction(pExecutor, pSession, 
                            srcBn.getBucket(), srcKeys[i], dstBn.getBucket(), dstKeys[i]);
                }
                else
                {
                    if (sLog.isTraceEnabled())
                    {
                        sLog.trace("copy action from ["
                                + srcBn.getBucket() + "," + srcKeys[i] + "] to ["
                                + dstBn.getBucket() + "," + dstKeys[i] + "]");
                    }
                    result[i] = createCopyAction(pExecutor, pSession, 
                            srcBn.getBucket(), srcKeys[i], dstBn.getBucket(), dstKeys[i]);
                }
            }
        }
        catch (Exception e)
        {
            handleException("doCopy", e);
        }
        return result;
    }

    /**
     * To be re-implemented
     */
    protected abstract BrowseAction<Void> createMoveAction(
                JobExecutor pExecutor, 
                Browsable<BUCKET, OBJECT, E> pSession, 
                String pSrcBucket, String pSrcKey, 
                String pDstBucket, String pDstKey)
                    throws IOException, E;

    /**
     * To be re-implemented
     */
    protected abstract BrowseAction<Void> createCopyAction(
                JobExecutor pExecutor, 
                Browsable<BUCKET, OBJECT, E> pSession, 
                String pSrcBucket, String pSrcKey, 
                String pDstBucket, String pDstKey)
                    throws IOException, E;

    /**
     * Remote read.
     * 
     * @param pURI
     * @param pDestBuffer Destination buffer, a new one is allocated if null.
     * @param pOffset Offset.
     * @param pLen Read len.
     * 
     * @return Buffer holding the read bytes.
     * 
     * @throws BrowseException
     */
    @Override
    public DataBuffer remoteRead(URI pURI,
            final DataBuffer pDestBuffer, 
            final long pOffset, 
            final int pLen) throws BrowseException
    {
        // An empty key is accepted here only so the explicit checks below can report it with a
        // clear message.
        Browsable.BucketAndKey bn = getBucketAndKey(pURI, false, true);
    	final String bucket = bn.getBucket();
    	final String path = bn.getKey();

        try
        {
            // Reading needs both a bucket and a key; the bucket root cannot be read.
            if (bucket.length() == 0)
            {
                throw new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY,
                    "No bucket provided.");
    	    }
    	    if (path.length() == 0)
    	    {
    	        throw new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY,
    	            "No path provided.");
            }
    
            checkBucketAccess(bucket);
    
            // With the base isDirectory a key ending in '/' is already a folder path, so realPath
            // equals path; an override of isDirectory can change this.
            final String realPath = isDirectory(path) ? getNewFolderRealPath(path) : path;
    
            Callable<DataBuffer> call = new Callable<DataBuffer>()
            {
                @Override
                public DataBuffer call() throws Exception
                {
                    OutputStream bbos = null;
                    // A given buffer is cleared and filled through its own output stream, so
                    // earlier contents are dropped.
                    if (pDestBuffer != null)
                    {
                        pDestBuffer.clear();
                        bbos = pDestBuffer.openOutputStream();
                    }
                    else
                    {
                        try
                        {
                            // may trigger out-of-memory exception
                            bbos = new ByteBufferOutputStream(pLen, false);
                        }
                        catch (Throwable t)
                        {
                            // The message uses the default buffer size when pLen is zero or
                            // negative.
                            int len = pLen <= 0 ? ByteBufferOutputStream.DEFAULT_BUFFER_SIZE : pLen;
                            throw new BrowseException(BrowseErrCode.OUT_OF_MEMORY,
                                "Failed to allocate buffer with len: " + len, t);
                        }
    
                    }
                    // Null when no buffer was given; in that case it is filled from the gathered
                    // stream below.
                    DataBuffer result = pDestBuffer;
                    try
                    {
                        try
                        {
                            // A negative length passes null as the length to the session's
                            // download call; otherwise exactly pLen bytes from pOffset are
                            // requested.
                            mSession.download(bucket, realPath, 
                                    new Long(pOffset), pLen<0 ? null : new Long(pLen), bbos);
                        }
                        catch(OutOfMemoryError t)
                        {
                            throw new BrowseException(BrowseErrCode.OUT_OF_MEMORY,
                                "Failed to allocate buffer during download.", t);
                        }
                        // Only the internally allocated stream needs converting; a given buffer
                        // was written in place.
                        if (result == null)
                        {
                            try
                            {
                                // The cast is valid because bbos is a ByteBufferOutputStream
                                // whenever no destination buffer was given.
                                result = new ByteBufferDataBuffer(
                                        ((ByteBufferOutputStream)bbos).getGatheredBuffers());
                            }
                            catch(OutOfMemoryError t)
                            {
                                throw new BrowseException(BrowseErrCode.OUT_OF_MEMORY,
                                    "Failed to gather downloaded buffers.", t);
                            }
                        }
                    }
                    finally
                    {
                        // The stream is closed in every case, after the buffers were gathered;
                        // errors from close are ignored.
                        try
                        {
                            bbos.close();
                        }
                        catch (IOException e1)
                        {
                            // ignore
                        }
                    }
                    return result;
                }
            };
    
            // The whole read, including buffer allocation, goes through executeWithRetry, and a
            // given buffer is cleared again on each attempt.
            return executeWithRetry(call);
        } catch (Exception e)
        {
            handleException("remoteRead", e);
        }
        
        return null;
    }

    /**
     * Create file
     * 
     * @param pURI
     * @param pBuffer Data to create
     * @param pStamps Timestamp meta-data to be applied on file, when provided with creation
     * @param pMetadata Meta-data to apply
     * 
     * @throws BrowseException
     */
    @Override
    public void remoteCreate(
            URI pURI,
            final DataBuffer pBuffer,
            final StatTimes pStamps,
            final Map<String, Object> pMetadata)
            throws BrowseException
    {
        // Checked before the URI is parsed, so a null buffer fails without touching the store.
        if (pBuffer == null)
            throw new IllegalStateException("Null ByteBuffer not allowed.");

        // Neither an empty bucket nor an empty key is accepted for a new file.
        Browsable.BucketAndKey bn = getBucketAndKey(pURI, false, false);
        final String bucket = bn.getBucket();
        String path = bn.getKey();

    try{
          if (bucket.length() == 0)
          {
            throw new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY,
                "No bucket provided.");    
          }
    	  if (path.length() == 0)
    	  {
    		  throw new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY,
    				  "No path provided.");
    	  }
    	  // An existing directory with this name blocks creating a file; an existing file at the
    	  // key is not checked and is overwritten by the upload.
    	  if(doDirectoryExists(bucket, path))
    	  {
    	      throw new BrowseException(BrowseErrCode.PATH_ALREADY_EXISTS,
    	                  "A directory already exists with path: " + path);
    	  }
    	  
    	  checkBucketAccess(bucket);

    	  // Same key resolution as remoteRead.
    	  final String realPath = isDirectory(path) ? getNewFolderRealPath(path) : path;
    	  Callable<OBJECT> call = new Callable<OBJECT>()
    	  {
            @Override
            public OBJECT call() throws Exception
            {
                // ! DO NOT CLOSE !
                InputStream bis = pBuffer.openInputStream();

                // The buffer's length is sent as the content length, and metadata merges pStamps
                // with pMetadata through StorageMetaData.
                return mSession.upload(bucket, realPath, bis,
                        pBuffer.getLength(), null, StorageMetaData.toMetaData(pStamps, pMetadata));
            }
    	  };
    	  
        executeWithRetry(call);
        } catch (Exception e)
        {
            handleException("remoteCreate", e);
        }
    }


    /**
     * Only scheme, host and path are kept, so user info, port and query of the URI are left out of
     * log lines and messages.
     */
    protected String getLoggableURI(URI pUri)
    {
        return pUri.getScheme() + "://" + pUri.getHost() + pUri.getPath();
    }

    /**
     * The entry kind comes from the key's trailing '/', and the stat times come from
     * getTimeStamps.
     */
    protected RemoteFile toFile(URI pURI, OBJECT pObject)
    {
        RemoteFile result = null;
        
        // A directory object is built without a content length.
        if (isDirectory(pObject))
        {
            result = 
                RemoteFile.asDirectory(
                        pURI,
                        getKey(pObject),
                        getPermissions(pObject),
                        getLastModifiedTime(pObject));
        }
        else
        {
            result =
                RemoteFile.asRegularFile(
                        pURI,
                        getKey(pObject),
                        getPermissions(pObject),
                        getLastModifiedTime(pObject),
                        getContentLength(pObject));
        }

        // The stat times are replaced even when getTimeStamps returns null, as the base version
        // does.
        result.getFileInfo().setStatTimes(getTimeStamps(pObject));

        return result;
    }

    /**
     * Turns listed objects into entries, skips duplicates of the root and of known prefixes, and
     * adds missing parent folders between the root and each object, so every entry's parent folder
     * is present. Returns null when there are no objects.
     */
    protected List<RemoteFile> toFiles(
            URI pBaseURI,
            String pRootPath,
            boolean pExcludeRoot,
            OBJECT[] pObjects,
            String[] pDirs,
            String pMarker)
    {
        if (pObjects == null)
            return null;

        if (sLog.isTraceEnabled())
            sLog.trace("toFiles - rootPath: " + pRootPath + ", base-uri: " + getLoggableURI(pBaseURI));

        // Parents equal to the root's own parent are not synthesised, because they lie above the
        // listed folder.
        String parentRoot = RemoteFile.parentFromUnixPath(pRootPath);
        ArrayList<RemoteFile> result = new ArrayList<RemoteFile>(pObjects.length+1);
        // Seeded with the listing's prefixes and later with every folder added or seen, so each
        // directory path is output once.
        HashSet<String> dirs = new HashSet<String>(Arrays.asList(pDirs));

        boolean sortNeeded = false;

        // multiple listing problem, including to avoid duplicate directory,
        // to add sudofolder if objects are outside the listed directory
        for (int i = 0; i < pObjects.length; i++)
        {
            // Example trace with root "a/", no prefixes and key "a/b/c/f.txt": "a/b/c/" and "a/b/"
            // are added, then the parent "a/" equals the root and the walk stops.
            String key = getKey(pObjects[i]);

            // avoid to output root twice
            // avoid to output prefix dir
            if (pRootPath != null && (pExcludeRoot || i > 0) && pRootPath.equals(key)
                || dirs.contains(key))
            {
                // The root is kept only at index 0 unless pExcludeRoot is set, since listIn looks
                // for the placeholder there; any other repeat is dropped, as are keys already
                // present as prefixes.
                continue;
            }

            // maybe have to create parent directories
            String parent = RemoteFile.parentFromUnixPath(key);

            // An object that is the root itself, or sits directly in the root's parent, gets no
            // synthesised parents.
            if (parent != null)
            {
                if (key.equals(pRootPath) ||
                    (parentRoot != null && parentRoot.equals(parent)))
                {
                    parent = null;
                }
                else
                {
                    // Parent paths always end in '/' so they match prefix and placeholder keys in
                    // dirs.
                    parent = parent.endsWith("/") ? parent : parent + '/';
                }
            }
            
            // consider marker to exclude parents out of requested scope.
            if (parent != null && pMarker!=null 
                    && parent.compareTo(pMarker)<=0)
            {
                // Parents at or before the marker sort into earlier pages and were output there,
                // so a later page does not repeat them.
                parent = null;
            }
            
            // Climbs one level per pass until the root is reached or a level is cut off by the
            // marker.
            while (parent != null && !pRootPath.equals(parent))
            {
                // Only unseen folders are added; a seen folder is not added again but the walk
                // still goes on upward.
                if (!dirs.contains(parent))
                {
                    dirs.add(parent);
                    result.add(toDirectory(pBaseURI, parent));
                    sortNeeded = true;
                }
                // Normalised to a trailing '/' each step so the root comparison and the dirs
                // lookup use the same form.
                parent = RemoteFile.parentFromUnixPath(parent);
                parent = parent == null || parent.endsWith("/") ? parent : parent + '/';
                
                if (parent != null && pMarker!=null 
                        && parent.compareTo(pMarker)<=0)
                {
                    parent = null;
                }
            }
            
            // The object itself is always output once its duplicate and prefix checks pass.
            RemoteFile rf = toFile(pBaseURI, pObjects[i]);

            // for multi-level listing, array contains folding point and duplicate folder.
            if (rf.getFileInfo().isDirectory() && !dirs.contains(key))
            {
                // Recorded so a later object under this folder does not synthesise it again.
                dirs.add(key);
            }

            result.add(rf);
        }

        // entries were added out of sorted order
        if (sortNeeded)
        {
            // Synthesised folders were appended in front of the objects that needed them, not in
            // path order, so the list is sorted by path again.
            RemoteFile[] aresult = result.toArray(new RemoteFile[result.size()]);
            // Sort by path
            result = null;
            Arrays.sort(aresult, new RemoteFile.ByPath());
            result = new ArrayList<RemoteFile>(aresult.length);
            result.addAll(Arrays.asList(aresult));
        }

        return result;
    }

    /**
     * Synthetic directory entries have no store object, so they take the path's default
     * permissions and time 0.
     */
    private RemoteFile toDirectory(URI pURI, String pPath)
    {
        return RemoteFile.asDirectory(
                pURI,
                pPath,
                getDirectoryPermissions(pPath),
                0);
    }

    /**
     * Converts Dir Paths to RemoteFile objects
     * 
     * @param pURI Base URL, including <protocol>://<account-host>
     * @param pDirPaths Directory paths including /bucket-name/ to append to Base URL
     * 
     * @return Map of directory paths to remote files parsed from paths
     *
     * @see createBaseURI
     */
    protected Map<String, RemoteFile> toDirectories(URI pURI, String[] pDirPaths)
    {
        // Null prefixes give a null map, which copyDirectoryTs accepts and skips.
        if (pDirPaths == null)
            return null;

        // Keeps first-seen order and drops repeated prefixes.
        Map<String, RemoteFile> paths = new LinkedHashMap<String, RemoteFile>(pDirPaths.length);

        for (int i = 0; i < pDirPaths.length; i++)
        {
            // A repeated prefix keeps the entry created for its first occurrence.
            if (paths.get(pDirPaths[i]) == null)
            {
                RemoteFile rf = toDirectory(pURI, pDirPaths[i]);
                paths.put(pDirPaths[i], rf);
            }
        }

        return paths;
    }
    
    /**
     * Convert S3 bucket into directory RemoteFile object.
     * 
     * @param pURI
     * @param pBucket
     * 
     * @return Directory remote file for the bucket
     * 
     * @see #createBaseURI(URI, String)
     */
    protected RemoteFile toDirectory(URI pURI, BUCKET pBucket)
    {
        // A bucket is shown as folder "/name/", with its own permissions and creation time.
        return RemoteFile.asDirectory(
                pURI,
                '/' + getBucketName(pBucket) + '/',
                getBucketPermissions(pBucket),
                getCreationTime(pBucket));
    }
    
    /**
     * Null gives null; otherwise one directory per bucket, in the order the session returned them.
     */
    protected List<RemoteFile> toDirectories(URI pURI, BUCKET... pBuckets)
    {
        if (pBuckets == null)
            return null;

        List<RemoteFile> result = new ArrayList<RemoteFile>(pBuckets.length+1);
        for (int i = 0; i < pBuckets.length; i++)
        {
            result.add(toDirectory(pURI, pBuckets[i]));
        }

        return result;
    }

    /**
     * Copy parsed meta-data from files to prefixes. Meant to be used when meta-data
     * is an attribute of the directory placeholder.
     * 
     * @param s3Objs Objects listed with modification time.
     * @param pDirs Prefixes from objects list.
     */
    void copyDirectoryTs(OBJECT[] s3Objs, Map<String, RemoteFile> pDirs)
    {
        // Either input may be null, for example when a listing returned no objects or no prefixes.
        if (s3Objs == null || pDirs == null)
            return;
        
        for(OBJECT object : s3Objs)
        {
            String key = getKey(object);
            // An object whose key equals a prefix is that folder's placeholder, so its times apply
            // to the folder entry.
            RemoteFile dir = pDirs.get(key);
            if(dir!=null)
            {
                StatTimes ts = getTimeStamps(object);
                dir.getFileInfo().setStatTimes(ts);
            }
        }
    }
    
    // -----------------------------------------------------------------------
    // Abstract Getter Methods
    // -----------------------------------------------------------------------

    /**
     * @param pBucket
     * @param pPath 
     * @return OBJECT representing a directory
     */
    protected abstract OBJECT newDirectory(String pBucket, String pPath);
    
    /**
     * Builds the store-specific array type, which a generic OBJECT[] cannot create.
     */
    protected abstract OBJECT[] newObjectArray(OBJECT pObject);
    protected abstract OBJECT[] newObjectArray(OBJECT pObject, OBJECT[] pObjects);
    protected abstract OBJECT newObject(String pKey);

    /**
     * Overridable; the base version reads a trailing '/' as a directory.
     */
    protected boolean isDirectory(String pFile)
    {
        return internalIsDirectory(pFile);
    }

    /**
     * Fixed trailing-slash test that overrides cannot change; doCopy uses it directly.
     */
    private boolean internalIsDirectory(String pFile)
    {
        return pFile.endsWith("/");
    }

    /**
     * Null objects count as not a directory instead of failing in getKey.
     */
    protected boolean isDirectory(OBJECT pFile)
    {
        if (pFile == null)
            return false;
        return internalIsDirectory(getKey(pFile));
    }

    protected String getBaseName(String pKey)
    {
        return RemoteFile.fileNameFromUnixPath(pKey);
    }

    protected abstract String getKey(OBJECT pObject);

    protected abstract int getPermissions(OBJECT pObject);

    /**
     * Every path gets the same default; a subclass can vary it by path.
     */
    protected int getDirectoryPermissions(String pPath)
    {
        return DEFAULT_DIRECTORY_PERMS;
    }

    protected abstract void ensureDirectory(OBJECT pObject);

    /**
     * Adjust meta-data used when creating a directory placeholder.
     * 
     * @param pMetaData
     * @return Meta-data to apply on the directory placeholder.
     */
    protected Map<String, Object> ensureDirectoryMetadata(Map<String, Object> pMetaData)
    {
        // Hook for the metadata of a directory placeholder; the default returns the map as given.
        return pMetaData;
    }

    protected abstract long getLastModifiedTime(OBJECT pObject);

    protected abstract long getContentLength(OBJECT pObject);

    
    /**
     * Get time stamp meta-data, if any.
     * 
     * @param pFile
     * @return Timestamps if any, null otherwise.
     */
    protected StatTimes getTimeStamps(OBJECT pFile)
    {
    	// The base store keeps no extra timestamps, so toFile and the stat methods set null stat
    	// times.
    	return null;
    }

    protected abstract String getBucketName(BUCKET pBucket);

    protected abstract int getBucketPermissions(BUCKET pBucket);

    protected abstract long getCreationTime(BUCKET pBucket);

    /**
     * @return Create a new browse session for executing async operations like remoteRm, remoteCp, ...
     * @throws E 
     * @throws IOException 
     * */
    protected abstract Browsable<BUCKET, OBJECT, E> createExecutingSession() throws IOException, E;

    /**
     * 
     * @return Get a cached browse session to be able to run multiple async operations
     * on a single related session, or create a new one at each access
     * @throws E 
     * @throws IOException 
     * 
     * @see #createExecutingSession()
     * 
     */
    protected Browsable<BUCKET, OBJECT, E> getExecutingSession() throws IOException, E
    {
        // In shared mode a cached session is reused when it is not Connectable or is still
        // connected. A Connectable cached session that has disconnected takes the else branch,
        // which creates a new session on each call and does not store it.
        if(mUseSharedExeSession && (
                !(mSessionExe instanceof Connectable) || ((Connectable)mSessionExe).isConnected()))
        {
            mExeLock.lock();
            try
            {
                // A null mSessionExe fails the instanceof test above, so the first shared call
                // always reaches this lock and creates the session.
                if (mSessionExe == null)
                {
                    // Created under the lock so that concurrent first calls share one session.
                    mSessionExe = createExecutingSession();
                }
                return mSessionExe;
            }
            finally
            {
                mExeLock.unlock();
            }
        }        
        else return createExecutingSession();
    }

    /**
     * 
     * @return Prepare a session for the given operation invocation.
     * @throws BrowseException 
     */
    private Browsable<BUCKET, OBJECT, E> getExeSession(String pOp) 
            throws BrowseException
    {
        // Failures to create a session are passed to handleException under the caller's operation
        // name, such as "remoteMv".
        try
        {
            return getExecutingSession();
        } catch (Exception e)
        {
            handleException(pOp, e);
        }
        return null;
    }

}
