/*
 * Plain holder for one task's descriptions, collection, required resource ids, minimum tool
 * version, id and content type, defaulting to transcription from scratch.
 */
package beldato;

import datamodels.ContentTypes;

public class Task {

	private String internalDescription = "transcribe-fromScratch";

	private String userDescription = "Transcribe audio from scratch";

	private int collection;

	/**
	 * The setter keeps the caller's array itself, so later changes to that array show through
	 * here.
	 */
	private Integer[] requiredResources;

	private long minRequiredTToolVersion = 0;

	/**
	 * Stays null until setTaskId is called.
	 */
	private Integer taskId;

	private ContentTypes type;

	/**
	 * Prefers the user-facing description and falls back to the internal one when that is empty.
	 */
	@Override
	public String toString() {
		if (userDescription.length() > 0) {
			return userDescription;
		}
		return internalDescription;
	}

	public String getInternalDescription() {
		return internalDescription;
	}

	/**
	 * Null is rejected here and in setUserDescription, so toString can call length() without a
	 * null check.
	 */
	public void setInternalDescription(String internalDescription) {
		if (internalDescription == null) {
			throw new NullPointerException();
		}
		this.internalDescription = internalDescription;
	}

	public String getUserDescription() {
		return userDescription;
	}

	public void setUserDescription(String userDescription) {
		if (userDescription == null) {
			throw new NullPointerException();
		}
		this.userDescription = userDescription;
	}

	public int getCollection() {
		return collection;
	}

	public void setCollection(int collection) {
		this.collection = collection;
	}

	public Integer[] getRequiredResources() {
		return requiredResources;
	}

	public void setRequiredResources(Integer[] requiredResources) {
		this.requiredResources = requiredResources;
	}

	public long getMinRequiredTToolVersion() {
		return minRequiredTToolVersion;
	}

	public void setMinRequiredTToolVersion(long minRequiredTToolVersion) {
		this.minRequiredTToolVersion = minRequiredTToolVersion;
	}

	public void setTaskId(Integer value) {
		taskId = value;
	}

	public Integer getTaskId() {
		return taskId;
	}

	public ContentTypes getType() {
		return type;
	}

	public void setType(ContentTypes type) {
		this.type = type;
	}
}
