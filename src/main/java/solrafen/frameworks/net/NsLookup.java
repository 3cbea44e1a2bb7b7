package solrafen.frameworks.net;

import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.net.util.IPAddressUtil;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.TextParseException;

/**
 * DNS Lookups: use dnsjava to be able to return multiple addresses / aliases for a host.
 */
public class NsLookup
{

    /* Statics --------------------------------------------- */
    /** Log */
    private static final Logger sLog = LoggerFactory.getLogger(NsLookup.class);

    /** Property name */
    private static final String DNS_LOOKUP_PERIOD_PROP = "solrafen.nslookup.period";

    /** Default period */
    private static final long DNS_LOOKUP_PERIOD_DEF = 1000l; // 1s

    /** Property name */
    private static final String DNS_LOOKUP_CACHE_SIZE_PROP = "solrafen.nslookup.cache-size";

    /** Default cache size */
    private static final int DNS_LOOKUP_CACHE_SIZE_DEF = 25;

    /** Period of dns lookups, in millis */
    static long DEFAULT_DNS_LOOKUP_PERIOD = ConfigProps.getLongProperty(System.getProperties(), DNS_LOOKUP_PERIOD_PROP,
            DNS_LOOKUP_PERIOD_DEF);

    /** Cache size for each domain */
    static int DEFAULT_DNS_LOOKUP_CACHE_SIZE = ConfigProps.getIntProperty(System.getProperties(), DNS_LOOKUP_CACHE_SIZE_PROP,
            DNS_LOOKUP_CACHE_SIZE_DEF);

    /** Dns Lookup timer */
    static Timer c_DnsTimer;

    /** Unique instance */
    static DnsLookup sDnsLookup;

    /** Initial period, in millis */
    static long sLookupInitial = DEFAULT_DNS_LOOKUP_PERIOD;

    /** Period of dns lookups, in millis */
    static long sLookupPeriod = DEFAULT_DNS_LOOKUP_PERIOD;

    /** Unique instance */
    static NsLookup sInstance;

    /* Instance creation ----------------------------------------- */
    /**
     * @return
     */
    public static synchronized NsLookup getInstance()
    {
        // Lazy singleton, created under the class lock.
        if (sInstance == null)
        {
            sInstance = new NsLookup();
        }

        return sInstance;
    }

    /**
     * Perform a dns-lookup for each of the given hosts
     * @param pHosts
     */
    public static void startDnsLookup(String pHosts[])
    {
        if (pHosts == null || pHosts.length == 0) return;

        for (String host : pHosts)
        {
            if (host == null || host.length() <= 0) continue;

            try
            {
                // Each call caches the host and starts the refresh timer if needed. A failure for
                // one host does not stop the others.
                getLastDnsLookup(host);
            } catch (java.lang.Throwable t)
            {
                t.printStackTrace();
            }
        }
    }

    /* Constructors ----------------------------------------- */
    /**
     * Simple constructor.
     */
    NsLookup()
    {
    }

    // Create lookup ---------------------------------
    private Lookup createLookup(String pHostName)
    {
        Lookup result = null;
        try
        {
            // A name dnsjava cannot parse gives null, which getRecords turns into a null result.
            result = new Lookup(pHostName);
        } catch (TextParseException e)
        {
            sLog.error("Error constructing Lookup for <" + pHostName + ">: " + e);
        }
        return result;
    }

