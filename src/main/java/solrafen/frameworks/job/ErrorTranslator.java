package solrafen.frameworks.job;

/**
 * Interface for converting before throwing exception after errors. 
 * 
 *
 */
public interface ErrorTranslator
{
	/**
	 * Convert or not the error
	 * @param pError the error
	 * @return Throwable convert error
	 */
	Throwable translate(Throwable pError);
	
}
