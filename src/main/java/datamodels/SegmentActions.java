package datamodels;

/**
 * A list of actions applicable to {@link Segment}s. Attributed to a project type.
 * 
 *
 */
public enum SegmentActions {
	READ_ONLY ("readOnly"),
	TRANSCRIBE_FROM_SCRATCH ("transcribeFromScratch"),
	TRANSCRIBE_POST_EDIT ("transcribePostEdit");
	
	private final String idString;
	
	/**
	 * @return the idString
	 */
	public String getIdString() {
		return idString;
	}

	private SegmentActions(String idString) {
		this.idString = idString;
	}
	
	/**
	 * Instance method, so it needs some constant to call on; an unknown id throws
	 * IllegalArgumentException.
	 */
	public SegmentActions getActionByIdString(String idString){
		for (SegmentActions act : values()){
			if (act.idString.equals(idString)){
				return act;
			}
		}
		throw new IllegalArgumentException();
	}

}
