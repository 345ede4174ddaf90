/*
 * Checked exception type that adds nothing beyond serialization metadata.
 */
package exception;

public class AbortedException extends Exception {

	private static final long serialVersionUID = 1L;
	
}
