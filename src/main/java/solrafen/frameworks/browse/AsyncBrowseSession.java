package solrafen.frameworks.browse;

import solrafen.frameworks.browse.job.BrowseAction;
import solrafen.frameworks.browse.job.BrowseActionListener;
import solrafen.frameworks.browse.job.WithCallableAction;
import solrafen.frameworks.io.FileInfo;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.io.buffer.ByteBufferDataBuffer;
import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.JobRetryHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An asynchronous browse session.
 * {@code AsyncBrowseSession} wraps a {@link BrowseSession} and turns every operation on it into asynchronous method
 * which takes a {@link BrowseActionListener} to be notified about action progress, errors, and eventual completion.
 * <p>
 * Actions are executed by the job executor used to construct the session, and retried through the provided
 * retry handler.
 */
public class AsyncBrowseSession
{
    /**
     * Class logger.
     */
    private static final Logger sLog = LoggerFactory.getLogger(AsyncBrowseSession.class);
    /**
     * List of active (ongoing) actions in this session.
     */
    private final List<BrowseAction<?>> mActions = new ArrayList<BrowseAction<?>>();
    /**
     * Lock associated with actions list, allows thread safe access to mActions.
     */
    private final ReentrantLock mActionsLock = new ReentrantLock();
    /**
     * Synchronous session being wrapped.
     */
    private final BrowseSession mBrowseSession;
    /**
     * Job executor used to create and execute actions in this browser session.
     */
    private final JobExecutor mJobExecutor;
    /**
     * Retry handler used to retry operations when they fail.
     */
    private final JobRetryHandler mJobRetryHandler;
    /**
     * Forces symlink support regardless of the underlying session.
     */
    private boolean mForceSymLinkSupport;

    /**
     * Constructor, forbidden.
     */
    protected AsyncBrowseSession() {
        // The fields are final, so this constructor has to assign them; all three stay null here,
        // and none of the public methods can be used on such an instance unless a subclass
        // replaces them.
        mBrowseSession = null;
        mJobExecutor = null;
        mJobRetryHandler = null;
    }

    /**
     * Create an asynchronous wrapper for a synchronous session.
     *
     * @param pBrowseSession session to wrap.
     * @param pJobExecutor   job executor used to create browse actions.
     * @param pJobRetryHandler handler used when job retry is required
     * @throws IllegalArgumentException if the browse session or the job executor is {@code null}.
     */
    public AsyncBrowseSession(
            final BrowseSession pBrowseSession,
            final JobExecutor pJobExecutor,
            final JobRetryHandler pJobRetryHandler)
    {
        // The executor is checked before the session, so when both are null the message names the
        // executor. The retry handler is not checked, and null is stored as given.
        if (pJobExecutor == null) {
            throw new IllegalArgumentException("Null job executor is not allowed.");
        }
        if (pBrowseSession == null) {
            throw new IllegalArgumentException("Null browse session is not allowed.");
        }
        mBrowseSession = pBrowseSession;
        mJobExecutor = pJobExecutor;
        mJobRetryHandler = pJobRetryHandler;
    }

    /**
     * Accessor for the underlying session.
     *
     * @return mBrowseSession
     */
    public BrowseSession getBrowseSession() {
        return mBrowseSession;
    }

    /**
     * Accessor for the associated job executor.
     *
     * @return {@link #mJobExecutor}
     */
    protected JobExecutor getBrowseExecutor() {
        return mJobExecutor;
    }

    /**
     * Tries to stop all ongoing actions with this session and disposes of all internal resources held by this object.
     */
    public void destroy() {
        if (sLog.isDebugEnabled()) {
            sLog.debug("Destroying BrowseSession " + this);
        }
        // Cancelling and clearing happen under one lock, so no action can be added to or removed
        // from the list while the session is torn down.
        mActionsLock.lock();
        try {
            // The loop works on a copy. A cancel may notify the removal listener on this same
            // thread, and because the lock is reentrant that listener can remove entries from
            // mActions right away. Iterating the live list at that moment would fail with a
            // ConcurrentModificationException.
            final BrowseAction<?>[] actions = mActions.toArray(new BrowseAction<?>[mActions.size()]);
            // Invalidate pending requests before clearing content
            for (BrowseAction<?> br : actions) {
                br.cancel();
            }
        } finally {
            // Clearing is done in finally, so the list is emptied even when one cancel throws and
            // the remaining actions are skipped.
            if (mActions != null) {
                mActions.clear();
            }
            mActionsLock.unlock();
        }
    }

    /**
     * Tests whether this session support symlink or not.
     *
     * @return true if this session supports symlink, false otherwise.
     */
    public boolean hasSymlinkSupport() {
        // The forced flag can only add symlink support. Forcing false does not hide support that
        // the underlying session reports.
        return mForceSymLinkSupport || getBrowseSession().isSymlinkSupported();
    }

    /**
     * Explicitly set whether this session supports symlink or not.
     *
     * @param pSymLinkSupport true if this session supports symlink, false otherwise.
     */
    public void forceSymLinkSupport(final boolean pSymLinkSupport) {

        mForceSymLinkSupport = pSymLinkSupport;
    }

