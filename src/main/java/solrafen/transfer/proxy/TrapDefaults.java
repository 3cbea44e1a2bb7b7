/*
 * Property keys and their fallback values, shared by implementing this interface; TrapConfig reads
 * six of these keys with these defaults.
 */
package solrafen.transfer.proxy;

public interface TrapDefaults
{
	/**
	 * TrapServices uses the literals 15 and 20 as pool-capacity fallbacks rather than these
	 * constants, so changing these does not change those.
	 */
	int DEFAULT_PARALLEL_UPLOAD = 15;
	int DEFAULT_PARALLEL_DOWNLOAD = 20;

	int DEFAULT_MAX_TRANSFERS = -1;
	String DEFAULT_MAX_TRANSFERS_PROP = "solrafen.transfer.proxy.max-transfers";

	String DEFAULT_JOB_STARTED_MAX_WAIT_PROP = "solrafen.transfer.proxy.job.started-wait-millis";
	long DEFAULT_JOB_STARTED_MAX_WAIT_DEF = Long.MAX_VALUE;

	String TRAP_BUFFER_SIZE_DISABLE_UAC_PROP = "solrafen.trap.buffer-size.uac.disable";
	boolean TRAP_BUFFER_SIZE_DISABLE_UAC_DEF = false;

	String TRAP_BROWSE_MAX_THREAD_COUNT_PROP = "solrafen.browse.max-thread";
	int TRAP_BROWSE_MAX_THREAD_COUNT_DEF = 300;

	String TRAP_SMALL_FILES_MAX_THREAD_COUNT_PROP = "solrafen.small-files-upload.max-threads";
	int TRAP_SMALL_FILES_MAX_THREAD_COUNT_DEF = 300;

	String TRAP_BROWSE_READ_CONTENT_MAX_LENGTH_PROP = "solrafen.browse.read-content.max-length";
	/**
	 * 4*1024*1024 is 4,194,304, the byte default for the read-content limit.
	 */
	int TRAP_BROWSE_READ_CONTENT_MAX_LENGTH_DEF = 4*1024*1024;

	String TRAP_AVRO_CLASSPATH_FOLDER_PROP = "solrafen.avro.classpath-folder";
	/**
	 * The ${solrafen.home} placeholder is stored literally here.
	 */
	String TRAP_AVRO_CLASSPATH_FOLDER_DEF = "${solrafen.home}/lib/java/trapd/avro";

	String TRAP_CONNECTORS_CLASSPATH_FOLDER_PROP = "solrafen.connectors.classpath-folder";
	/**
	 * Holds the same literal ${solrafen.home} placeholder as the Avro default.
	 */
	String TRAP_CONNECTORS_CLASSPATH_FOLDER_DEF = "${solrafen.home}/lib/java/trapd/connectors";

	String PLUGIN_QUERY = "plugin";

}
