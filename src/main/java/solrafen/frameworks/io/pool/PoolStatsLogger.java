/*
 * Periodically logs statistics of a native buffer pool and warns about sessions that hold buffers
 * for too long. The constructor starts a daemon timer only for an open BufferPoolWNative. Each
 * timer run fetches the pool's raw JSON statistics, parses them, and logs them unless no pool had
 * buffers in use in both this run and the previous one. It then runs logStatsAnalysis to look for
 * stale buffers. destroy cancels the timer; the public static helpers query parsed statistics
 * independently of the timer.
 */
package solrafen.frameworks.io.pool;

import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.util.ByteSizeSpec;
import solrafen.frameworks.util.log.NamedLoggers;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PoolStatsLogger {
	
  public final static Logger BUF_POOL_LOG = NamedLoggers.BUF_POOL_LOG; 
  private final static Logger sLog = LoggerFactory.getLogger(PoolStatsLogger.class);

	/**
	 * Null when no monitoring was started, which is why destroy checks it before cancelling.
	 */
	final private Timer mMonitoringBuffers;
	
	public PoolStatsLogger(SystemBufferPool pPool){
    // Any other pool type, or a closed pool, leaves the timer null, so destroy does nothing.
    if( (pPool instanceof BufferPoolWNative) && !pPool.isClosed()){
      mMonitoringBuffers = createTimer();
      if(mMonitoringBuffers != null)
        startBufferPoolMonitoring(mMonitoringBuffers, (BufferPoolWNative)pPool);
    }
    else 
      mMonitoringBuffers = null;
	}
	
	public void destroy(){
    if(mMonitoringBuffers != null)
      mMonitoringBuffers.cancel();
	}

	
	// ===================================================================================
	//
	//   Implementation
	//
	// ===================================================================================

  final static String TRAP_BUFFER_MONITORING_DELAY_PROP = "system.buffer-pool.monitoring.period";
  /**
   * Used when the period property is absent; the value is in milliseconds.
   */
  final static long   TRAP_BUFFER_MONITORING_DELAY_DEF  = 60 * 1000; // one minute
	
  static Timer createTimer(){
    // A daemon timer thread does not keep the JVM alive after the application threads end.
    return new Timer("buf-pool",true);
	}
	
  static void startBufferPoolMonitoring(Timer pTimer, final BufferPoolWNative pool){
    if((pool == null) || pool.isClosed())
      return;
    
    // The period serves as both the initial delay and the repeat interval, so the first report
    // comes one full period after start.
    long trapPeriod = ConfigProps.getLongProperty(System.getProperties(),TRAP_BUFFER_MONITORING_DELAY_PROP,
                                                         TRAP_BUFFER_MONITORING_DELAY_DEF);
    // create task
    final TimerTask task = new TimerTask() {
      // we assume that buffers are anyway taken when the pool starts.
      private boolean mBufferUsed = true;
      
      // mBufferUsed starts true, so the first run always logs. If the first run finds nothing in
      // use, it logs and stores false, and the next idle run is skipped.
      @Override
      public void run(){
        try{
          if(pool.isClosed())
            return;
          
          String json = pool.getRawStatistics();
          if( json == null)
            return;
  
          // parse the raw statistics
          final NativePoolStatistics stats = NativePoolStatistics.create(json);
          
          // determine if there is any buffer activity in any pool
          boolean bufferUsed = false;
          for( NativePoolStatistics.Pool poolStat : stats.getPools()){
            if(poolStat.getInUse() > 0)
              bufferUsed = true;
          }
          
          // if there was no buffer activity, neither now nor at the last check - return
          if(!mBufferUsed && !bufferUsed)
            return;
          
          // print the string
          if(BUF_POOL_LOG.isDebugEnabled())
            BUF_POOL_LOG.debug(json);
          else
            BUF_POOL_LOG.info(stats.asSummary().toString());
          
          logStatsAnalysis(stats, false);
          
          // Remembering this run's activity lets the first idle run after an active one still log
          // once, showing that the pool went idle.
          mBufferUsed = bufferUsed;          
        }
        catch(Exception e){
          // Catching here keeps the shared timer thread alive, because an exception escaping a
          // TimerTask cancels the whole Timer.
          BUF_POOL_LOG.error("Can't get buffer pool statistics: " + e);
        }
      }
    };
    
    pTimer.schedule(task, trapPeriod, trapPeriod);
  }
  
  
  public static boolean isPoolExhaustedSince(NativePoolStatistics pStats, int pPoolIndex,long pMillis){
    // pPoolIndex must be a valid index into getPools(), or the array access throws.
    return pStats.getPools()[pPoolIndex].getExhaustedSince() >= pMillis;
  }
  
  /**
   * Collects the ids of sessions whose every buffer in pool pPoolIndex has takenSince of at least
   * pMillis. Sessions with null owned buffers or a null buffer array are skipped. An empty buffer
   * array leaves allStalled true, so that session is included.
   */
  public static String [] getSessionsWithAllBuffersTakenSince(NativePoolStatistics pStats, int pPoolIndex,long pMillis){
    // get sessions
    NativePoolStatistics.Session[] sessions = pStats.getSessions();
    ArrayList<String> result = new ArrayList<String>(sessions != null ? sessions.length : 0);
    
    // for each session validate buffers and
    if(sessions != null){
      for(NativePoolStatistics.Session s : sessions){
        NativePoolStatistics.OwnedBuffer [] obuffers = s.getOwnedBuffers();
        if(obuffers != null){ 
          NativePoolStatistics.OwnedBuffer obd = obuffers[pPoolIndex];
          boolean allStalled = true;
          NativePoolStatistics.Buffer[] buffers = obd.getBuffers();
          if(buffers != null){
            for(NativePoolStatistics.Buffer b: buffers){
              if(b.getTakenSince() < pMillis){
                allStalled = false;
                break;
              }
            }
            if(allStalled)
              result.add(s.getSession());
          }
        }        
      }
    }    
    return result.toArray(new String[result.size()]);
  }
  
    
  static final String  STALE_BUFFER_TIMEOUT_PROP = "system.buffer-pool.monitoring.timeout";
  static final long    STALE_BUFFER_TIMEOUT_DEF  = 20 * 1000;                 // 20 seconds 
  /**
   * Read once when the class loads, from the system properties, with a default of 20000.
   */
  static       long    STALE_BUFFER_TIMEOUT = ConfigProps.getLongProperty(System.getProperties(),
      STALE_BUFFER_TIMEOUT_PROP, STALE_BUFFER_TIMEOUT_DEF);
  
  /**
   * The first pass calls analyzeStats with a null builder only to decide whether to log. The
   * second pass builds the text. With pLogAll true, the first pass is skipped.
   */
  static void logStatsAnalysis(final NativePoolStatistics pStats, boolean pLogAll){
    if(pStats == null)
      return;
    boolean log = pLogAll;
    if(!pLogAll){
      // are there any suspiciously taken buffers
      for(NativePoolStatistics.Session s : pStats.getSessions())
        log |= analyzeStats(s,null,false);
    }
    
    if(log){
      final StringBuilder sb = new StringBuilder();
      for(NativePoolStatistics.Session s : pStats.getSessions())
        analyzeStats(s,sb,pLogAll);

      sLog.warn(getPoolsDescription(pStats) + sb.toString());
    }
  }
  
  private static String getPoolsDescription(NativePoolStatistics pStats){
    // Produces text such as " 'name' sz/cap/exhausted/used=64M/35/0/2" for each pool.
    StringBuilder sb = new StringBuilder("  pools [");
    for(NativePoolStatistics.Pool p: pStats.getPools()){
      sb.append(" '").append( p.getName()).append('\'')
        .append(" sz/cap/exhausted/used=")
        .append(ByteSizeSpec.formatShort(p.getBufferSize())).append("/")
        .append(p.getCapacity()).append("/")
        .append(p.getExhaustedSince()).append("/")
        .append(p.getInUse());
    }
    sb.append(" ]");
	  return sb.toString();
  }
  
  /**
   * Finds the smallest and largest takenSince of each owned-buffer entry. A session returns false
   * early when it has no owned buffers, even with pLogAll set.
   */
  private static boolean analyzeStats(NativePoolStatistics.Session pSession,StringBuilder pSb,boolean pLogAll){
    StringBuilder sb = null;
    if(pSb != null)
      sb = new StringBuilder("\n sess=").append(pSession.getSession()).append(" ");
    
    boolean doLog = pLogAll;
    // process session
    NativePoolStatistics.OwnedBuffer [] owds = pSession.getOwnedBuffers();
    if(owds == null)
      return false;
    for(NativePoolStatistics.OwnedBuffer owd : owds){
      NativePoolStatistics.Buffer[] buffers = owd.getBuffers();
      long youngest = Long.MAX_VALUE;
      long oldest   = Long.MIN_VALUE;
      for(NativePoolStatistics.Buffer b: buffers ){
        if(b.getTakenSince() < youngest)
          youngest = b.getTakenSince(); 
        if(b.getTakenSince() > oldest)
          oldest = b.getTakenSince(); 
      }
      
      // remember if we have to log
      if(sb != null)
        sb.append("pool/nb/o/y='").append(owd.getPool())
          .append("'/").append(buffers.length).append("/")
          .append(oldest).append("/")
          .append(youngest).append(" ");
      
      // For example, an oldest value of 25000 against the 20000 default flags the session. An
      // empty buffer array leaves oldest at Long.MIN_VALUE, so it never flags.
      if( oldest >  STALE_BUFFER_TIMEOUT){
        doLog = true;
      }
    }
    // Only flagged sessions, or every session when pLogAll is set, are added to the caller's
    // builder.
    if(doLog && (pSb != null))
      pSb.append(sb);
    return doLog;
  }



}