    /**
     * Create a "symbolic link" in remote system.
     *
     * @param pTarget the path this link must point to
     * @param pLinkFile the location of the link.
     * @param pStamps times to be set on the link.
     * @throws BrowseException in case of higher level errors.
     */
    public void createSymLink(final URI pTarget, final URI pLinkFile, final StatTimes pStamps)
            throws BrowseException
    {

        // A symlink is stored as a plain file at the link form of the location, and its content is
        // the target path. resolve reads that content back.
        final URI link = RemoteFile.buildLinkUri(pLinkFile);
        final byte[] bb;
        try {
            // getPath returns the decoded path, so percent-escapes in the target are stored as the
            // characters they stand for.
            bb = pTarget.getPath().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform is required to support UTF-8, so this branch is not expected to
            // run.
            throw new Error("UTF-8 is a required encoding", e);
        }
        ByteBufferDataBuffer buf = new ByteBufferDataBuffer(bb);
        // Set link target
        getBrowseSession().remoteCreate(link, buf, pStamps, null);
    }

    /**
     * Starts an action, registering the provided callback to it.
     *
     * @param pAction the action to be started.
     * @param pListener the listener.
     * @param <V> the action result type.
     * @throws BrowseException in case of local errors preventing the action from starting.
     */
    protected <V> void startAction(
            final BrowseAction<V> pAction,
            final BrowseActionListener<V> pListener)
            throws BrowseException
    {
        if (pAction == null) {
            throw new IllegalArgumentException("Null action not allowed.");
        }
        // The lock stays held across start(). If the action completes on another thread, that
        // thread's removeAction waits here until the action has been registered. If it completes
        // on this thread, the reentrant lock lets removeAction run at once.
        mActionsLock.lock();
        try {
            pAction.addListener(pListener);
            // This internal listener removes the action from the active list on both failure and
            // completion. Without it, mActions would keep growing and destroy would cancel actions
            // that have already finished.
            pAction.addListener(new BrowseActionListener<V>() {
                @Override
                public void actionStarts(final BrowseAction<V> pAction) {
                }

                @Override
                public void actionFailed(
                        final BrowseAction<V> pAction,
                        final String pMsg,
                        final Throwable pT)
                {
                    removeAction(pAction);
                }

                @Override
                public void actionCompleted(final BrowseAction<V> pAction) {
                    removeAction(pAction);
                }
            });
            // The action is added before start() on purpose. If it completed synchronously and was
            // only added afterwards, the removal would find nothing to remove and the entry would
            // stay in the list for good.
            mActions.add(pAction);
            try {
                pAction.start();
            } catch (Exception e) {
                // With the default handleException this throws. If start() fails, the action has
                // already been added to the list and stays there until it fails, completes or is
                // destroyed.
                handleException("starting action <" + pAction + ">: " + e, e);
            }
        } finally {
            mActionsLock.unlock();
        }
    }

    /**
     * Removes an action from the list of ongoing actions.
     *
     * @param pAction the action to remove.
     */
    private void removeAction(final BrowseAction<?> pAction) {
        mActionsLock.lock();
        try {
            mActions.remove(pAction);
        } finally {
            mActionsLock.unlock();
        }
    }

    /**
     * Tries to cast an exception into a BrowseException.
     *
     * @param pMsg message to be used in case exception is not a BrowseException.
     * @param pE   the exception to cast.
     * @return the BrowseException found in the exception or its causes, or a new BrowseException with
     * {@link BrowseException#getBrowseErrCode() error code} set to {@link BrowseErrCode#IO_ERROR} for I/O exceptions
     * or {@link BrowseErrCode#SESSION_OPERATION_ERROR} otherwise, and given message.
     */
    protected BrowseException toBrowseException(
            final String pMsg,
            final Exception pE)
    {
        // The whole cause chain is searched. The first BrowseException found is returned as is,
        // with its own error code, and pMsg is not used. For example, a RuntimeException wrapping
        // a BrowseException with NO_SUCH_FILE_OR_DIRECTORY returns that inner exception unchanged.
        Throwable ex = pE;
        do {
            if (ex instanceof BrowseException) {
                return (BrowseException) ex;
            }
        } while ((ex = ex.getCause()) != null);
        // Only the top-level exception is tested for IOException. An IOException that appears only
        // as a cause ends up as SESSION_OPERATION_ERROR.
        if (pE instanceof IOException) {
            return new BrowseException(BrowseErrCode.IO_ERROR, "IO Error in " + pMsg + ": " + pE, pE);
        }
        return new BrowseException(BrowseErrCode.SESSION_OPERATION_ERROR, "Exception in " + pMsg + ": " + pE, pE);
    }

    /**
     * Handles an exception.
     * The default implementation rethrows the exception cast into a BrowseException, needs to be overridden is
     * specific local handling is to be performed.
     *
     * @param pMsg message to be used in case exception is not a BrowseException.
     * @param pE   the exception to cast.
     * @throws BrowseException the exception cast by {@link #toBrowseException(String, Exception)}.
     * @see #toBrowseException(String, Exception)
     */
    protected void handleException(final String pMsg, final Exception pE)
            throws BrowseException
    {
        throw toBrowseException(pMsg, pE);
    }

