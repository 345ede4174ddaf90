/*
 * Unchecked exception with an optional description, so callers need not declare it.
 */
package datamodels;

public class FieldsNotAvailableException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FieldsNotAvailableException() {
		super();
	}

	public FieldsNotAvailableException(String desc) {
		super(desc);
	}

}