    // Records ---------------------------------------
    /**
     * Given a host name, return the dns records for this host.
     * @param pHostName
     * @return
     */
    ARecord[] getRecords(String pHostName)
    {
        Lookup lookup = createLookup(pHostName);
        if (lookup == null) return null;

        // Start lookup, wait for it to return
        try
        {
            // Runs synchronously, blocking the caller until dnsjava has an answer or gives up.
            lookup.run();

            // Not successful: no exception, but an error code
            if (lookup.getResult() != org.xbill.DNS.Lookup.SUCCESSFUL)
            {
                // Before logging an error, check if the "name to look-up" is an 
                // IP address.  If it is skip logging and return null.
                if (!IPAddressUtil.isIPv4LiteralAddress(pHostName) && !IPAddressUtil.isIPv6LiteralAddress(pHostName))
                {
                    sLog.warn("Lookup for <" + pHostName + "> failed with error: " + toStringError(lookup.getResult())
                            + " (err: " + lookup.getResult() + ")");
                }

                return null;
            }

            // Get records
            Record recs[] = lookup.getAnswers();

            // Filter
            if (recs == null) return null;
            // Only ARecord entries are kept, so the result holds IPv4 addresses only and may be
            // empty.
            List<ARecord> result = new ArrayList<ARecord>(recs.length);
            for (Record r : recs)
            {
                if (r instanceof ARecord)
                {
                    result.add((ARecord) r);
                }
            }

            // Done
            return result.toArray(new ARecord[result.size()]);
        } catch (Exception e)
        {
            // Debug
            sLog.error("Error during lookup for <" + pHostName + ">: " + e, e);
            // Any failure is logged and reported as null, the same as an unsuccessful lookup.
            return null;
        }
    }

    // Cname resolution ----------------------------------
    /**
     * Given a host name, return the name of the first A record for the host.
     * If it fails, return the host immediately.
     * @param pHostName
     * @return
     */
    public String getAlias(String pHostName)
    {
        ARecord recs[] = getRecords(pHostName);
        if (recs == null || recs.length == 0) return pHostName;
        else
        {
            // dnsjava names are absolute and end with a dot. For example, "a.b." is returned as
            // "a.b".
            String result = recs[0].getName().toString();
            if (result.endsWith(".")) // Remove trailing dot
            {
                result = result.substring(0, result.length() - 1);
            }

            return result;
        }
    }

    // To string error ---------------------------------
    private String toStringError(int pErr)
    {
        switch (pErr)
        {
        case org.xbill.DNS.Lookup.TRY_AGAIN:
            return "Try again";
        case org.xbill.DNS.Lookup.UNRECOVERABLE:
            return "Unrecoverable data error";
        case org.xbill.DNS.Lookup.HOST_NOT_FOUND:
            return "Host Not found";
        case org.xbill.DNS.Lookup.TYPE_NOT_FOUND:
            return "Type Not found";

        default:
            return "Unknown error";
        }
    }

