package solrafen.frameworks.job;

/**
 * Interface to use an error translator
 * @see ErrorTranslator
 * 
 *
 */
public interface HasErrorTranslator
{
	/**
	 * Returns the translator used to convert errors before they are thrown.
	 */
	ErrorTranslator getErrorTranslator();
}
