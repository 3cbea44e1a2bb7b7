/*
 * Reads a transfer statistics log line by line, keeps only the lines that carry the polled-stat
 * marker, and turns each into a PolledStat built from four nested parsers: globals, browse,
 * uploads and downloads. report() runs parse() once, writes a title row and one right-justified
 * row per poll, then regroups the polls by session id and writes one block per session. The nested
 * value classes split slash-separated text by position, and CurrentSessions also splits its
 * bracketed list into SessionSlice entries keyed by id. main() builds the parser from the log path
 * and then calls report with an optional output path.
 */
package solrafen.transfer.proxy.mngmt.statistics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 *  <p>
 *  Parse given transfer-stats.log and produce a tab-separated version of the global
 *  statistics, followed by one block per upload/download session.
 *  </p>
 */
public class TransferStatsLogParser implements TransferStatsConstants{
    private static final String HH_MM_SS = "HH:mm:ss";
    /**
     * Every column is preceded by a tab and a space, so the output can be split on tabs while the
     * right-justified fields still line up.
     */
    private static final String TAB_SPACE = "\t ";
    /**
     * Formats epoch millis as time of day only. The static block sets the zone to UTC, so rows do
     * not depend on the host time zone.
     */
    private static final DateFormat TIME_FORMAT = new SimpleDateFormat(HH_MM_SS);
    private static final String DEFAULT_OUT_FILE = "transfer-stats-tab.log";
    /**
     * parseSessions returns this when the bracket content is empty, so every poll with no sessions
     * shares one map with no entries. reportSessions only reads it.
     */
    private static final Map<String, SessionSlice> EMPTY_MAP = new HashMap<String, SessionSlice>();
    /**
     * Boolean.getBoolean is true only when the system property stats.parse.debug is set to true;
     * debug() then prints every intermediate substring.
     */
    private static final boolean DEBUG = Boolean.getBoolean("stats.parse.debug");
    static {
        TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    private final File mLogFile;
    
    /**
     * Checks only that the path exists, so report() never starts for a missing log.
     */
    TransferStatsLogParser(final String pLogFilePath)
    throws IOException{
        mLogFile = new File(pLogFilePath);
        if (! mLogFile.exists()){
            throw new FileNotFoundException("Not found: " + pLogFilePath);
        }
    }
    /**
     * The right overloads pad to a width of 10 through rightJustify. Longer values are kept whole,
     * so "empty-pool-1" stays 12 characters and widens that column.
     */
    private static String right(final String pValue){
	    return rightJustify(pValue, 10);
    }
    private static String right(final int pValue){
	    return rightJustify(String.valueOf(pValue), 10);
    }
    private static String right(final long pValue){
	    return rightJustify(String.valueOf(pValue), 10);
    }
    /**
     * Locale.US makes the decimal separator a dot whatever the default locale is. The pattern also
     * pads to width 10, so right(0.4567, 2) gives six spaces followed by "0.46".
     */
    private static String right(final double pValue, final int pDecimals){
	    final Formatter f = new Formatter (Locale.US);
	    return f.format("%1$10." + pDecimals + "f", pValue).toString();	
    }
    /**
     * Writes one row per poll with 22 values, in the same order as the 22 labels of the title row
     * built in report(). A column added here needs its label added there too.
     */
    private void reportGlobal(final PolledStat pStat, final Writer pWriter) 
    throws IOException{
        final Date ts = new Date(pStat.getGlobals().getTs());
        final StringBuilder sb = new StringBuilder();
        sb.append(TAB_SPACE).append(right(TIME_FORMAT.format(ts)))
        .append(TAB_SPACE).append(right(pStat.getGlobals().getCpuLoad(), 2))
        .append(TAB_SPACE).append(right(pStat.getGlobals().getAvgHttpRequests(), 1))
        .append(TAB_SPACE).append(right(pStat.getGlobals().getMaxHttpRequests()))
        .append(TAB_SPACE).append(right(pStat.getGlobals().getPool1EmptyPercent(), 2))
        .append(TAB_SPACE).append(right(pStat.getGlobals().getPool2EmptyPercent(), 2))
        .append(TAB_SPACE).append(right(pStat.getGlobals().getNbPool1Allocations()))
        .append(TAB_SPACE).append(right(pStat.getGlobals().getNbPool2Allocations()))
        .append(TAB_SPACE).append(right(pStat.getBrowse().getCurr()))
        .append(TAB_SPACE).append(right(pStat.getBrowse().getMax()))
        .append(TAB_SPACE).append(right(pStat.getUploads().getSessionsCount().getCurr()))
        .append(TAB_SPACE).append(right(pStat.getUploads().getSessionsCount().getMax()))
        .append(TAB_SPACE).append(right(pStat.getUploads().getParts().getAvg(), 1))
        .append(TAB_SPACE).append(right(pStat.getUploads().getParts().getMax()))
        .append(TAB_SPACE).append(right(pStat.getUploads().getThroughput(), 3))
        .append(TAB_SPACE).append(right(pStat.getUploads().getRetries()))
        .append(TAB_SPACE).append(right(pStat.getDownloads().getSessionsCount().getCurr()))
        .append(TAB_SPACE).append(right(pStat.getDownloads().getSessionsCount().getMax()))
        .append(TAB_SPACE).append(right(pStat.getDownloads().getParts().getAvg(), 1))
        .append(TAB_SPACE).append(right(pStat.getDownloads().getParts().getMax()))
        .append(TAB_SPACE).append(right(pStat.getDownloads().getThroughput(), 3))
        .append(TAB_SPACE).append(right(pStat.getDownloads().getRetries()))

        .append("\n");

        pWriter.write(sb.toString());
    }   
    private void reportSessions(final List<PolledStat> pStats, final Writer pWriter) 
    throws IOException{
        // LinkedHashMap keeps session ids in the order they are first seen. Each list receives its
        // polls in log order because pStats is walked in order.
        final Map<String, List<PolledStat>> sessions = new LinkedHashMap<String, List<PolledStat>>();

        for (PolledStat stat: pStats){
            // UPLOADS
            Iterator<String> it = stat.getUploads().getSessions().keySet().iterator();
            while (it.hasNext()){
                final String id = it.next();
                List<PolledStat> list = sessions.get(id);
                if (list == null){
                    list = new ArrayList<PolledStat>();
                    sessions.put(id, list);
                }
                list.add(stat);
            }
            // DOWNLOADS
            it = stat.getDownloads().getSessions().keySet().iterator();
            while (it.hasNext()){
                final String id = it.next();
                List<PolledStat> list = sessions.get(id);
                if (list == null){
                    list = new ArrayList<PolledStat>();
                    sessions.put(id, list);
                }
                list.add(stat);
            }
        }
        // REPORT
        Iterator<String> it = sessions.keySet().iterator();
        while (it.hasNext()){
            final String id = it.next();
            final List<PolledStat> stats = sessions.get(id);
            // The direction of the whole block is decided from the first poll that lists the id:
            // if that poll's upload map holds it, every later poll is also looked up in its upload
            // map.
            final boolean upload = (stats.get(0).getUploads().getSessions().get(id)) != null;

            pWriter.write("\n#" + id + TAB_SPACE + (upload ? "upload" : "download") + "\n");
            pWriter
            .write("#    ts              mbps      millis      retries   fid/count/lc  first  last \n");
            for (PolledStat stat: stats){
                final SessionSlice slice =
                    upload ? stat.getUploads().getSessions().get(id) : stat
                    .getDownloads().getSessions().get(id);

                final Date ts = new Date(stat.getGlobals().getTs());

                final StringBuilder sb = new StringBuilder();
                // A session row holds time, mbps, millis, retries and the raw file-info text of
                // the slice.
                sb.append(TAB_SPACE).append(right(TIME_FORMAT.format(ts)))
                .append(TAB_SPACE).append(right(slice.getMbps()))
                .append(TAB_SPACE).append(right(slice.getMillis()))
                .append(TAB_SPACE).append(right(slice.getRetries()))
                .append(TAB_SPACE).append(right(slice.getFiles()))
                .append("\n");

                pWriter.write(sb.toString());
            }
        }
    }
    /**
     * Parse given log file and create tab version 
     */
    void report(final String pOut) 
    throws IOException{
        // With no output path, the file goes next to the log. For a bare log file name
        // getParentFile() is null, and new File(null, child) then acts like new File(child), which
        // resolves against the current directory.
        final File out = pOut == null ? new File(mLogFile.getParentFile(), DEFAULT_OUT_FILE)
            : new File(pOut);
        final File parent = out.getParentFile();
        // Missing parent folders are created; a false result from mkdirs stops the report before
        // any output is written.
        if (parent != null && ! parent.exists()){
            if (! parent.mkdirs()){
                throw new FileNotFoundException("Can't create folder: [" + parent + "]");
            }
        }
        // Parsing happens before the output stream is opened, so a parse exception propagates
        // before the output file is created or truncated.
        final List<PolledStat> stats = parse();
        OutputStreamWriter fw = null;
        try{
            // FileOutputStream truncates an existing file, so each run replaces the previous
            // output.
            fw = new OutputStreamWriter(new FileOutputStream(out), "UTF-8");
            // The title starts with "#" and ends with an extra TAB_SPACE. Its labels must stay in
            // the column order used by reportGlobal.
            final StringBuilder title = new StringBuilder("#");
            title.append(TAB_SPACE).append(right("ts"))
            .append(TAB_SPACE).append(right("cpu"))
            .append(TAB_SPACE).append(right("http-avg"))
            .append(TAB_SPACE).append(right("http-max"))
            .append(TAB_SPACE).append(right("empty-pool-1"))
            .append(TAB_SPACE).append(right("empty-pool-2"))
            .append(TAB_SPACE).append(right("alloc-pool-1"))
            .append(TAB_SPACE).append(right("alloc-pool-2"))
            .append(TAB_SPACE).append(right("BROW curr"))
            .append(TAB_SPACE).append(right("BROW max"))
            .append(TAB_SPACE).append(right("UP curr"))
            .append(TAB_SPACE).append(right("max"))
            .append(TAB_SPACE).append(right("parts curr"))
            .append(TAB_SPACE).append(right("max"))
            .append(TAB_SPACE).append(right("aggr-mbps"))
            .append(TAB_SPACE).append(right("retries"))
            .append(TAB_SPACE).append(right("DOWN curr"))
            .append(TAB_SPACE).append(right("max"))
            .append(TAB_SPACE).append(right("chunks curr"))
            .append(TAB_SPACE).append(right("max"))
            .append(TAB_SPACE).append(right("aggr-mbps"))
            .append(TAB_SPACE).append(right("retries"))
            .append(TAB_SPACE);
            
            
            fw.write(title.toString() + "\n");
            for (PolledStat s: stats){
                reportGlobal(s, fw);
            }
            // Session blocks follow all global rows. Each block begins with a blank line and a
            // "#id" line.
            reportSessions(stats, fw);
        }finally{
            // The catch also absorbs the null fw left when opening failed, so the original
            // exception still propagates.
            try{fw.close();}catch(final Exception ex){}
        }
    }
    
    /**
     * Returns one PolledStat per accepted line, in file order. A number or index error thrown
     * while building one propagates and aborts the whole parse.
     */
    private List<PolledStat> parse()
    throws IOException{
        final BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(mLogFile), "UTF-8"));
        int linesParsed = 0;
        
