package selection;

/**
 * A {@link Selection} that is empty, in contrast to a null value.
 *
 *
 */
public class NoSelection extends Selection {

	/**
	 * Shared empty selection; use it instead of null so callers can call methods without a null
	 * check.
	 */
	public static final NoSelection instance = new NoSelection();

	@Override
	public String toString() {
		return "NoSelection()";
	}
}