    /**
     * Accessor to the underlying {@link JobRetryHandler job retry handler}.
     *
     * @return job retry handler.
     */
    protected JobRetryHandler getRetryHandler() {
        return mJobRetryHandler;
    }

    /**
     * Creates a new action to execute the provided callable.
     *
     * @param pCallable the {@link Callable} used to create the action.
     * @param <T>       the type of result returned by the action.
     * @return a new instance of {@link WithCallableAction} using the provided callable.
     */
    protected <T> WithCallableAction<T> createCallableAction(final Callable<T> pCallable) {
        return new WithCallableAction<T>(getBrowseExecutor(), null, pCallable, getRetryHandler());
    }

    /*
        SYMLINK STUFF !
     */

    /**
     * Tests whether an URI points to a directory or a file.
     *
     * @param pUri the URI the test.
     * @return true if the URI path ends with '/' false otherwise.
     */
    private boolean isDirectoryPath(final URI pUri) {
        // A trailing '/' marks a directory. Directory paths are never probed as links by the
        // failure handlers.
        return pUri.getPath().endsWith("/");
    }

    /**
     * Builds the link file URI equivalent to the provided URI.
     * @param pUri the URI to convert.
     * @return the link file equivalent to the provided URI.
     */
    private URI buildLink(final URI pUri) {
        return RemoteFile.buildLinkUri(pUri);
    }

    /**
     * Resolves a link file and returns the target it points to if the provided target is a link, returns directly
     * the target if not.
     *
     * @param pUri the provided target URI, may be a link.
     * @param pMeta indicates whether to retrieve full stats or not.
     * @return <ul>
     *           <li>if symlinks are not supported, the provided URI,
     *           <li>if the resolved link is empty, the provided URI,
     *           <li>otherwise the URI of the stat target of the resolved location.
     *         </ul>
     * @throws BrowseException in case of exception testing or resolving the provided URI if it is a link.
     */
    protected URI resolve(
            final URI pUri,
            final boolean pMeta)
            throws BrowseException
    {
        URI result = pUri;
        if (!hasSymlinkSupport()) {
            return result;
        }
        // The loop follows chains of links, so a link that points to another link is resolved
        // until a location that is not a link is reached.
        while (RemoteFile.isLinkUri(result)) {
            final URI base = RemoteFile.getBaseURI(result);
            // Get content of link (resolve link).
            int len = 4096;
            // The link content is read into this fixed 4096-byte buffer; length -1 asks for the
            // whole buffer.
            ByteBufferDataBuffer buf = new ByteBufferDataBuffer(new byte[len]);
            getBrowseSession().remoteRead(result, buf, 0, -1);
            final String resolved;
            try {
                // String.trim removes every character up to U+0020, so it strips NUL characters as
                // well as whitespace around the stored path.
                resolved = new String(buf.asByteArray(), "UTF-8").trim();
                // For an empty link, the method returns the URI it was called with, which may
                // itself be a link URI, and no stat is done.
                if (resolved.isEmpty()) {
                    sLog.warn("Empty link found for [" + pUri.getPath() + "], returning unchanged value");
                    return pUri;
                }
            } catch (UnsupportedEncodingException e) {
                throw new Error("UTF-8 is a required encoding", e);
            }
            // The stored path is resolved against the link's base location.
            result = RemoteFile.buildURI(base, resolved);
            if (sLog.isTraceEnabled()) {
                sLog.trace("Resolved link [" + pUri.getPath() +"] to [" + resolved + "]");
            }
        }
        // doStat can call resolveOnFailure, which calls resolve again. The final target is
        // therefore resolved through the same path, and its reported URI replaces the one built
        // from the link content.
        if (result != null) {
            // Get target metadata
            final RemoteLs ls = doStat(result, pMeta);
            result = ls.getTargetFile().getURI();
        }
        return result;
    }

    /**
     * Tries to resolve a URI assuming it is a symlink. If not, returns it unchanged.
     *
     * @param pUri the target URI, may be a symlink.
     * @return the target if the input URI was a symlink, or the input URI if not a symlink.
     * @throws BrowseException in case of failure in determining whether the target exists or not, anything but "no
     *                         such file or directory".
     */
    public URI tryResolve(final URI pUri)
            throws BrowseException
    {
        if (!hasSymlinkSupport()) {
            return pUri;
        }
        // The link form of the URI is what gets resolved. If no such link exists, the URI is
        // returned unchanged.
        try {
            return resolve(buildLink(pUri), false);
        } catch (BrowseException e) {
            if (e.getBrowseErrCode() != BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY) {
                throw e;
            }
            return pUri;
        }
    }

