/*
 * Runs an action in two stages: executeImpl submits a job whose callable produces inner actions,
 * and that job's listener then completes the composite at once, ends it without result, fails it,
 * or hands the array to launchActions. Launched actions are kept in mActions under mActionsLock
 * and all share one listener. Each inner completion removes its action, and the removal that
 * empties the list completes the composite. An inner failure or a cancel first cancels and clears
 * the remaining inner actions, then runs the base failure or cancel logic.
 */
package solrafen.frameworks.browse.job;

import solrafen.frameworks.io.Connectable;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.BaseJob;
import solrafen.frameworks.job.CallableJob;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.JobListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** An action that first runs a callable producing other actions,
 * then launches them and completes once all of them have completed.
 * The action fails as soon as one of the inner actions fails, and cancellation is forwarded to the inner actions.
 */
public class CompositeAction<V,W> extends AbstractBrowseAction<V> {

    private static final Logger sLog = LoggerFactory.getLogger(CompositeAction.class);

    private final BaseJob<BrowseAction<W>[]> mCreateActionsJob;
    private final ReentrantLock mActionsLock = new ReentrantLock(true);
    /**
     * Null until launchActions runs; guarded by mActionsLock; shrinks as inner actions complete
     * and is emptied by cancelActions.
     */
    private List<BrowseAction<W>> mActions;
    /**
     * Own cancel flag, set before inner actions are cancelled, so isActionCanceled reports true
     * while cancel is still in progress.
     */
    private volatile boolean mCancelled;
    /**
     * One listener instance attached to every started inner action, routing its failure and
     * completion back to this composite.
     */
    private BrowseActionListener<W> mActionsListener;

    /**
     * @param pExecutor the executor running the job that creates the inner actions
     * @param pConnectable reference to a connectable, to disconnect upon completion/abortion, null if no need to disconnect
     * @param pCallable the creator of the inner actions
     */
    public CompositeAction(JobExecutor pExecutor, Connectable pConnectable,
        Callable<BrowseAction<W>[]> pCallable) {
        super(pExecutor, pConnectable);
        if (pCallable==null) { throw new IllegalArgumentException("Null callable not allowed."); }
        mActionsListener = new BrowseActionListener<W>() {

            @Override
            public void actionStarts(BrowseAction<W> pAction) {
                // crickets
            }

            @Override
            public void actionFailed(BrowseAction<W> pAction, String pMsg,
                Throwable pT) {
                innerActionFailed(pAction, pMsg, pT);
            }

            @Override
            public void actionCompleted(BrowseAction<W> pAction) {
                innerActionCompleted(pAction);
            }
        };
        mCreateActionsJob = new CallableJob<>(pCallable);
        mCreateActionsJob.addJobListener(new JobListener<BrowseAction<W>[]>() {

            @Override
            public void jobStarted(AsJob<BrowseAction<W>[]> pJob) {
                // crickets
            }

            @Override
            public void jobFinished(AsJob<BrowseAction<W>[]> pJob,
                boolean pCompleted) {
                if (pCompleted) {
                    BrowseAction<W>[] ac = pJob.getResult();
                    // A null or empty array leaves nothing to wait for, so the composite completes
                    // immediately.
                    if (ac==null || ac.length==0) {
                        actionCompleted();
                    }
                    else {
                        launchActions(ac);
                    }
                }
                else {
                    // The creation job did not complete, so the composite ends without completing
                    // or failing.
                    actionDead();
                }
            }

            @Override
            public void jobError(AsJob<BrowseAction<W>[]> pJob) {
                actionFailed(null, pJob.getError());
            }

            @Override
            public void jobTerminated(AsJob<BrowseAction<W>[]> pJob) {
                // crickets
            }
        });
    }

    @Override
    protected void executeImpl() {
        submitJob(mCreateActionsJob);
    }

    @SuppressWarnings("unchecked")
    private void cancelActions() {
        BrowseAction<W>[] actions = null;
        mActionsLock.lock();
        try {
            if (mActions!=null) {
                actions = mActions.toArray(new BrowseAction[mActions.size()]);
                mActions.clear();
            }
        }
        finally {
            mActionsLock.unlock();
        }
        if (actions!=null) {
            for (BrowseAction<?> baa : actions) {
                baa.cancel();
            }
        }
    }

    @Override
    protected void actionFailed(String pMessage, Throwable pT) {
        // Remaining inner actions are cancelled before the base class records the failure and
        // notifies listeners.
        cancelActions();
        super.actionFailed(pMessage, pT);
    }

    private void launchActions(BrowseAction<W>[] pActions) {
        if (sLog.isTraceEnabled()) { sLog.trace("lauchActions: {} actions.", pActions.length); }
        boolean noActions;
        mActionsLock.lock();
        try {
            // All actions not yet canceled are registered before any is started. Otherwise a quickly finishing
            // first action could see an empty list and complete the composite early.
            mActions = new ArrayList<>(pActions.length);
            for (BrowseAction<W> ba : pActions) {
                // Inner actions already cancelled are neither tracked nor started.
                if (!ba.isActionCanceled()) { mActions.add(ba); }
            }
            noActions = mActions.isEmpty();
        }
        finally {
            mActionsLock.unlock();
        }
        // Every produced action was already cancelled, so there is nothing to wait for.
        if (noActions) {
            actionCompleted();
            return;
        }
        for (BrowseAction<W> ba : pActions) {
            try {
                // Once the composite is cancelled, any actions not yet reached stay unstarted.
                if (isActionCanceled()) { return; }
                if (!ba.isActionCanceled()) {
                    ba.addListener(mActionsListener);
                    ba.start();
                }
            }
            catch (Exception e) {
                // A failure to start fails the whole composite, which also cancels the tracked
                // inner actions.
                actionFailed(null, e);
            }
        }
    }

    @Override
    public boolean isActionCanceled() {
        // The composite's own flag is checked first, because it is set before the base cancel
        // runs.
        if (mCancelled) { return true; }
        return super.isActionCanceled();
    }

    @Override
    public void cancel() {
        // Set first so a concurrent launchActions loop stops starting further actions.
        mCancelled = true;
        cancelActions();
        super.cancel();
    }

    private void innerActionFailed(BrowseAction<W> pAction, String pMsg,
        Throwable pT) {
        if (sLog.isTraceEnabled()) { sLog.trace("innerActionFailed: " + pAction + ", msg: " + pMsg + ", error: " + pT); }
        // The first inner failure fails the composite.
        actionFailed(pMsg, pT);
    }

    private void innerActionCompleted(BrowseAction<W> pAction) {
        boolean actionCompleted = false;
        mActionsLock.lock();
        try {
            if (sLog.isTraceEnabled()) { sLog.trace("innerActionCompleted: {}, remaining: {}", pAction, mActions.size()); }
            mActions.remove(pAction);
            // With three launched actions, the first two completions leave sizes 2 and 1; only the
            // third empties the list and marks the composite complete.
            if (mActions.size()==0) {
                actionCompleted = true;
            }
        }
        finally {
            mActionsLock.unlock();
        }
        // Called after unlocking so composite listeners run without holding mActionsLock.
        if (actionCompleted) {
            actionCompleted();
        }
    }
}
