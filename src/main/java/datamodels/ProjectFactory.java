package datamodels;

import audio.AudioConverter;

import datamodels.segment.Segment;
import datamodels.segment.SegmentAnnotation;
import datamodels.segment.SupervisionMode;
import datamodels.segment.Word;
import datamodels.segment.WordListAnnotation;

import io.FileLocationManager;
import io.yaml.YamlFormatException;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.scanner.ScannerException;

import properties.IOProperties;
import properties.PropertiesCollection;

/**
 * Loading and saving of projects, their metadata and their segments.
 *
 */
public class ProjectFactory{

	/**
	 * Loads all projects from YAML files for the given user profile.
	 * 
	 * @param curProfile
	 *            user
	 * @return list of available projects, empty list if none could be found
	 */
	public static List<Project> loadProjectMetadataForProfile(
			UserProfile curProfile) {
		// Collects one Project per readable profile subfolder; a folder whose project.yaml is
		// absent, unreadable even after restoring from backup, or fails with a parser error is
		// skipped instead of aborting the whole load.
		List<Project> projects = new LinkedList<Project>();
		// 1. get all directories of the profile
		File[] projectDirs = curProfile.getProfileFolder().listFiles(
				new FileFilter() {
					@Override
					public boolean accept(File file) {
						// Hidden folders (names starting with ".") are never treated as projects.
						if (file.isDirectory()
								&& !file.getName().startsWith(".")) {
							return true;
						}
						return false;
					}
				});
		// 2. for each folder, get the project.yaml file

		for (File projectDir : projectDirs) {
			try {
				// 3. load that project and add it to the list of projects
				Project project = null;
				try{
					project = loadProjectMetadataFromYaml(curProfile, new File(projectDir,
							"project.yaml"));
				} catch (OutOfMemoryError e){
					System.out.println("WARNING: out of memory when attempting to load: " + new File(projectDir,
							"project.yaml"));
				} catch (Exception e){
					// On any other load failure, overwrite project.yaml with project.yaml.bkp and
					// try once more; a failed copy is only printed, and the retry still runs
					// against whatever file is present.
					try {
						FileUtils.copyFile(new File(projectDir,
								"project.yaml.bkp"), new File(projectDir,
								"project.yaml"));
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					try{
					    project = loadProjectMetadataFromYaml(curProfile, new File(projectDir,
								"project.yaml"));
					} catch (Exception e1){
						// The first exception is printed rather than the retry's, and the folder
						// is dropped from the result.
						e.printStackTrace();
						continue;
					}
				}
						
				if (project != null){
			        // upgrade local projects to include the local project identifier
			        if (project.getId() == null){
			            // create one
			            String id = projectDir.getName();
			            project.setAttribute(MetaProject.ProjectAttributes.LOCAL_ID, id);
			            project.saveChangesBlocking();
			        }			
			        
					projects.add(project);
				}
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (IOException e) {
				// A missing project.yaml is expected for non-project folders and is skipped
				// silently; other IO errors are printed.
				if (!(e instanceof FileNotFoundException)) {
					e.printStackTrace();
				}
			} catch (TransformerException e) {
				e.printStackTrace();
			}
		}
		return projects;
	}

	/**
	 * Loads a project from a YAML file NB: the project will not have any
	 * segments associated.
	 * 
	 * @param user
	 *            associated
	 * @param projectYaml
	 *            file to load the project from
	 * @return project
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public static Project loadProjectMetadataFromYaml(UserProfile user,
			File projectYaml) throws ParserConfigurationException,
			SAXException, IOException {
		// The returned project carries metadata, audio, annotation metadata and supplementary text
		// only; segments are loaded separately through loadSegments.
		Project project = new Project(user);
		try {
			project.setProperty(IOProperties.PROJECT_FILENAME,
					projectYaml.getName());
		} catch (PropertiesCollection.IllegalModificationException e) {
			e.printStackTrace();
		}
		// 1. read yaml
		Yaml yaml = new Yaml(new SafeConstructor());
		@SuppressWarnings("unchecked")
		Map<String, Object> yamlDoc = (Map<String, Object>) yaml
				.load(new FileInputStream(projectYaml));

		// 2. get metadata attributes of project
		project.fromYamlWithoutSegments(yamlDoc);

		// 3. get related files (audio and transcripts) and metadata
		boolean hasAudio = false;
		// A missing "resources" key throws NullPointerException here; an entry that is not a map
		// throws ClassCastException.
		for (Object res : (List<Object>) yamlDoc.get("resources")){
			@SuppressWarnings("unchecked")
			Map<String,Object> map = (Map<String,Object>) res;
			if (map.containsKey("resourceType") && "media".equals(map.get("resourceType"))){
				// A media entry only counts as audio when its file has a type AudioConverter
				// supports; otherwise it is ignored and hasAudio stays false.
				if (map.containsKey("file") && AudioConverter.isSupportedFileType(map.get("file").toString())){
					project.getAudioResource().loadFromYaml(map);
					hasAudio = true;					
				}
			} else if (map.containsKey("resourceType") && "annotation".equals(map.get("resourceType"))){
				// load only metadata
				project.getSegmentsResource().loadMetadataFromYaml(map);
			} else if (map.containsKey("resourceType") && "supplementary".equals(map.get("resourceType"))){
				project.getSupplementaryTextResource().loadFromYaml(map);
			}
		}
		
        // Audio-dependent properties follow whether a usable media resource was found, not any
        // stored flag.
        project.setAudioRelatedPropertiesEnabled(hasAudio);
        
        // assigns the respective default values 
        project.setProjectTypeAndProperties((ContentTypes) project
                .getAttribute(MetaProject.ProjectAttributes.PROJECT_TYPE, null));	
		return project;
	}

	/**
	 * Loads a project from an XML file NB: the project will not have any
	 * segments associated.
	 * 
	 * @param user
	 *            associated
	 * @param transcriptXML
	 *            file to load the project from
	 * @return project
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public static Project loadProjectMetadataFromXml(UserProfile user,
			File transcriptXML) throws ParserConfigurationException,
			SAXException, IOException {
		// Reads only the attributes of the first Collection element; segments are not read here.
		Project project = new Project(user);
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs of the read file
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbFactory.setExpandEntityReferences(false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		InputStream inputStream = new FileInputStream(transcriptXML);
		try {
			project.setProperty(IOProperties.PROJECT_FILENAME,
					transcriptXML.getName());
		} catch (PropertiesCollection.IllegalModificationException e) {
			e.printStackTrace();
		}
		// The reader and InputSource both fix UTF-8, so the file is decoded as UTF-8 regardless of
		// its declared encoding.
		Reader reader = new InputStreamReader(inputStream, "UTF-8");
		InputSource is = new InputSource(reader);
		is.setEncoding("UTF-8");
		Document doc = dBuilder.parse(is);
		doc.getDocumentElement().normalize();
		// 1. Read speech metadata
		NodeList projectNodeList = doc.getElementsByTagName(XmlConstants.collectionTag);
		if (projectNodeList.getLength() > 0) {
			Node curSpeechNode = projectNodeList.item(0);
			if (curSpeechNode.getNodeType() == Node.ELEMENT_NODE) {
				Element curSpeechElement = (Element) curSpeechNode;
				for (MetaProject.ProjectAttributes prop : MetaProject.ProjectAttributes.values()) {
					if (curSpeechElement.hasAttribute(prop.toString())) {
						String value = curSpeechElement.getAttribute(prop.toString());
						// A wave file name is resolved relative to the XML file's folder and
						// stored on the audio resource; its mere presence, even empty, sets
						// HAS_AUDIO to true.
						if (prop == MetaProject.ProjectAttributes.WAVE_FILE_NAME) {
							if (!value.equals("")) {
								value = FileLocationManager.fromAbsoluteOrRelativeOrProgramSubpath(value,
										transcriptXML.getParent())
										.getAbsolutePath();
							}
							project.setAttribute(MetaProject.ProjectAttributes.HAS_AUDIO, true);
							
							project.getAudioResource().setWaveFileName(value);
						} else {
							project.setAttribute(prop, value);
						}
					}
				}
			}
		}
		// HAS_AUDIO defaults to false when no wave file attribute was present.
		project.setAudioRelatedPropertiesEnabled(Boolean.valueOf(project.getAttribute(
				MetaProject.ProjectAttributes.HAS_AUDIO, false).toString()));
		// Unlike the YAML path, type defaults are only applied when a project type was given.
		if (project.hasAttribute(MetaProject.ProjectAttributes.PROJECT_TYPE)) {
		    project.setProjectTypeAndProperties((ContentTypes) project
		            .getAttribute(MetaProject.ProjectAttributes.PROJECT_TYPE, null));
		}

		return project;
	}

	/**
	 * Loads the segments for a project from a yaml file
	 * 
	 * @param project
	 * @throws FileNotFoundException 
	 */
	@SuppressWarnings("unchecked")
	public static void loadSegmentsFromYaml(Project project, File yamlFile) throws FileNotFoundException {
		// Annotation and initial-summary entries get their segments; every other resource type is
		// ignored. Wrong structure in the file surfaces as YamlFormatException; a missing file
		// propagates as FileNotFoundException so loadSegments can restore the backup.
		try{
			Map<String, Object> yamlDoc = (Map<String, Object>) new Yaml(new SafeConstructor()).load(new FileInputStream(yamlFile));

		for (Object res : (List<Object>) yamlDoc.get("resources")) {
			Map<String, Object> map = (Map<String, Object>) res;
			if (map.containsKey("resourceType")
					&& "annotation".equals(map.get("resourceType"))) {
				project.getSegmentsResource().loadSegmentsFromYaml(map);
			} else if (map.containsKey("resourceType")
					&& "initial-summary".equals(map.get("resourceType"))) {
				project.getInitialSummaryResource().loadSegmentsFromYaml(map);
			}
		}
		} catch (ClassCastException e){
			throw new YamlFormatException();
		}
	}

	/**
	 * Shared lock object for all project saves; it is a string constant, so any code locking on
	 * the same interned literal shares this lock.
	 */
	public static final String projectSaveActivitySynchronizer = "projectSaveActivitySynchronizer";
	
	/**
	 * Saves the project to a YAML file in a blocking way. The file has to be given, and not loaded from the project, as
	 * projects may be saved under names other than 'project.yaml'
	 * This is needed to prevent incomplete YAML files.
	 * 
	 * @throws IOException
	 */
	public static void writeYamlBlocking(Project project, final File targetFile) throws IOException {
		// Saves are serialised so two threads never write the same YAML file at once and leave it
		// interleaved or truncated.
		synchronized (ProjectFactory.projectSaveActivitySynchronizer) {
			// save everything
			Object yamlContent = project.pack();
			
  			// The encoder from newEncoder reports unmappable characters as errors instead of
  			// silently replacing them.
  			OutputStreamWriter charOutput = new OutputStreamWriter(
						new FileOutputStream(targetFile), 
						Charset.forName("UTF-8").newEncoder() 
					);

			charOutput.write(new Yaml().dump(yamlContent));
			charOutput.flush();
			charOutput.close();
		}		
	}
	
	public static class XmlConstants{
		public static final String segmentAnnotationTag = "SegmentAnnotation";

		public static final String segmentTag = "Segment";
		public static final String wordTokenTag = "WordToken";
		public static final String collectionTag = "Collection";
	}

	/**
	 * Returns an XML descriptor of a {@link Segment}
	 * 
	 * @param doc
	 *            document to create an element of
	 * @param curSegment
	 *            descriptor to convert
	 * @return element converted description
	 * @throws UnsupportedEncodingException
	 */
	public static Element getSegmentXml(Document doc, Segment curSegment, Project project)
			throws UnsupportedEncodingException {

		// initialize current Segment node
		Element elmtSegment = doc.createElement(XmlConstants.segmentTag);
		// set timing parameters
		if (curSegment.getTimeFrom() != null) {
			// Seconds are stored as whole milliseconds, truncated toward zero: 1.2345 s becomes
			// "1234".
			elmtSegment.setAttribute("startoffset", String
					.valueOf(new Double(curSegment.getTimeFrom() * 1000)
							.intValue()));
		}
		if (curSegment.getTimeTo() != null) {
			elmtSegment.setAttribute("stopoffset", String
					.valueOf(new Double(curSegment.getTimeTo() * 1000)
							.intValue()));
		}
		elmtSegment.setAttribute("enabled",
				String.valueOf(curSegment.isEditable()));

		// store Segments
        for (SupervisionMode curMode : curSegment.getAvailableSupervisionModes()){
            elmtSegment.appendChild(
                    curMode.createTranscriptXmlElement(doc, curSegment.getAnnotation(curMode), project)
            );          
        }
		return elmtSegment;
	}

    /**
     * A standard method to write the word list into an XML document. This is a method that can be used for any supervision modes.
     * @param doc the XML document to write to
     * @param parent the parent
     * @param segmentAnnotation the annotation to transcribe
     * @throws UnsupportedEncodingException
     */
    public static String addStandardWordTokensToXml(Document doc, Element parent, SegmentAnnotation segmentAnnotation) throws UnsupportedEncodingException {
        // Writes one WordToken per word with 1-based "index" attributes and returns the plain text
        // collected along the way.
        int index = 1;
        StringBuilder sbText = new StringBuilder();
        if (segmentAnnotation instanceof WordListAnnotation){
            boolean isHypo = segmentAnnotation.getMode() == SupervisionMode.HYPOTHESIS;
            for (Word word : ((WordListAnnotation)segmentAnnotation).getWordsList()) {
                Element elmtWordToken = doc.createElement(XmlConstants.wordTokenTag);
                if (word.getWordClass() != null) {
                    // Only LEX words count as non-fillers; every other class is written as
                    // isfiller "1", and a null class writes no attribute.
                    if (word.getWordClass() == Word.WordClassEnum.LEX) {
                        elmtWordToken.setAttribute("isfiller", "0");
                    } else {
                        elmtWordToken.setAttribute("isfiller", "1");
                    }
                }
                if (word.getTimeFrom() != null) {
                    // Truncating cast: 0.9999 s becomes "999".
                    elmtWordToken.setAttribute("startoffset", String
                            .valueOf((int) (word.getTimeFrom() * 1000)));
                }
                if (word.getTimeTo() != null) {
                    elmtWordToken.setAttribute("stopoffset", String
                            .valueOf((int) (word.getTimeTo() * 1000)));
                }
                if (word.getConfidence() != null) {
                    elmtWordToken.setAttribute("confidence", String
                            .valueOf(word.getConfidence()));
                }

                elmtWordToken.setAttribute("index", String.valueOf(index));
                index++;

                if (word.getText() != null) {
                    // The returned text joins normalised words with no separator, while the XML
                    // node holds the URL-encoded form (spaces as "+").
                    sbText.append(word.getNormalizedText(isHypo));
                    Text text = doc.createTextNode(URLEncoder.encode(
                            word.getNormalizedText(isHypo), "UTF-8"));
                    elmtWordToken.appendChild(text);
                }
                parent.appendChild(elmtWordToken);
            }
        } else{
            // no word list available, split the readable representation instead
            for (String s : segmentAnnotation.getReadableStringRepresentation().split("\\s")){
                Element elmtWordToken = doc.createElement(XmlConstants.wordTokenTag);
                elmtWordToken.setAttribute("isfiller", "0");
                elmtWordToken.setAttribute("index", String.valueOf(index));
                index++;
                sbText.append(s + " ");
                Text text = doc.createTextNode(URLEncoder.encode(s, "UTF-8"));
                elmtWordToken.appendChild(text);
                parent.appendChild(elmtWordToken);
            }
        }
        return sbText.toString();
    }
    
	/**
	 * Loads the segments of the project, restoring the project file from its backup if it cannot be read.
	 * 
	 * @param project
	 */
	public static void loadSegments(Project project) {
		// Tries at most 501 times. A missing file, a YAML scanner error or a NullPointerException
		// each restores project.yaml from project.yaml.bkp when the backup exists, otherwise waits
		// 10 ms, then retries. On success the method returns; otherwise a YamlFormatException is thrown.
		int timeOut = 500;
		File bkpFile = new File(project.getProjectFolder(), "project.yaml.bkp");
		while (timeOut >= 0) {
			timeOut--;
			try {
				loadSegmentsFromYaml(project,
						new File(project.getProjectFolder(),
								(String)project.getProperty(IOProperties.PROJECT_FILENAME)));
			} catch (FileNotFoundException e) {
				try {
					if (bkpFile.exists()) {
						// The backup is always copied to project.yaml even if the project was
						// loaded from a differently named file.
						FileUtils.copyFile(bkpFile, new File(project.getProjectFolder(),
								"project.yaml"));
					} else {
						try {
							Thread.sleep(10L);
						} catch (InterruptedException e1) {
							// ignore
						}
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				continue;
			} catch (ScannerException e) {
				try {
					if (bkpFile.exists()) {
						FileUtils.copyFile(bkpFile, new File(project.getProjectFolder(),
								"project.yaml"));
					} else {
						try {
							Thread.sleep(10L);
						} catch (InterruptedException e1) {
							// ignore
						}
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				continue;
			} catch (NullPointerException e) {
				try {
					if (bkpFile.exists()) {
						FileUtils.copyFile(bkpFile, new File(project.getProjectFolder(),
								"project.yaml"));
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				continue;
			}
			return;
		}
		throw new YamlFormatException();
	}
}
