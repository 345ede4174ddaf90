/*
 * Pairs each resource attribute with the key string it is stored under, and maps a key back to its
 * constant. Lookup is a case-sensitive linear scan over all constants; an unknown key, or null,
 * throws IllegalArgumentException rather than returning null.
 */
package datamodels;

/**
 * The identifier strings of {@link Resource}s stored in the passed JSON objects.
 * 
 *
 */
public enum ResourceAttributes {
	FINGERPRINT ("fingerprint"),
	STREAM ("stream"),
	RESOURCE_TYPE ("resourceType"),
	DATE_TIME_CREATED ("dateTimeCreated"),
	DATE_TIME_LAST_EDITED ("dateTimeLastEdited"),
	FILE ("file"),
	SEGMENTS("segments"),
	SEGMENT_DATA_JSON("segmentDataJson"),
	ID("id"),
	OWNER("owner"),
	TASK_EXECUTION("taskExecution");

	private final String idString;
	
	/**
	 * @return the idString
	 */
	public String getIdString() {
		return idString;
	}

	private ResourceAttributes(String idString) {
		this.idString = idString;
	}
	
	public static ResourceAttributes getAttributeByIdString(String idString){
		for (ResourceAttributes att : values()){
			if (att.idString.equals(idString)){
				return att;
			}
		}
		throw new IllegalArgumentException();
	}

}