    /**
     * Test whether a symlink exists or not targeting the provided URI. Use this method when {@code pUri} does not
     * exist to avoid errors on remote system when calling functions requiring resolution.
     * <p>
     * Typical use case is {@code remoteRm} operation, when provided remote file does not exist, check if there is a
     * link with provided name before trying to delete it.
     *
     * @param pUri the existing or not remote file to be deleted.
     * @param pEx the exception caught earlier, before calling this method.
     * @return the URI of the link to be deleted if it exists, if not, rethrows the provided exception.
     * @throws BrowseException if it was not a "no such file or directory" error or if test for link existence failed.
     */
    protected URI testLinkExistOnFailure(final URI pUri,
                                         final BrowseException pEx)
            throws BrowseException
    {
        // Unlike resolveOnFailure, this does not check hasSymlinkSupport. The probe runs whenever
        // the path is not a directory and the error is "no such file or directory".
        if (!isDirectoryPath(pUri)) {
            if (pEx.getBrowseErrCode() == BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY) {
                try {
                    URI result = buildLink(pUri);
                    // A successful stat proves the link file exists. Its result is ignored because
                    // only the link URI is needed.
                    getBrowseSession().remoteStat(result, false);
                    return result;
                } catch (BrowseException ex2) {
                    // A second "not found" is the expected outcome for a plain missing file, so
                    // only other failures are logged.
                    if (ex2.getBrowseErrCode() != pEx.getBrowseErrCode()) {
                        sLog.info("Failed to resolve link [" + pUri.getPath() + "]: " + ex2);
                    }
                }
            }
        }
        // This is reached whenever no link was found, so the caller always sees the original error
        // rather than the probe's error.
        throw pEx;
    }

    /**
     * Tries to resolve a failing URI into a link, if URI does not designate a folder and an error "No such file or
     * directory" was caught.
     *
     * @param pUri the target URI which generated the exception
     * @param pMeta whether we want full stats or not.
     * @param pEx the exception raised when testing provided origin
     * @return the resolution of the link if failing URI was a link, otherwise rethrows given exception.
     * @throws BrowseException the exception raised from provided origin if no symlink was resolved.
     */
    protected URI resolveOnFailure(final URI pUri,
                                   final boolean pMeta,
                                   final BrowseException pEx)
            throws BrowseException
    {
        // Only a "no such file or directory" error on a non-directory path leads to a link lookup.
        // Every other case rethrows pEx unchanged.
        if (hasSymlinkSupport()) {
            // Try to resolve as symlink if not directory and error occurred on target
            if (!isDirectoryPath(pUri)) {
                if (pEx.getBrowseErrCode() == BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY) {
                    try {
                        // Callers detect a resolved link by checking whether the returned URI
                        // differs from the one they passed in with equals().
                        return resolve(buildLink(pUri), pMeta);
                    } catch (BrowseException ex2) {
                        if (ex2.getBrowseErrCode() != pEx.getBrowseErrCode()) {
                            sLog.info("Failed to resolve link [" + pUri.getPath() + "]: " + ex2);
                        }
                    }
                }
            }
        }

        throw pEx;
    }

    /**
     * Checks whether the only one URI provided actually designates a link, if so, replaces it by the link URI, if
     * not return it unchanged.
     *
     * @param pSources array of URI to copy or move.
     * @returns a single element array containing the link URI if the provided URI is a link,
     *   or the unchanged array if not a link or several URI provided.
     * @throws BrowseException in case of exception testing the provided URI if it is a link.
     */
    private URI[] checkLink(URI[] pSources)
            throws BrowseException
    {
        // Link substitution applies only to a single source. Multi-source moves and copies are
        // passed through untouched.
        if (hasSymlinkSupport() && (pSources != null) && (pSources.length == 1)) {
            URI link = null;
            try {
                link = buildLink(pSources[0]);
                getBrowseSession().remoteStat(link, false);
            } catch (BrowseException br) {
                link = null;
                // A missing file or a missing parent just means there is no link. Any other stat
                // failure aborts the whole move or copy.
                if ((br.getBrowseErrCode() != BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY)
                        && (br.getBrowseErrCode() != BrowseErrCode.NO_PARENT_DIRECTORY)) {
                    if (sLog.isDebugEnabled()) {
                        sLog.debug("Could not stat link for [" + pSources[0].getPath() + "]: " + br, br);
                    }
                    throw br;
                }
            }
            if (link != null) {
                // Fix targets array
                pSources = new URI[]{link};
            }
        }
        // The same array instance is returned when nothing changed. remoteMv and remoteCp rely on
        // this identity to decide whether to rewrite the destination.
        return pSources;
    }

