package segmentation;

/**
 * Signals that a mutation operation on a segmentation could not be applied.
 */
public class MutationImpossibleException extends Exception {
	/**
	 * Fixed version id for Java serialization of this exception.
	 */
	private static final long serialVersionUID = 1L;

}
