package io;

import datamodels.ContentTypes;
import datamodels.InputMethod;
import datamodels.MetaProject;
import datamodels.Project;
import datamodels.UserProfile;
import datamodels.segment.Segment;
import datamodels.segment.SupervisionMode;

import io.yaml.YamlUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import properties.IOProperties;
import properties.PropertiesCollection;

/**
 * Import transcription content into a project, with persistence, 
 * loading and saving as any other project.
 * 
 * Subclasses read the transcript file and turn it into separate segments.
 *
 */
public abstract class TranscriptImporter {
    protected final UserProfile userProfile;
    public InputMethod transcriptionInput = InputMethod.POST_EDIT;
    public String presenter = null;
    public String description = null;
    public String title = null;

	public TranscriptImporter(UserProfile userProfile){
		this.userProfile = userProfile;
	}

    /**
     * At least one of title, description or presenter must be non-empty, or a NullPointerException
     * is thrown before anything is created.
     */
    public Project importProject(File ctmFile, final String audioFileName) throws IOException, ParserConfigurationException, TransformerException{
        // We will make a single project with potentially many (!) segments.
        if (YamlUtils.isNullOrEmpty(presenter) && YamlUtils.isNullOrEmpty(description) && YamlUtils.isNullOrEmpty(title))
            throw new NullPointerException("either presenter, description, or title must be specified");
        
        Project project = new Project(userProfile);
        project.initializeDateAddedIfNecessary();
        project.setAttribute(MetaProject.ProjectAttributes.INPUT_METHOD, transcriptionInput);
        project.getAudioResource().setWaveFileName(audioFileName);
        /* use a project ID, which is based on the title, description or presenter
         */
        String desc = "";
        // Project ID comes from the first non-empty of title, description, presenter, in that
        // order.
        if (!YamlUtils.isNullOrEmpty(title)) 
            desc = title;
        else if (!YamlUtils.isNullOrEmpty(description)) 
            desc = description;
        else 
            desc = presenter;
        project.setAttribute(MetaProject.ProjectAttributes.LOCAL_ID, userProfile.generateProjectIdForDescription(desc));

        if(!YamlUtils.isNullOrEmpty(title)) {
            project.setAttribute(MetaProject.ProjectAttributes.TITLE, title);
        }
        if(!YamlUtils.isNullOrEmpty(description)) {
            project.setAttribute(MetaProject.ProjectAttributes.DESCRIPTION, description);
        }
        if(!YamlUtils.isNullOrEmpty(presenter)) {
            project.setAttribute(MetaProject.ProjectAttributes.PRESENTER, presenter);      
        }
        // Save under default filename
        try {
            // Failing to set the file name is only printed, and the import goes on.
            project.setProperty(IOProperties.PROJECT_FILENAME, IOProperties.PROJECT_FILENAME.getDefaultPropertyValue());
        } catch (PropertiesCollection.IllegalModificationException e) {
            e.printStackTrace();
        }

        SupervisionMode hypoMode = SupervisionMode.HYPOTHESIS;
        
        // Convert the audio file if supported.
        project.convertAudioIfSupported();
        
        // read in and parse the text file
        // just a bunch of segments, really, no spaces between them
        List<Segment> segmentsList = loadSegmentsFromFile(ctmFile, hypoMode);
        
        // Segments are loaded only after the audio file name is set and audio conversion has run.
        project.getSegmentsResource().readAndConfigureSegmentList(segmentsList);
        
        // Now what kind of project?
        project.setAttribute(MetaProject.ProjectAttributes.PROJECT_TYPE, ContentTypes.TRANSCRIPTION);
        // Deal with project type implications
        project.setProjectTypeAndProperties(ContentTypes.TRANSCRIPTION);
        
        project.setAudioRelatedPropertiesEnabled(true);
        
        /*** Save project ***/
        project.saveChangesBlocking();
        
        // The project is returned after a blocking save, so it is already persisted.
        return project;
    }

	/**
	 * Subclasses return segments in playback order, with words put under the given supervision
	 * mode.
	 */
	protected abstract List<Segment> loadSegmentsFromFile(File transcriptFile, SupervisionMode hypoMode) throws IOException;

}