    // Inet address cache -------------------------------------
    /**
     * Try to remove the host from the JVM address cache, using reflection.
     * @param pHost
     */
    @SuppressWarnings("unchecked")
    private static void clearInetAddressCache(String pHost)
    {
        try
        {
            // Reads the private InetAddress.addressCache field and its inner LinkedHashMap through
            // reflection. If these fields are absent, the error is only printed and the cache is
            // left as is.
            Field f = InetAddress.class.getDeclaredField("addressCache");
            f.setAccessible(true);
            Object addressCache = f.get(null);
            f = addressCache.getClass().getDeclaredField("cache");
            f.setAccessible(true);
            @SuppressWarnings("rawtypes")
            LinkedHashMap cache = (LinkedHashMap) f.get(addressCache);
            cache.remove(pHost);
        } catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    // Heap address ---------------------------------------
    /**
     * Get the next address. First look into dnsjava which tells us all IP associated with the 
     * host, then use default resolver in pinch, clearing the JVM dns cache first.
     * @param pHost
     * @return
     * @throws UnknownHostException 
     */
    public static InetAddress[] getNextAddress(String pHost) throws UnknownHostException
    {
        return getNextAddress(pHost, true);
    }

    /**
     * Get the next address. First look into dnsjava which tells us all IP associated with the 
     * host, then use default resolver in pinch, optionally clearing the JVM dns cache first.
     * @param pHost
     * @param pClearCache
     * @return
     * @throws UnknownHostException 
     */
    public static InetAddress[] getNextAddress(String pHost, boolean pClearCache) throws UnknownHostException
    {
        // First call nslookup DNS resolver
        try
        {
            // Get all records
            ARecord recs[] = getInstance().getRecords(pHost);
            // A null or empty dnsjava answer falls through to the system resolver.
            if (recs != null && recs.length > 0)
            {
                // Convert to inet
                InetAddress result[] = new InetAddress[recs.length];
                for (int i = 0; i < recs.length; i++)
                {
                    result[i] = recs[i].getAddress();
                }

                return result;
            }
        } catch (Throwable t)
        {
            // Debug
            sLog.warn("NsLookup error for " + pHost + ": " + t);
            // dnsjava errors are logged, never thrown. The system resolver below is the fallback.
            if (sLog.isDebugEnabled()) sLog.debug("Details for NsLookup error for " + pHost + ": " + t, t);
        }

        // Clear the address cache, to be sure
        if (pClearCache) clearInetAddressCache(pHost);

        // Backup call system resolver
        return InetAddress.getAllByName(pHost);
    }

    /* Dns lookup for services ---------------------------- */
    /**
     * Returns the last dns lookup array as computed by the scheduled task.
     * @param pHost host for which to retrieve the dns lookup list
     * @return array
     */
    public static InetAddress[] getLastDnsLookup(String pHost)
    {
        // Get last lookup, and start timer lookup if not established
        return getDnsLookup().getAllByName(pHost);
    }

    /** 
     * Stop timer. 
     */
    public static void stopDnsLookup()
    {
        if (c_DnsTimer != null)
        {
            sLog.info("Stopping dns lookup.");
            // Cancels the timer but leaves c_DnsTimer set, so getDnsLookup will not start a new
            // timer afterwards. Only shutdownDnsLookup resets it.
            c_DnsTimer.cancel();
        }
    }

    /* Unique static instance ------------------------------ */
    /**
     * Return unique private instance.
     * @return
     */
    static synchronized DnsLookup getDnsLookup()
    {
        if (sDnsLookup == null)
        {
            sDnsLookup = new DnsLookup();
        }
        // A period of zero or less disables the refresh, so each host keeps its first lookup. The
        // initial delay and the period both come from solrafen.nslookup.period, default 1000 ms.
        if (c_DnsTimer == null && sLookupPeriod > 0)
        {
            sLog.debug("Starting dns-lookup timer with period [" + sLookupPeriod + "] millis");
            // Daemon thread, so the timer does not keep the JVM alive.
            c_DnsTimer = new Timer("dns-lookup", true);
            // Fixed-rate scheduling: if a run over all hosts takes longer than the period, later
            // runs start back to back to catch up.
            c_DnsTimer.scheduleAtFixedRate(sDnsLookup, sLookupInitial, sLookupPeriod);
        }

        return sDnsLookup;
    }

    /**
     * Shutdown any present dns-lookup
     */
    static synchronized void shutdownDnsLookup()
    {
        if (c_DnsTimer != null)
        {
            // A cancelled Timer cannot take tasks again, and a TimerTask cannot be scheduled
            // twice. That is why both the timer and the DnsLookup are dropped and rebuilt on the
            // next getDnsLookup.
            c_DnsTimer.cancel();
            c_DnsTimer = null;
        }

        sDnsLookup = null;
    }

    /* Lookup class ------------------------------------------- */
    /**
     * Main dns lookup. Runnable for lookup in separate timer task.
     */
    public static class DnsLookup extends TimerTask
    {

        /** Map host to addresses */
        private final Map<String, LinkedList<InetAddress>> mLookups;

        /** Synchronize */
        private final ReentrantLock mLock = new ReentrantLock();

        /** Max lookup, the maximum size addresses are cached */
        private final int mMaxCacheSize;

        /* Constructor ----------------------------------- */
        /**
         * Constructor with the default cache size.
         */
        DnsLookup()
        {
            this(DEFAULT_DNS_LOOKUP_CACHE_SIZE);
        }

        /* Constructor ----------------------------------- */
        /**
         * Simple constructor.
         * @param pMaxCacheSize maximum size of cache for each domain name
         */
        DnsLookup(int pMaxCacheSize)
        {
            // Maximum addresses kept per host, from solrafen.nslookup.cache-size, default 25.
            mMaxCacheSize = pMaxCacheSize;
            mLookups = new HashMap<String, LinkedList<InetAddress>>();
        }

        /* Add lookup result to addresses ------------------------ */
        /**
         * Add lookup result to cached addresses.
         * @param pLookup
         * @param pCached
         */
        private void addLookupAddresses(InetAddress pLookup[], LinkedList<InetAddress> pCached)
        {
            // Add to head, remove if already there
            for (int i = pLookup.length - 1; i >= 0; i--)
            {
                // Walking backward keeps the lookup order at the head. For example, cache [C, A]
                // with lookup [A, B] becomes [A, B, C].
                InetAddress inet = pLookup[i];

                pCached.remove(inet);
                pCached.addFirst(inet);
            }

            // Remove tail until at right size
            while (pCached.size() > mMaxCacheSize)
            {
                // Drops the addresses seen least recently. With a maximum of 2, [A, B, C] becomes
                // [A, B]. A maximum of zero or less empties the list.
                pCached.removeLast();
            }

            // Debug
            if (sLog.isTraceEnabled()) sLog.trace("Cached addresses: " + pCached);
        }

        /* Get addresses for a host ---------------------------- */
        /**
         * Get inet addresses, most recently looked up first.
         * @param pHost
         * @return
         */
        InetAddress[] getAllByName(String pHost)
        {
            // Look in the cache first
            LinkedList<InetAddress> result = null;
            mLock.lock();
            try
            {
                result = mLookups.get(pHost);
                // Returns a copy made under the lock, so callers never see the list change during
                // a timer refresh.
                if (result != null) return result.toArray(new InetAddress[result.size()]);
            } finally
            {
                mLock.unlock();
            }

            // If nothing, perform a lookup now
            InetAddress lkp[] = null;
            try
            {
                // The lookup runs without the lock, so slow DNS does not block other hosts or the
                // timer. Two threads may therefore look up the same host at once.
                lkp = lookupAddress(pHost);
                result = new LinkedList<InetAddress>();
                addLookupAddresses(lkp, result);

                // Put to lookups
                mLock.lock();
                try
                {
                    // If another thread stored this host in the meantime, its list wins and this
                    // lookup is discarded.
                    LinkedList<InetAddress> r = mLookups.get(pHost);
                    if (r == null)
                    {
                        mLookups.put(pHost, result);
                    } else result = r;

                    return result.toArray(new InetAddress[result.size()]);
                } finally
                {
                    mLock.unlock();
                }
            } catch (UnknownHostException e)
            {
                // Debug
                if (sLog.isDebugEnabled()) sLog.debug("Error in lookup for host <" + pHost + ">: " + e, e);
                // A failed first lookup returns an empty array and is not cached, so the next call
                // tries again.
                return new InetAddress[0];
            }
        }

        /**
         * Perform a dns lookup. May be overridden.
         * @param pHost
         * @return
         * @throws UnknownHostException 
         */
        protected InetAddress[] lookupAddress(String pHost) throws UnknownHostException
        {
            // Passes true, so the JVM cache entry for the host is removed before any
            // system-resolver fallback.
            return getNextAddress(pHost, true);
        }

        /* Run timer ------------------------------------------ */
        /**
         *
         * {@inheritDoc}
         */
        @Override
        public void run()
        {
            String hosts[] = null;
            mLock.lock();
            try
            {
                // Hosts are copied under the lock. Hosts added during this run are refreshed on
                // the next run.
                hosts = mLookups.keySet().toArray(new String[mLookups.size()]);
            } finally
            {
                mLock.unlock();
            }

            for (String host : hosts)
            {
                // Lookup
                InetAddress lkp[] = null;
                try
                {
                    // Looks up one host at a time without holding the lock.
                    lkp = lookupAddress(host);
                } catch (UnknownHostException e)
                {
                    // Debug
                    if (sLog.isWarnEnabled()) sLog.warn("Error during dns lookup for host <" + host + ">: " + e);
                    if (sLog.isDebugEnabled()) sLog.debug("Error: " + e, e);
                    // A failed refresh keeps the addresses already cached for the host.
                    continue;
                }

                // Add to cache
                mLock.lock();
                try
                {
                    LinkedList<InetAddress> cached = mLookups.get(host);
                    if (cached == null)
                    {
                        cached = new LinkedList<InetAddress>();
                        mLookups.put(host, cached);
                    }

                    // Add lookup result to addresses
                    addLookupAddresses(lkp, cached);

                } finally
                {
                    mLock.unlock();
                }
            }
        }

    }
}
