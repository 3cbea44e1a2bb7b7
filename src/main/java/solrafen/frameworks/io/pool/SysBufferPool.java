package solrafen.frameworks.io.pool;

import solrafen.frameworks.util.ByteSizeSpec;
import solrafen.frameworks.util.linux.MemoryDiagnostic;
import solrafen.frameworks.util.log.NamedLoggers;
import solrafen.frameworks.util.nativex.memory.NativeBufferException;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Creation of the system buffer pool.
 * <br>
 * A system buffer pool is configured with {@link NativeBufferPoolConfig}.
 * </p>
 */
public class SysBufferPool implements BufferPoolConstants {

  private final static Logger sLog = LoggerFactory.getLogger(SysBufferPool.class);

  
  /**
   * creates a system buffer pool from the given configuration.
   * 
   * @return buffer pool
   */
  public static SystemBufferPool createSystemPool(NativeBufferPoolConfig pConfig){
    if(pConfig == null)
      throw new IllegalArgumentException("Null buffer pool config not allowed.");
    
    // Byte-array buffers cannot be pooled at all.
    if(pConfig.getBufferType() == BufferType.BYTE_ARRAY)
      throw new IllegalArgumentException("No buffer pool allowed with type [BYTE_ARRAY]");

    // A legacy pool gets maxBuffers -1 when max memory or buffer size is not positive. Otherwise,
    // for example, 8 GiB / 64 MiB gives 128 buffers, and any count above Integer.MAX_VALUE is
    // rejected.
    if(pConfig.getBufferType() == BufferType.BYTE_BUFFER){
      int maxBuffers = -1;
      if( (pConfig.getSystemPoolMaxMemory() > 0) && (pConfig.getBufferSize() > 0)){
        long mb = pConfig.getSystemPoolMaxMemory() / pConfig.getBufferSize();
        if(mb > Integer.MAX_VALUE)
          throw new IllegalArgumentException("Not possible to configure a buffer pool with max-memory [" +
                          pConfig.getSystemPoolMaxMemory() + "] and buffer-size [" + pConfig.getBufferSize()+ "]");   
        else
          maxBuffers = (int)mb;
      }
      return reportSystemPool(LegacySysBufferPool.createSystemPool(
          BufferType.BYTE_BUFFER, pConfig.getBufferSize(), maxBuffers));
    }
      
    long usableMemory = pConfig.getSystemPoolMaxMemory();
    
    // If usable memory is not specified compute it
    if(usableMemory <= 0)
      usableMemory = getShmDefaultUsableMemory(pConfig.getSystemTotalMemory(),
                            pConfig.getSystemPoolTranslation());

    // compute pool capacity from buffer capacity and usable memory
    int maxActive = getShmPoolCapacity(pConfig.getBufferSize(), usableMemory);
    // adjusting size of write/read sub-pools according to max available memory
    adjustSubPoolsCapacities(pConfig.getBufferSize(), maxActive);

    NamedLoggers.START_LOG.info(
        "Creating system buffer pool using [" + ByteSizeSpec.format(usableMemory) + "] of shared memory");
    
    if(sLog.isTraceEnabled())
      sLog.trace("Creating system buffer pool - buffer capacity [" + pConfig.getBufferSize() + 
              "], max-active [" + maxActive + "]");

    // create pool
    try{
      SystemBufferPool pool;
      switch(pConfig.getBufferType()){
      case DIRECT_BYTE_BUFFER:
        // Callers' close() is ignored, so the native memory is released only through destroy(),
        // which calls the real close.
        BufferPoolWNative nativePool = new BufferPoolWNative(pConfig.getBufferSize(), maxActive){
          // closing is ignored, the pool is released only by destroy()
          @Override
          public void close(){ }
          
          @Override
          public void destroy() throws BufferPoolException{
            super.close();
          }
        };
        
        pool = reportSystemPool(nativePool);
        break;
      default: 
        // should never get here
        throw new IllegalStateException("Unexpected buffer type [" + pConfig.getBufferType() + "]");
      }

      return pool;
    }
    catch(Throwable t){
    	// The unexpected-type error is rethrown as it is, not wrapped with the capacity message.
    	if(t instanceof IllegalStateException)
    		throw (IllegalStateException)t;
      String err = "Unable to create system buffer pool with buffer capacity [" + pConfig.getBufferSize() +
              "], max-buffers [" + maxActive + "]";
      
      // The memory diagnostic is printed only when the cause is a native allocation failure.
      if(t.getCause() instanceof NativeBufferException){
        sLog.error(err);
        MemoryDiagnostic.printDiagnostic(usableMemory);
        throw new IllegalStateException(
            err + "\nEither the system is running with less memory than requested" +
                  "\nor Shared Memory is ill configured on this system.\n", t);
      }
      
      throw new IllegalStateException(err, t);
    }
  }
      
    
  static SystemBufferPool reportSystemPool(SystemBufferPool pBufPool){
    long maxActive = pBufPool.getMaxActive(); 
    long bufCapacity = pBufPool.getBufferMaxCapacity(); 
    double maxBuf = pBufPool.getMaxMemory();
    
    String sMaxPerCent = "Max System memory was not specified."; 
    // maxMemory() returns Long.MAX_VALUE when the JVM has no limit, so no percentage is computed
    // then.
    if(Runtime.getRuntime().maxMemory() != Long.MAX_VALUE){
      double maxPercent = maxBuf * 100. / Runtime.getRuntime().maxMemory();
      sMaxPerCent =  "max allowed for buffers is "
              + String.format(Locale.US, "%.2f%%", maxPercent) + " of the java max-memory";
    }
    String nat = "";
    if(pBufPool instanceof BufferPoolWNative)
      nat = "Native ";
    
    StringBuilder sb = new StringBuilder("Created " + nat + "System buffer pool(s) with "
        + "buffer max capacity: " + ByteSizeSpec.format(bufCapacity) + ", max number of buffers (incl. small): " + maxActive
        + ", java max-memory: " + ByteSizeSpec.format(Runtime.getRuntime().maxMemory()) + " ("
        + sMaxPerCent + ") ");
    
    
    
    if(pBufPool instanceof BufferPoolImpl){
      BufferPoolImpl impl = (BufferPoolImpl) pBufPool;
      sb.append(", min-idle: " + impl.getPool().getMinIdle() + ", max-idle: "
          + impl.getPool().getMaxIdle());      
    }
    
    NamedLoggers.START_LOG.info(sb.toString());
    NamedLoggers.START_LOG.info(pBufPool.getPoolDiagnostic());
    // The over-memory warning applies only to BufferPoolImpl pools.
    if(maxBuf > Runtime.getRuntime().maxMemory())
      if(pBufPool instanceof BufferPoolImpl)
        NamedLoggers.START_LOG.warn("Definition of max active buffers and buffer capacity "
                                  + "exceed the maximum available memory.");
    return pBufPool;
  }

