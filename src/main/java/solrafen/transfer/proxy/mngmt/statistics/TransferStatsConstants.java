/*
 * String labels for fields of a statistics text line. The interface is package-private, so only
 * classes in this package can use them.
 */
package solrafen.transfer.proxy.mngmt.statistics;

interface TransferStatsConstants
{
    static final String TS_CPU = "ts/cpu/th/http-avg/max/epools/alloc/utiz=";
    static final String BROWSE =" browse cur/max=";
    static final String UP_SESSIONS = "up sess";
    static final String DOWN_SESSIONS = "down sess";
    static final String CURR_MAX = "cur/max=";
    static final String PARTS_BYTES = " parts avg/cur/bytes=";
    static final String MBPS_IS = " retry/mbps=";
}