        final ArrayList<PolledStat> result = new ArrayList<PolledStat>();
        try{
            String currLine = null;
            while ((currLine = br.readLine()) != null){
                // Counts every line read, including blank and skipped ones, so the final message
                // reports lines read rather than stats kept.
                linesParsed++;
                if (currLine.length() == 0){
                    continue;
                }
                // Skip multi-lines
                int pos = currLine.indexOf("ts/cpu/th/http-avg/max/epools/alloc/utiz=");
                if (pos < 0){
                    continue;
                }
                // Drops everything before the marker, such as a logger prefix, so all later
                // offsets are relative to the marker.
                currLine = currLine.substring(pos);
                //  -- BROWSE
                pos = currLine.indexOf(" browse cur/max=");
                //  -- UP
                int posUp = currLine.indexOf("up sess", pos);
                // When the browse label is missing, pos is -1, indexOf then searches from 0, and
                // this check still rejects the line.
                if (pos < 0 || posUp < 0){
                    continue;
                }
                //  -- DOWN
                final int posDown = currLine.indexOf("down sess", posUp);
                if (posDown < 0){
                    continue;
                }
                // Globals gets the text between the marker and " browse cur/max=", Browse gets the
                // text up to "up sess", the upload section runs up to "down sess", and the
                // download section runs to the end of the line. Each piece has its label removed
                // by length.
                final PolledStat stat = new PolledStat(new Globals(
                    currLine.substring(0, pos).substring("ts/cpu/th/http-avg/max/epools/alloc/utiz=".length())),
                    new Browse(currLine.substring(pos, posUp).substring(" browse cur/max=".length())),
                    new CurrentSessions(currLine.substring(posUp, posDown).substring("up sess".length())),
                    new CurrentSessions(currLine.substring(posDown).substring("down sess".length())));
                result.add(stat);
            }
        }finally{
            println("Parsed " + linesParsed + " lines.");
            try{br.close();}catch(final Exception ex){}
        }
        return result;
    }
    /**
     * Immutable holder for one poll's four parsed sections.
     */
    private static class PolledStat{
        private final Globals mGlobals;
        private final Browse mBrowse;
        private final CurrentSessions mUploads;        
        private final CurrentSessions mDownloads;
        PolledStat(final Globals pGlobals,
                   final Browse pBrowse,
                   final CurrentSessions pUploads,
                   final CurrentSessions pDownloads){
            mGlobals = pGlobals;
            mBrowse = pBrowse;
            mUploads = pUploads;
            mDownloads = pDownloads;
        }
        public Globals getGlobals(){return mGlobals;}
        public Browse getBrowse(){return mBrowse;}
        public CurrentSessions getUploads(){return mUploads;}
        public CurrentSessions getDownloads(){return mDownloads;}
    }
    private static class Globals{
        private final long mTs;
        private final double mCpuLoad;
        private final double mAvgHttpRequests;
        private final long mMaxHttpRequests;
        private final double mPool1EmptyPercent;
        private final double mPool2EmptyPercent;
        private final long mNbPool1Allocations;
        private final long mNbPool2Allocations;
        
        Globals(final String pValues){
            debug("Globals::parsing [" + pValues + "]");
            // For "1000/0.42/12/3.5/9", ts is 1000, cpu is 0.42, the average is 3.5 and the
            // maximum is 9. values[2] is never read, and fewer than five values throws
            // ArrayIndexOutOfBoundsException.
            final String[] values = pValues.trim().split("/");
            // Fields are read by position: 0 is ts in epoch millis, 1 is cpu, 2 is the thread
            // count, 3 is average HTTP, 4 is maximum HTTP.
            mTs = Long.parseLong(values[0]);
            mCpuLoad = Double.parseDouble(values[1]);
            mAvgHttpRequests = Double.parseDouble(values[3]);
            mMaxHttpRequests = Long.parseLong(values[4]);
            // The pool fields are read only when there are at least 9 values. A line without pool
            // statistics gives 0 in all four pool columns.
            if (values.length > 8){
                mPool1EmptyPercent = Double.parseDouble(values[5]);
                mPool2EmptyPercent = Double.parseDouble(values[6]);
                mNbPool1Allocations = Long.parseLong(values[7]);
                mNbPool2Allocations = Long.parseLong(values[8]);
            }else{
                mPool1EmptyPercent = 0;
                mPool2EmptyPercent = 0;
                mNbPool1Allocations = 0;
                mNbPool2Allocations = 0;
            }                        
        }
        public long getTs(){return mTs;}
        public double getCpuLoad(){return mCpuLoad;}
        public double getAvgHttpRequests(){return mAvgHttpRequests;}
        public long getMaxHttpRequests(){return mMaxHttpRequests;}
        public double getPool1EmptyPercent(){return mPool1EmptyPercent;}
        public double getPool2EmptyPercent(){return mPool2EmptyPercent;}
        public long getNbPool1Allocations(){return mNbPool1Allocations;}
        public long getNbPool2Allocations(){return mNbPool2Allocations;}        
    }
    /**
     * Parses the first two slash-separated integers; "3/10" gives 3 and 10. Extra values are
     * ignored, and fewer than two throws an exception.
     */
    private static class IntInt{
        protected final String[] mValues;
        protected final int mFirst;
        protected final int mSecond;
        IntInt(final String pValues){
            debug("IntInt::parsing [" + pValues + "]");
            mValues = pValues.trim().split("/");
            mFirst = Integer.parseInt(mValues[0]);
            mSecond = Integer.parseInt(mValues[1]);
        }        
    }
    /**
     * Parses the first pNbValues fields as longs, storing -1 for any field that is not numeric.
     * Only NumberFormatException is caught, so fewer fields than pNbValues throws.
     */
    private static class MultiLong{
        protected final String[] mValues;
        protected final long[] mLongs;
        MultiLong(final String pValues, final int pNbValues){
            debug("MultiLong::parsing [" + pValues + "]");
            mValues = pValues.trim().split("/");
            mLongs = new long[pNbValues];
            for (int i = 0; i < pNbValues; i++){
                try{
                    mLongs[i] = Long.parseLong(mValues[i]);
                }catch (NumberFormatException ex){
                    mLongs[i] = -1;
                }
            }
        }        
    }
    /**
     * Names the two IntInt values as current and maximum.
     */
    private static class CurrMax extends IntInt{
        CurrMax(final String pValues){super(pValues);}
        public int getCurr(){return mFirst;}
        public int getMax(){return mSecond;}
    }
    private static class Browse extends CurrMax{
        Browse(final String pValues){super(pValues);}
    }
    /** ex: 3.00/2/631 */
    private static class AvgMaxBytes{
        protected final String[] mValues;
        protected final double mFirst;
        protected final int mSecond;
        protected final long mThird;
        /**
         * The three fields are parsed as double, int and long. With fewer than three fields the
         * constructor throws.
         */
        AvgMaxBytes(final String pValues){
            debug("AvgMaxBytes::parsing [" + pValues + "]");
            mValues = pValues.trim().split("/");
            mFirst = Double.parseDouble(mValues[0]);
            mSecond = Integer.parseInt(mValues[1]);
            mThird = Long.parseLong(mValues[2]);
        }
        public double getAvg(){return mFirst;}
        /**
         * Returns the int field widened to long, so reportGlobal uses the long overload of right.
         */
        public long getMax(){return mSecond;}
        public long getBytes(){return mThird;}
    }
    private static class SessionSlice{
        private final String mId;
        private final long mRetries;
        private final long mLastActivity;
        private final long mBytes;
        private final long mMillis;
        private final long mMbps;
        private final String mFiles;
        /** ex: id=4b8e732f-3f36-450b-b6af-ab0029ed0394 download retry/api/bytes/millis/mbps=0/last/675917/505/10699 fid/fin/count/lc=5 fid/first/last=0/4 */
        SessionSlice(final String pValues){
            debug("SessionSlice::parsing [" + pValues + "]");
            // Two header spellings are accepted, tried in this order. If neither is present, pos
            // stays -1 and the id substring throws, which aborts the parse.
            String header = " retry/api/bytes/millis/mbps=";
            int pos = pValues.indexOf(header);
            if (pos < 0){
                header = " retry/last-activity/bytes/millis/mbps=";
                pos = pValues.indexOf(header);
            }
            // The first three characters are dropped as "id=" without checking them. The id is
            // whatever lies between them and the header, trimmed.
            mId = pValues.substring("id=".length(), pos).trim();
            if (mId.length() > 0){
                String sessionValues = pValues.substring(pos + header.length()).trim();
                // When the file marker is found, the numeric part is cut before it and the file
                // part is everything after it. For the example above, getFiles returns "5
                // fid/first/last=0/4".
                int epos = pValues.indexOf("fid/fin/count/lc=");
                String sValues = sessionValues;
                String fileValues = null;
                if (epos > 0){
                    sValues = pValues.substring(pos + header.length(), epos).trim();
                    fileValues = pValues.substring(epos + "fid/fin/count/lc=".length()).trim();
                }
                
                // For the example's "0/last/675917/505/10699" this gives retries 0, last activity
                // -1 because "last" is not numeric, bytes 675917, millis 505 and mbps 10699.
                final MultiLong multi = new MultiLong(sValues, 5);
                mRetries = multi.mLongs[0];
                mLastActivity = multi.mLongs[1];
                mBytes = multi.mLongs[2];
                mMillis = multi.mLongs[3];
                mMbps = multi.mLongs[4];
                mFiles = fileValues == null ? "" : fileValues;
            }else{
                // A slice with an empty id gets all zeros; parseSessions drops such slices anyway.
                mRetries = 0;
                mLastActivity = 0;
                mBytes = 0;
                mMillis = 0;
                mMbps = 0;                
                mFiles = "";
            }
        }
        public String getId(){return mId;}
        public long getRetries(){return mRetries;}
        public long getLastActivity(){return mLastActivity;}
        public long getBytes(){return mBytes;}
        public long getMillis(){return mMillis;}        
        public long getMbps(){return mMbps;}
        public String getFiles(){return mFiles;}
    }
    /**
     * Parses "cur/max=A/B parts avg/cur/bytes=X/Y/Z [slice, slice] retry/mbps=R/T". The parts must
     * appear in this order, because each search starts from the previous position.
     */
    private static class CurrentSessions{
        private final CurrMax mSessionsCount;
        private final AvgMaxBytes mParts;        
        private final long mRetries;
        private final double mThroughput;
        
        private final Map<String, SessionSlice> mSessions;
        CurrentSessions(final String pValues){
            final String values = pValues.trim();
            debug("CurrentSessions::parsing [" + values + "]");
            int pos = values.indexOf(" parts avg/cur/bytes=");
            // Assumes the trimmed text begins with "cur/max=", whose length is skipped.
            mSessionsCount = new CurrMax(values.substring("cur/max=".length(), pos).trim()); 
            
            // Searching for '[' after the parts label makes the parts text end at the bracket.
            final int startSessions = values.indexOf('[', pos); 
            mParts = new AvgMaxBytes(values.substring(pos +
                               " parts avg/cur/bytes=".length(), startSessions).trim());
            final int endSessions = values.indexOf(']', startSessions);
            mSessions = parseSessions(values.substring(startSessions + 1, endSessions));
            debug("== values: '" + values.substring(endSessions + 1) + "'");            
            // The label is skipped by its length right after ']', so exactly one space must follow
            // the bracket. " retry/mbps=2/1.250" gives 2 retries and a throughput of 1.25.
            final String[] globals = values.substring(endSessions + 1).substring(" retry/mbps=".length()).split("/");

            mRetries = Long.parseLong(globals[0]);
            mThroughput = Double.parseDouble(globals[1]);
        }
        /**
         * Splits on commas and skips blank entries and slices with an empty id. A repeated id
         * replaces the earlier slice but keeps its first position, as LinkedHashMap does on
         * re-insertion.
         */
        private Map<String, SessionSlice> parseSessions(final String pValues){
            debug("CurrentSessions::parseSessions [" + pValues + "]");
            if (pValues.length() == 0){
                return EMPTY_MAP;
            }
            final String[] strs = pValues.split(",");
            final LinkedHashMap<String, SessionSlice> result = new LinkedHashMap<String, SessionSlice>(strs.length);            
            for (String s: strs){
                if(s.trim().length() == 0){
                    continue;
                }
                final SessionSlice ss = new SessionSlice(s.trim());
                if (ss.getId().length() > 0){
                    result.put(ss.getId(), ss);
                }                
            }
            return result;
        }
        public CurrMax getSessionsCount(){return mSessionsCount;}
        public AvgMaxBytes getParts(){return mParts;}
        public long getRetries(){return mRetries;}                
        public double getThroughput(){return mThroughput;}                
        public Map<String, SessionSlice> getSessions(){return mSessions;}
    }
    /**
     * Prepends spaces until the width is reached, so "ts" at width 10 gets eight spaces; longer
     * text is returned unchanged.
     */
    private static String rightJustify(final String pValue, final int pWidth){
        final StringBuilder sb = new StringBuilder(pValue);
        while (sb.length() < pWidth){
            sb.insert(0, ' ');
        }
        return sb.toString();
    }
    private static void println(final String pMsg){
        System.out.println(pMsg);
    }
    private static void debug(final String pMsg){
        if (DEBUG){
            println(pMsg);
        }
    }
    /**
     * Exits with status 1, so main never reaches pArgs[0] without an argument.
     */
    private static void usage(){
        println("Usage: " + TransferStatsLogParser.class.getSimpleName() + " log_file [out_file]");
        println("-----  with: ");
        println("             log_file  path to the log file");
        println("             out_file  path to the output file. ");
        println("             Default to '" +
            DEFAULT_OUT_FILE +
            "' in same folder than " + "log_file");
        System.exit(1);
    }

    /**
     * Any exception is printed as a stack trace instead of being rethrown.
     */
    public static void main(final String[] pArgs){
        if (pArgs.length < 1){
            usage();
        }
        try{            
            final TransferStatsLogParser parser = new TransferStatsLogParser(pArgs[0]);
            parser.report(pArgs.length > 1 ? pArgs[1] : null);
        }catch(final Exception ex){
            ex.printStackTrace();
        }
    }
}