    /**
     * Repair destination. If destination is not an existing directory, returns its link URI.
     *
     * @param pDest URI of the destination file.
     * @return repaired URI
     * @throws BrowseException when stat of the destination fails for another reason than a missing file or parent.
     */
    private URI buildDestLink(final URI pDest)
            throws BrowseException
    {
        final URI result;

        RemoteLs dest = null;
        // Test for destination existence, link handling
        try {
            dest = getBrowseSession().remoteStat(pDest, false);
        } catch (BrowseException bre) {
            // A missing destination or a missing parent is not an error here. dest stays null, and
            // the link form of the destination is used.
            if ((bre.getBrowseErrCode() != BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY)
                    && (bre.getBrowseErrCode() != BrowseErrCode.NO_PARENT_DIRECTORY)) {
                if (sLog.isDebugEnabled()) {
                    sLog
                            .debug("Could not stat destination for [" + pDest.getPath() + "]: " + bre, bre);
                }
                throw bre;
            }
        }
        // If destination is not a folder, fix it
        if ((dest != null) && dest.isDirectory()) {
            // An existing directory is kept as is, so the link is moved or copied into it.
            result = pDest;
        } else {
            // Otherwise the destination is given the link form, so the moved or copied entry is
            // still recognised as a link.
            result = buildLink(pDest);
        }

        return result;
    }

    /**
     * Moves a file to another place, and register given callback.
     *
     * @param pSources from path(s).
     * @param pDest to path.
     * @param pListener the listener.
     * @return the action created to notify completion of move.
     * @throws BrowseException in case of exception starting the action, or if action failed synchronously.
     */
    public BrowseAction<Void> remoteMv(
            final URI[] pSources,
            URI pDest,
            final BrowseActionListener<Void> pListener)
            throws BrowseException
    {
        final URI[] sources = checkLink(pSources);
        // The destination is rewritten only when checkLink actually replaced the source with a
        // link URI.
        if (sources != pSources) {
            // Change destination if sources fixed
            pDest = buildDestLink(pDest);
        }
        final URI dest = pDest;
        // Check if a custom move action is implemented
        BrowseAction<Void> result = null;
        // A session that builds its own move action is preferred. A null result falls back to
        // running the synchronous move on the job executor.
        if (mBrowseSession instanceof HasAsyncCopy) {
            result = ((HasAsyncCopy) mBrowseSession).createRemoteMv(sources, dest);
        }
        if (result == null) {
            result = createCallableAction(new Callable<Void>() {
                @Override
                public Void call()
                        throws BrowseException
                {
                    mBrowseSession.remoteMv(sources, dest);
                    return null;
                }
            });
        }
        startAction(result, pListener);
        return result;
    }

    /**
     * Copies a file to another place, with callback management.
     *
     * @param pSources from path.
     * @param pDest to path.
     * @param pListener the listener.
     * @return the action created to notify completion of copy.
     * @throws BrowseException in case of exception starting the action, or if action failed synchronously.
     */
    public BrowseAction<Void> remoteCp(
            final URI[] pSources,
            URI pDest,
            final BrowseActionListener<Void> pListener)
            throws BrowseException
    {
        final URI[] sources = checkLink(pSources);
        if (sources != pSources) {
            // Change destination if sources fixed
            pDest = buildDestLink(pDest);
        }
        final URI dest = pDest;
        // Check if a custom copy action is implemented
        BrowseAction<Void> result = null;
        if (mBrowseSession instanceof HasAsyncCopy) {
            result = ((HasAsyncCopy) mBrowseSession).createRemoteCp(sources, dest);
        }
        if (result == null) {
            result = createCallableAction(new Callable<Void>() {
                @Override
                public Void call()
                        throws BrowseException
                {
                    mBrowseSession.remoteCp(sources, dest);
                    return null;
                }
            });
        }
        startAction(result, pListener);
        return result;
    }

    /**
     * Gets information about a file/folder, fills given callback with result.
     *
     * @param pUri        path to stat.
     * @param pListener    callback
     * @return the action created to notify completion of stat.
     * @throws BrowseException in case of exception starting the action, or if action failed synchronously.
     */
    public BrowseAction<String> remoteInfo(final URI pUri,
                                           final BrowseActionListener<String> pListener)
            throws BrowseException
    {
        final WithCallableAction<String> result = createCallableAction(new Callable<String>() {
            @Override
            public String call()
                    throws BrowseException
            {
                return mBrowseSession.remoteInfo(pUri);
            }
        });
        startAction(result, pListener);
        return result;
    }

    /**
     * Resolve the target files of links (symlinks) in listing.
     *
     * @param pLs listing whose {@link RemoteLs#getRemoteFiles() contents} will be scanned and updated in case of
     * symlinks.
     * @return the same listing as provided after resolving links if any.
     */
    RemoteLs resolveLinkFiles(final RemoteLs pLs) {
        // The listing is changed in place and the same object is returned. Non-directory results,
        // null, and sessions without symlink support pass through untouched.
        if ((pLs != null) && pLs.isDirectory() && hasSymlinkSupport()) {
            final RemoteFile[] files = pLs.getRemoteFiles();
            for (RemoteFile f : files) {
                final URI furi = f.getURI();
                if (RemoteFile.isLinkUri(furi)) {
                    URI uri = null;
                    // A link that cannot be resolved is logged and skipped, so one broken link
                    // does not fail the whole listing.
                    try {
                        uri = resolve(furi, false);
                    } catch (BrowseException e) {
                        sLog.warn("Could not resolve [" + furi.getPath() + "], error " + e);
                    }
                    if (uri != null) {
                        try {
                            // The resolved target is stat'ed again here to get its file
                            // information. That information then replaces the entry's own, with
                            // the symlink path set to the target.
                            final RemoteLs stat = getBrowseSession().remoteStat(uri, false);
                            final FileInfo fi = stat.getTargetFile().getFileInfo();
                            if (fi instanceof FileInfo.Default) {
                                ((FileInfo.Default) fi).setSymLink(uri.getPath());
                            }
                            f.setFileInfo(fi);
                        } catch (BrowseException br) {
                            sLog.warn("Could not stat target link [" + uri.getPath() + "], error: " + br);
                        }
                    }
                }
            }
        }
        return pLs;
    }

