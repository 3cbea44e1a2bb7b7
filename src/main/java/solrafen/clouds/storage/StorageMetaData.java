package solrafen.clouds.storage;

import solrafen.frameworks.io.StatTimes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageMetaData
{
	static final Logger sLog = LoggerFactory.getLogger(StorageMetaData.class);
	
	static final String		SOLRAFEN_TRANSFER_META = "solrafen.transfer";
	/**
	 * Standard time stamp metadata keys. Matching of keys is not case sensitive.
	 */
	public	static	enum	StdTimeStamps
	{
		LAST_MODIFIED_TIME("mtime"),
		LAST_ACCESS_TIME("atime"),
		CREATION_TIME("ctime");
		
		private final String		mKey;
		
		public	static	final String[] keys()
		{
			StdTimeStamps[] lValues = values();
			String[] lKeys = new String[lValues.length];
			for (int i = 0 ; i < lValues.length ; i++) lKeys[i] = lValues[i].getKey();
			
			return lKeys;
		} // method
		private StdTimeStamps(String pKey)
		{
			mKey = pKey;
		}
		public String getKey()
		{
			return mKey;
		}
	}
	
	/**
	 * SimpleDateFormat is not thread-safe, so every use synchronizes on this shared instance.
	 */
	static	final	SimpleDateFormat	iso8601DateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US); // ISO8601 ... even with the 'Z'
	static
	{
		// Uses the GMT zone so the literal 'Z' is correct, e.g. 0 formats as
		// 1970-01-01T00:00:00.000Z.
		iso8601DateParser.setTimeZone(new SimpleTimeZone(0, "GMT"));
	}
	
	/**
	 * Formats a date time to ISO 8601 format (with Seconds and milliseconds)
	 * @param pDate date to format
	 * @return ISO 8601 formatted date
	 */
	public	static	String	formatDateTime(long pDate)
	{
		synchronized(iso8601DateParser)
		{
			return iso8601DateParser.format(new Date(pDate));
		} // sync
	} // method
	
	/**
	 * Parsed date-time in ISO8601 format
	 * @param pDate date to parse
	 * @return parsed date. if parsing error occurs, return <code>null</code>
	 */
	public	static	Date	parseDateTime(String pDate)
	{
		if (pDate == null) return null;
		
		try 
		{
			synchronized(iso8601DateParser)
			{
				return iso8601DateParser.parse(pDate);
			} // sync
			
		} catch (ParseException e) {
			sLog.warn("Error parsing [" + pDate + "]: " + e,e);
			return null;
		}
	} // method
	
	
	public static	Map<String, Object>		toMetaData(StatTimes pTimes, Map<String, Object> pMetadata)
	{
		// With no times, the given map is returned as is, even when it is null.
		if (StatTimes.isNull(pTimes)) return pMetadata;
		
		// A given map is filled in place; a new one is made only when it is null.
		Map<String, Object> lResult = (pMetadata == null) ? (new HashMap<String, Object>()) : pMetadata;
		
		// -1 marks an unset time; its key is not written, so an existing value stays.
		if (pTimes.getAccessTime() != -1) lResult.put(StdTimeStamps.LAST_ACCESS_TIME.getKey(), formatDateTime(pTimes.getAccessTime()));
		if (pTimes.getCreationTime() != -1) lResult.put(StdTimeStamps.CREATION_TIME.getKey(), formatDateTime(pTimes.getCreationTime()));
		if (pTimes.getLastModifiedTime() != -1) lResult.put(StdTimeStamps.LAST_MODIFIED_TIME.getKey(), formatDateTime(pTimes.getLastModifiedTime()));
		
		return lResult;
	} // method
	
	/**
	 * Gets a standard time stamp as a long (time in ms. since Epoch, or -1 if not found. 
	 * @param pStamp Standard time stamp.
	 * @param pMap map holding the metadata
	 * @return time stamp
	 */
	private	static	long	tsFromMap(StdTimeStamps pStamp, Map<String, Object> pMap)
	{
		Object lObj = pMap.get(pStamp.getKey());
		// Values that are not Strings, or fail to parse, count as missing (-1).
		if (lObj instanceof String) 
		{
			Date lT = parseDateTime((String) lObj);
			if (lT != null) return lT.getTime();
		}
		
		return -1;
	} // method
	
	/**
	 * Converts stored metadata to particular class 
	 * @param pMap a map containing standard conventions 
	 * @return a StatTimes, if information is available in map, else null.
	 **/
	public	static	StatTimes	fromMetaData(Map<String, Object> pMap)
	{
		if (pMap == null) return null;
		
		// Retrieve the timestamps... If one of them is not -1, they are valid, and StatTimes is built 
		long lCTime = tsFromMap(StdTimeStamps.CREATION_TIME, pMap);
		long lMTime = tsFromMap(StdTimeStamps.LAST_MODIFIED_TIME, pMap);
		long lATime = tsFromMap(StdTimeStamps.LAST_ACCESS_TIME, pMap);
		
		// One valid timestamp is enough; the others stay -1. Constructor order is mtime, atime,
		// ctime.
		return (lCTime == -1 && lMTime == -1 && lATime == -1) ? null : new StatTimes(lMTime, lATime, lCTime);
	} // method
	
	/**
	 * @param pMap map to look for reserved keys. NULL is accepted, and result is false.
	 * @return true if the map contains at least one key in the reserved ones
	 */
	public	static	boolean	hasReservedKey(Map<String, Object> pMap)
	{
		if (pMap == null)
		{
			return false;
		}
		
		for (String k: pMap.keySet().toArray(new String[0]))
		{
			if (isReservedKey(k)) return true;
		}
		return false;
	} // method
	
	/**
	 * Reserved keys are keys storing meta data related to transfer. and not user metadata.
	 * @param pKey string to test
	 * @return true if passed string matches a reserved key.
	 **/
	public	static	boolean	isReservedKey(String pKey)
	{
		// Matching ignores case, so "MTime" is reserved, while tsFromMap reads keys in exact case.
		// A null key is never reserved.
		if (SOLRAFEN_TRANSFER_META.equalsIgnoreCase(pKey)) return true;
		
		for (StdTimeStamps ts : StdTimeStamps.values())
		{
			if (ts.getKey().equalsIgnoreCase(pKey)) return true;
		}
	
		return false;
	} // method
} // class
