/*
 * Default file locations, file names and import options, each fixed per constant and read through
 * getDefaultPropertyValue. The File entries are relative paths, so they resolve against the
 * working directory when used.
 */
package properties;

import java.io.File;

public enum IOProperties implements Property<Object>{


	IMPORT_DIR(new File("data/imported")),
	
	DOWNLOAD_DIR(new File("data/download")),

	HIDE_JANUS_PRONUNCIATION_VARIANTS(true),
	IGNORE_JANUS_FILLERS_DURING_IMPORT(true),
	SEGMENT_MEAN(SegmentMeanEnum.ARITHMETIC_MEAN),
	
	
	USER_PROFILES_DIR(new File("profiles")), 
	
	SENTENCES_FILENAME("sentences"), PROFILE_FILENAME("profile.json"),
	
	ENROLLMENT_DIRNAME("enrollment"), PROJECT_FILENAME("project.yaml"),
	
	DEFAULT_VOCAB_MAP(new File("data/vocab.m")),

	;
	
	/**
	 * The default choice of mean for segments, held by SEGMENT_MEAN.
	 */
	public enum SegmentMeanEnum {ARITHMETIC_MEAN, GEOMETRIC_MEAN}
	
	private Object value;

	@Override
	public Object getDefaultPropertyValue() {
		return value;
	}

	IOProperties(Object value) {
		this.value = value;
	}

}