    /**
     * List content of a folder, and register provided callback.
     *
     * @param pUri         folder (or file) to list.
     * @param pFilters     filters to use for list.
     * @param pListener    the listener.
     * @return the action created to notify completion of listing.
     * @throws BrowseException in case of exception starting the action, or if action failed synchronously.
     */
    public BrowseAction<RemoteLs> remoteLs(final URI pUri,
                                           final FileSet pFilters,
                                           final BrowseActionListener<RemoteLs> pListener)
            throws BrowseException
    {
        final WithCallableAction<RemoteLs> result = createCallableAction(new Callable<RemoteLs>() {
            @Override
            public RemoteLs call()
                    throws BrowseException
            {
                try {
                    return resolveLinkFiles(mBrowseSession.remoteLs(pUri, pFilters));
                } catch (BrowseException br) {
                    // When the listing fails, a retry through the link is attempted. If no link
                    // resolves, the original error goes back to the listener.
                    URI uri = resolveOnFailure(pUri, false, br);
                    if (!pUri.equals(uri)) {
                        // Use symlink resolution, call sync method
                        final RemoteLs result = mBrowseSession.remoteLs(uri, pFilters);
                        // The result is marked as a symlink to the resolved path, so callers can
                        // tell that the listing went through a link.
                        final FileInfo fi = result.getTargetFile().getFileInfo();
                        if (fi instanceof FileInfo.Default) {
                            ((FileInfo.Default) fi).setSymLink(uri.getPath());
                        }
                        return result;
                    } else {
                        throw br;
                    }
                }
            }
        });
        startAction(result, pListener);
        return result;
    }

    /**
     * Batch-List content of a folder, and register provided callback.
     *
     * @param pUri         folder (or file) to list.
     * @param pMarker      continuation marker.
     * @param pRecursive    whether to list folder recursively or not.
     * @param pMeta        whether we want full stats or not.
     * @param pListener the listener.
     * @return the action created to notify completion of listing.
     * @throws BrowseException in case of exception starting the action, or if action failed synchronously.
     */
    public BrowseAction<RemoteLs> remoteLsBatch(final URI pUri,
                                                final String pMarker,
                                                final boolean pRecursive,
                                                final boolean pMeta,
                                                final BrowseActionListener<RemoteLs> pListener)
            throws BrowseException {
        final WithCallableAction<RemoteLs> result = createCallableAction(new Callable<RemoteLs>() {
            @Override
            public RemoteLs call()
                    throws BrowseException
            {
                try {
                    // This follows the same fallback as remoteLs; the marker, the recursion flag
                    // and pMeta are passed unchanged to the retry.
                    return resolveLinkFiles(mBrowseSession.remoteLsBatch(pUri, pMarker, pRecursive, pMeta));
                } catch (BrowseException br) {
                    URI uri = resolveOnFailure(pUri, pMeta, br);
                    if (!pUri.equals(uri)) {
                        // Use symlink resolution, call sync method
                        final RemoteLs result = mBrowseSession.remoteLsBatch(uri, pMarker, pRecursive, pMeta);
                        final FileInfo fi = result.getTargetFile().getFileInfo();
                        if (fi instanceof FileInfo.Default) {
                            ((FileInfo.Default) fi).setSymLink(uri.getPath());
                        }
                        return result;
                    } else {
                        throw br;
                    }
                }
            }
        });
        startAction(result, pListener);
        return result;
    }

    /**
     * Resolve possible link, then use underlying browse session to stat provided file.
     *
     * @param pUri remote file to stat, may be a link.
     * @param pMeta whether we want full stats or not.
     * @return stat result.
     * @throws BrowseException when failing to stat provided URI.
     */
    private RemoteLs doStat(
            final URI pUri,
            final boolean pMeta)
            throws BrowseException
    {
        try {
            // Both the async remoteStat and resolve use this method. On a link, it returns the
            // target's stat marked with the resolved path.
            return mBrowseSession.remoteStat(pUri, pMeta);
        } catch (BrowseException br) {
            // Test for link
            URI uri = resolveOnFailure(pUri, pMeta, br);
            if (!pUri.equals(uri)) {
                final RemoteLs result = mBrowseSession.remoteStat(uri, pMeta);
                final FileInfo fi = result.getTargetFile().getFileInfo();
                if (fi instanceof FileInfo.Default) {
                    ((FileInfo.Default)fi).setSymLink(uri.getPath());
                }
                return result;
            } else {
                throw br;
            }
        }
    }

