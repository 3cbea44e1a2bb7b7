/*
 * Holds a native pool statistics snapshot together with the per-millisecond utilization growth
 * that the collector computes for the first two pools. All fields are final and set once by the
 * constructor.
 */
package solrafen.transfer.proxy.mngmt.statistics;

import solrafen.frameworks.io.pool.NativePoolStatistics;

public class SharedMemoryStatistics
{
    private final NativePoolStatistics mNativePoolStatistics;
    /**
     * Utilization growth of pool index 0 since the previous poll divided by the elapsed
     * milliseconds; it is 0 on the first poll.
     */
    private final double mMainPoolAvgUtilization;
    private final double mSecondPoolAvgUtilization;
    
    public SharedMemoryStatistics(NativePoolStatistics pMemStats,
                                  double pMainPoolAvgUtilization, double pSecondPoolAvgUtilization)
    {
        mNativePoolStatistics = pMemStats;
        mMainPoolAvgUtilization = pMainPoolAvgUtilization;
        mSecondPoolAvgUtilization = pSecondPoolAvgUtilization;
    }
    public NativePoolStatistics getNativePoolStatistics() { return mNativePoolStatistics; }
    public double getMainPoolAvgUtilization() { return mMainPoolAvgUtilization; }
    public double getSecondPoolAvgUtilization() { return mSecondPoolAvgUtilization; }

}
