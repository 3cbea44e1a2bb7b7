package solrafen.frameworks.browse.job;

import solrafen.frameworks.io.Connectable;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.BaseJob;
import solrafen.frameworks.job.CallableJob;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.JobListener;
import solrafen.frameworks.job.JobRetryHandler;

import java.util.concurrent.Callable;

/** The action does not depend on other action to perform its little bit of work, and reports about it.
 *
 */
public class WithCallableAction<V> extends AbstractBrowseAction<V> {

    private final BaseJob<V> mCallableJob;

    /**
     * @param pExecutor the executor to start using
     * @param pConnectable reference to a connectable, to disconnect upon completion/abortion, null if no need to disconnect
     * @param pCallable the actual callable
     */
    public WithCallableAction(JobExecutor pExecutor, Connectable pConnectable,
        Callable<V> pCallable) {
        this(pExecutor, pConnectable, pCallable, null);
    }

    /**
     * @param pExecutor the executor to start using
     * @param pConnectable reference to a connectable, to disconnect upon completion/abortion, null if no need to disconnect
     * @param pCallable the actual callable
     * @param pRetryHandler the retry handler for this callable
     */
    public WithCallableAction(JobExecutor pExecutor, Connectable pConnectable,
        Callable<V> pCallable, JobRetryHandler pRetryHandler) {
        super(pExecutor,pConnectable);
        if (pCallable==null) { throw new IllegalArgumentException("Null callable not allowed."); }
        mCallableJob = new CallableJob<>(pCallable, pRetryHandler);
        mCallableJob.addJobListener(new JobListener<V>() {

            @Override
            public void jobStarted(AsJob<V> pJob) {
                // crickets
            }

            @Override
            public void jobFinished(AsJob<V> pJob,
                boolean pCompleted) {
                if (pCompleted) {
                    // The result is stored before completion, so listeners and getResult(long)
                    // waiters see it.
                    setResult(pJob.getResult());
                    actionCompleted();
                }
                else {
                    // If the job did not complete and reported no error, the action ends as dead.
                    actionDead();
                }
            }

            @Override
            public void jobError(AsJob<V> pJob) {
                actionFailed(null, pJob.getError());
            }

            @Override
            public void jobTerminated(AsJob<V> pJob) {
                // This may follow jobFinished. actionDead() ignores a second end.
                actionDead();
            }
        });
    }

    @Override
    protected void executeImpl() {
        submitJob(mCallableJob);
    }

    @Override
    public void cancel() {
        // The parent cancels the job only if it was already submitted. The direct cancel covers a
        // job not yet submitted.
        super.cancel();
        mCallableJob.cancel();
    }
}