    /**
     * Gets information about a file/folder, fills given callback with result.
     * If calling on a symlink, target information will be used.
     *
     * @param pUri        path to stat.
     * @param pMeta       whether we want full stats or not.
     * @param pListener   the listener.
     * @return the action created to notify completion of stat.
     * @throws BrowseException in case of exception starting the action, or if action failed synchronously.
     */
    public BrowseAction<RemoteLs> remoteStat(
            final URI pUri,
            final boolean pMeta,
            final BrowseActionListener<RemoteLs> pListener)
            throws BrowseException
    {
        final WithCallableAction<RemoteLs> result = createCallableAction(new Callable<RemoteLs>() {
            @Override
            public RemoteLs call()
                    throws BrowseException
            {
                return doStat(pUri, pMeta);
            }
        });
        startAction(result, pListener);
        return result;
    }

    /**
     * Asynchronous method to compute disk-usage report in target URI, optionally reporting it in provided listener.
     *
     * @param pUri       the uri of the folder to stat.
     * @param pFilters   filters to use for scan.
     * @param pListener the listener.
     * @return the action created to manage async/parallel scan.
     * @throws BrowseException in case of exception starting the action, or if action failed synchronously.
     */
    public BrowseAction<HasDu> remoteDu(final URI pUri,
                                        final FileSet pFilters,
                                        final BrowseActionListener<HasDu> pListener)
            throws BrowseException
    {
        final WithCallableAction<HasDu> result = createCallableAction(new Callable<HasDu>() {
            @Override
            public HasDu call()
                    throws BrowseException
            {
                try {
                    HasDu result = mBrowseSession.remoteDu(pUri, pFilters);
                    // Only results that are listings have their link entries resolved. Other HasDu
                    // results are returned as received.
                    if (result instanceof RemoteLs) {
                        // Resolve possible symlinks
                        result = resolveLinkFiles((RemoteLs)result);
                    }
                    return result;
                } catch (BrowseException br) {
                    URI uri = resolveOnFailure(pUri, false, br);
                    if (!pUri.equals(uri)) {
                        // Use symlink resolution, call sync method
                        return mBrowseSession.remoteDu(uri, pFilters);
                    } else {
                        throw br;
                    }
                }
            }
        });
        startAction(result, pListener);
        return result;
    }

    /**
     * Creates a folder on remote system, with eventual parent-creation, optionally reporting completion in given
     * listener.
     *
     * @param pURI           path to the folder to create.
     * @param pCreateParents whether parent folders should be created if not existing (true) or if creation should
     *                       fail (false).
     * @param pStamps create/access/modify times to set upon folder creation.
     * @param pListener the listener.
     * @return the action created to manage async/parallel creation.
     * @throws BrowseException in case of exception starting the action, or if action failed synchronously.
     */
    public BrowseAction<Boolean> remoteMkdir(final URI pURI,
                                             final boolean pCreateParents,
                                             final StatTimes pStamps,
                                             final BrowseActionListener<Boolean> pListener)
            throws BrowseException
    {
        final WithCallableAction<Boolean> result = createCallableAction(new Callable<Boolean>() {
            @Override
            public Boolean call()
                    throws BrowseException
            {
                return mBrowseSession.remoteMkdir(pURI, pCreateParents, pStamps);
            }
        });
        startAction(result, pListener);
        return result;
    }

    /**
     * Deletes a folder or a file, optionally reporting completion in given listener.
     *
     * @param pURI     path to the folder/file to delete.
     * @param pForce   whether or not folder content should be deleted if needed.
     * @param pListener the listener.
     * @return the action created to manage async/parallel deletion.
     * @throws BrowseException in case of exception starting the action, or if action failed synchronously.
     */
    public BrowseAction<Void> remoteRm(final URI pURI,
                                       final boolean pForce,
                                       final BrowseActionListener<Void> pListener)
            throws BrowseException
    {
        final WithCallableAction<Void> result = createCallableAction(new Callable<Void>() {
            @Override
            public Void call()
                    throws BrowseException
            {
                try {
                    // If removal fails with "not found" on a non-directory path, the link file of
                    // that name is removed instead. Any other failure rethrows the original error.
                    mBrowseSession.remoteRm(pURI, pForce);
                } catch (BrowseException br) {
                    URI link;
                    // Try to resolve link
                    link = testLinkExistOnFailure(pURI, br);
                    // Delete node
                    mBrowseSession.remoteRm(link, pForce);
                }
                return null;
            }
        });
        startAction(result, pListener);
        return result;
    }

    /**
     * Determines remote filesystem free space (if any) and total capacity, optionally reporting it in provided
     * listener.
     *
     * @param pUri         storage identifier to use for retrieving free space (e.g. remote node root).
     * @param pListener the listener.
     * @return the action created to manage async/parallel retrieval.
     * @throws BrowseException in case of exception starting the action, or if action failed synchronously.
     */
    public BrowseAction<String> remoteDf(final URI pUri,
                                         final BrowseActionListener<String> pListener)
            throws BrowseException
    {
        final WithCallableAction<String> result = createCallableAction(new Callable<String>() {
            @Override
            public String call()
                    throws BrowseException
            {
                return mBrowseSession.remoteDf(pUri);
            }
        });
        startAction(result, pListener);
        return result;
    }

