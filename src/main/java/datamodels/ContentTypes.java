/*
 * Kinds of project content, each paired with the id string used for lookup; getTypeByIdString
 * throws IllegalArgumentException for any unknown id, null included.
 */
package datamodels;

public enum ContentTypes {
	TRANSCRIPTION ("transcript"),
	WORD_SEGMENTATION ("word-segmentation"),
	TRANSLATION ("translation"),
	LABELING ("labeling");

	public final String idString;
	
	ContentTypes(String idString) {
		this.idString = idString;
	}
	
	public static ContentTypes getTypeByIdString(String id) {
		for (ContentTypes type : values()) {
			if (type.idString.equals(id)) {
				return type;
			}
		}
		throw new IllegalArgumentException();
	}
}