  static void adjustSubPoolsCapacities(int pBufferCapacity, int pMaxActiveBuffers){
    // Scales the upload and download sub-pool sizes proportionally to the total pool memory,
    // relative to a reference pool of 35 buffers of 64 MB.
    double totalMemory = (long)pMaxActiveBuffers * pBufferCapacity;
    // reference pool memory
    double usualMemory = (double) LEGACY_DEFAULT_BUFFER_SIZE * SYSTEM_BUFFER_POOL_DEFAULT_MAX_CAPACITY;
    double memoryScale = totalMemory / usualMemory;

    // This reduces to maxActive / 35. For example, 70 buffers of any size give up = 30 and down =
    // 40, and 35 buffers of 64 MiB give 15 and 20.
    double bufScale = memoryScale * LEGACY_DEFAULT_BUFFER_SIZE / pBufferCapacity;
    
    int up = (int)Math.round(15.0 * bufScale);
    int down = (int)Math.round(20.0 * bufScale);
    // adjust only if not set by user, :)
    String msg = "";
    // A value that was already set, by the user or by an earlier call, is kept.
    if(System.getProperty("system.buffer-pool.upload.max-capacity") == null){
      System.setProperty("system.buffer-pool.upload.max-capacity", String.valueOf(up));
      msg = "upload buffers to: " + up;
    }
    if(System.getProperty("system.buffer-pool.download.max-capacity") == null){
      System.setProperty("system.buffer-pool.download.max-capacity", String.valueOf(down));
      if(msg.length() > 0)
        msg += ", ";
      msg += "download buffers to: " + down;
    }
    if(msg.length() > 0)
      NamedLoggers.START_LOG.info("Adjusted .. " + msg);
  }
    

  /** 
   * Computes a usable amount of system memory 
   * from a total system memory (based on empirical formula).
   * The formula that is applied here is: Size - (log(Size) + K), with Size in GB.
   * 
   * @param pTotalSystemMemory total system memory
   * @param pShift constant K for the formula
   * @return usable system memory
   */
  static long getShmDefaultUsableMemory(long pTotalSystemMemory, double pShift){
    // Natural log is used. For example, 16 GiB with shift 2 gives 16 - (2.77 + 2) = 11.23 GiB.
    if(pTotalSystemMemory < 1024 * 1024 * 1024)
      throw new IllegalArgumentException("Need at least 1 GB total memory, but received [" + 
        ByteSizeSpec.format(pTotalSystemMemory) + "]");
    
    double gb = (double)1024 * 1024 * 1024;
    double gbCount = pTotalSystemMemory / gb;
    if(gbCount < 1)
      return 0;
    else
      return (long)Math.floor((gbCount - (Math.log(gbCount) + pShift)) * gb);
  }

  /**
   * This method computes a pool size for the Shared Memory based buffer pool using buffer capacity
   * and a available shared memory. The computed pool size is maximum number of buffers.
   * 
   * @param pBufferCapacity a buffer capacity, can no be negative
   * @param pUsableSystemMemory an amount of available memory for the Shared Memory in bytes
   * @return maximum number of buffers pool can hold.
   */
  static int getShmPoolCapacity(int pBufferCapacity, long pUsableSystemMemory){
    if(pBufferCapacity <= 0)
      throw new IllegalArgumentException("Illegal buffer capacity [" + pBufferCapacity + " ]");
    
    // compute capacity using buffer capacity
    return (int)(pUsableSystemMemory / pBufferCapacity);
  }

  /**
   * - returns a backoff timeout in miliseconds growing by 1 ms per attempt and not
   * exceeding 15
   * - to be used in the retry loop
   * 
   * @return wait time in miliseconds
   */
  static long getBackoffMs(int pAttemptCount) {
    // Attempt 1 gives 0 ms, attempt 5 gives 4 ms, and attempt 16 or later gives 15 ms. Attempts
    // below 1 give a negative value.
    long result = (pAttemptCount - 1) * 1;
    return result > 15 ? 15 : result;
  }
    
  
  
}