    /**
     * Computes the md5 checksum of a remote file, optionally reporting it in provided listener.
     *
     * @param pUri         the remote file, may be a link.
     * @param pListener    the listener to call on completion or error.
     * @return the action created to manage async/parallel retrieval.
     * @throws BrowseException in case of exception starting the action, or if action failed synchronously.
     */
    public BrowseAction<String> remoteMd5sum(final URI pUri,
                                             final BrowseActionListener<String> pListener)
            throws BrowseException
    {
        final WithCallableAction<String> result = createCallableAction(new Callable<String>() {
            @Override
            public String call()
                    throws BrowseException
            {
                try {
                    return mBrowseSession.remoteMd5sum(pUri);
                } catch (BrowseException br) {
                    // Test for link
                    URI uri = resolveOnFailure(pUri, false, br);
                    if (!pUri.equals(uri)) {
                        // Use symlink resolution, call sync method
                        return mBrowseSession.remoteMd5sum(uri);
                    } else {
                        throw br;
                    }
                }
            }
        });
        startAction(result, pListener);
        return result;
    }

    /**
     * Synchronous read, passes through in case of failure by testing for link existence.
     *
     * @param pUri the URI to read from
     * @param pBuffer the data buffer to read into.
     * @param pOffset the offset to read from.
     * @param pLen the maximum length in bytes that may be read, -1 for entire buffer
     * @return the data buffer returned by the underlying session.
     * @throws BrowseException when reading fails and no link could be resolved.
     */
    private DataBuffer synchronousRead(
            final URI pUri,
            final DataBuffer pBuffer,
            final long pOffset,
            final int pLen)
            throws BrowseException
    {
        try {
            // This is shared by tryRead and the async remoteRead, so both fall back to a link
            // target when the direct read fails with "not found".
            return mBrowseSession.remoteRead(pUri, pBuffer, pOffset, pLen);
        } catch (BrowseException br) {
            // Test for link
            URI uri = resolveOnFailure(pUri, false, br);
            if (!pUri.equals(uri)) {
                // Use symlink resolution, call sync method
                return mBrowseSession.remoteRead(uri, pBuffer, pOffset, pLen);
            } else {
                throw br;
            }
        }
    }

    /**
     * Tries to read 1 byte at offset 0 to force attempt to access target URI.
     *
     * @param pURI the location to try to read 1 byte from
     * @throws BrowseException when the target could not be read.
     */
    public void tryRead(final URI pURI)
            throws BrowseException
    {
        // Reading one byte at offset 0 is the smallest access that still proves the location, or
        // its link target, can be opened.
        synchronousRead(pURI, new ByteBufferDataBuffer(1), 0, 1);
    }

    /**
     * Asynchronously reads data associated to provided URI at offset + length, returning a DataBuffer containing read
     * data via callback.
     *
     * @param pURI the URI to read from (may be a link)
     * @param pBuffer the data buffer to read into.
     * @param pOffset the offset to read from.
     * @param pLen the maximum length in bytes that may be read, -1 for entire buffer
     * @param pListener the callback to notify about result.
     * @return the action created to manage async/parallel reading
     * @throws BrowseException in case of exception starting the action, or if action failed synchronously.
     */
    public BrowseAction<DataBuffer> remoteRead(final URI pURI,
                                               final DataBuffer pBuffer,
                                               final long pOffset,
                                               final int pLen,
                                               final BrowseActionListener<DataBuffer> pListener)
            throws BrowseException
    {
        final WithCallableAction<DataBuffer> result = createCallableAction(new Callable<DataBuffer>() {
            @Override
            public DataBuffer call()
                    throws BrowseException
            {
                return synchronousRead(pURI, pBuffer, pOffset, pLen);
            }
        });
        startAction(result, pListener);
        return result;
    }

    /**
     * Asynchronously creates a file on remote system, using provided DataBuffer as the file content, and notifies
     * of completion with provided callback.
     *
     * @param pURI the URI to create
     * @param pBuffer the data buffer whose content will be written
     * @param pStamps creation/access/modify times to set upon creation.
     * @param pListener the callback to be notified on completion
     * @return the action created to manage async/parallel creation
     * @throws BrowseException in case of exception starting the action, or if action failed synchronously.
     */
    public BrowseAction<Void> remoteCreate(final URI pURI,
                                           final DataBuffer pBuffer,
                                           final StatTimes pStamps,
                                           final BrowseActionListener<Void> pListener)
            throws BrowseException
    {
        final WithCallableAction<Void> result = createCallableAction(new Callable<Void>() {
            @Override
            public Void call()
                    throws BrowseException
            {
                // Unlike read and stat, creation has no link fallback, and pURI is written exactly
                // as given.
                mBrowseSession.remoteCreate(pURI, pBuffer, pStamps, null);
                return null;
            }
        });
        startAction(result, pListener);
        return result;
    }
}
