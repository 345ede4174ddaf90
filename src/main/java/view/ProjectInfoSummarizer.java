package view;

import datamodels.ImportingProject;
import datamodels.MetaProject;
import datamodels.MetaProject.ProjectAttributes;
import datamodels.Project;
import datamodels.TranscriptionProgressModel;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import beldato.StringParser;

import properties.Defaults;
import properties.StyleProperties;

/**
 * 
 * Provides descriptive, meta, and download status info for project instances based on 
 * its attributes, as an HTML string.
 *
 */
public class ProjectInfoSummarizer {

	/**
	 * Produces descriptive, the descriptive portion of the meta MetaProject as an HTML-formatted string, 
	 * based on the passed MetaProject.
	 * 
	 * @param project 			instance to extract info from
	 * @param minNumLines		minimum number of lines; missing lines are padded with blank lines
	 * @return					HTML string
	 */
	public static String descriptiveAsHtml(MetaProject project, int minNumLines) {
		return formatItemsAsHtml(descriptiveItems(project), minNumLines);
	}

	/**
	 * Produces descriptive format of the MetaProject as an HTML-formatted string, 
	 * based on the passed MetaProject.
	 * 
	 * @param project 			instance to extract info from
	 * @return					HTML string
	 */
	public static String descriptiveAsHtml(MetaProject project) {
		return descriptiveAsHtml(project, 0);
	}
	
	/**
	 * Produces only meta format of the MetaProject as an HTML-formatted string, 
	 * based on the passed MetaProject.
	 * 
	 * @param project 			instance to extract info from
	 * @return					HTML string
	 */
	public static String metaInfoAsHtml(MetaProject project) {
		return formatItemsAsHtml(metaItems(project, true));
	}
	
	/**
	 * Produces the download status of an importing project as an HTML-formatted string.
	 */
	public static String downloadStatusAsHtml(MetaProject project) {
		return formatItemsAsHtml(downloadingItems(project));
	}
	
	/**
	 * Produces both descriptive and meta format of the MetaProject as an HTML-formatted string, 
	 * based on the passed MetaProject.
	 * 
	 * @param project 			instance to extract info from
	 * @return					HTML string
	 */
	public static String comprehensiveAsHtml(MetaProject project) {
		// Descriptive items come first so the bold title stays on the first line, followed by the
		// meta items without local changes.
		List<String> items = new LinkedList<String>();
		items.addAll(descriptiveItems(project));
		items.addAll(metaItems(project, false));
		return formatItemsAsHtml(items);
	}
	
	private static String formatItemsAsHtml(List<String> items) {
		return formatItemsAsHtml(items, 0);
	}
	
	private static String formatItemsAsHtml(List<String> items, int minNumLines) {
		StringBuilder sb = new StringBuilder();
		sb.append(new StringBuilder()
			.append("<html><font face=\"")
			.append((String) Defaults.instance.getProperty(StyleProperties.HTML_FONT_FACE))
			.append("\">").toString());
		boolean firstLine = true;
		for (String item : items) {
			if (firstLine) {
				firstLine = false;
			} else {
				sb.append("<br>");
			}
			sb.append(item);
		}
		// The trailing non-breaking space keeps the last line from collapsing, so an empty item
		// list still yields one blank line; padding adds one line per item short of minNumLines,
		// e.g. 1 item with minNumLines 3 adds two "<br>&nbsp;" lines.
		sb.append("&nbsp;");
		for (int i=0; i<minNumLines-items.size(); i++)
			sb.append("<br>&nbsp;");
		sb.append("</font></html>");
		
		return sb.toString();
	}
	
	private static List<String> descriptiveItems(MetaProject project) {
		List<String> items = new LinkedList<String>();
		
		// Title is shown only when there is no description, so a project with both shows its
		// description in the bold first line instead.
		if (project.hasAttribute(ProjectAttributes.TITLE) &&
				!project.hasAttribute(ProjectAttributes.DESCRIPTION))
			items.add(project.getAttribute(ProjectAttributes.TITLE, "").toString());
		if (project.hasAttribute(ProjectAttributes.DESCRIPTION))
			items.add(project.getAttribute(ProjectAttributes.DESCRIPTION, "").toString());
		if (project.hasAttribute(ProjectAttributes.PRESENTER))
			items.add(project.getAttribute(ProjectAttributes.PRESENTER, "").toString());
		if (items.size() == 0)
			items.add(project.getAttribute(ProjectAttributes.LOCAL_ID, "").toString());
		
		// The first item is always bolded; the LOCAL_ID fallback above guarantees the list is
		// never empty here, so index 0 exists.
		items.set(0, new StringBuilder()
			.append("<b>").append(items.get(0)).append("</b>").toString());
		
		return items;
	}
	
	private static List<String> downloadingItems(MetaProject project) {
		List<String> items = new LinkedList<String>();

		// Only importing projects in INITIAL, DOWNLOADING or CANCELING status yield a line; any
		// other project gives an empty list, which still renders as one blank line.
		if (project instanceof ImportingProject) {
			ImportingProject importingProject = (ImportingProject) project;
			if (importingProject.getStatus() == ImportingProject.Status.INITIAL)
				items.add(GUILabels.instance().label(GUILabels.Constants.DOWNLOADING_INITIAL));
			else if (importingProject.getStatus() == ImportingProject.Status.DOWNLOADING)
				items.add(GUILabels.instance().labelWithReplacement(GUILabels.Constants.DOWNLOADING_PROGRESS, String.valueOf(importingProject.getProgressPercent())));
			else if (importingProject.getStatus() == ImportingProject.Status.CANCELING)
				items.add(GUILabels.instance().labelWithReplacement(GUILabels.Constants.CANCELING_IMPORT, String.valueOf(importingProject.getProgressPercent())));
		}
		
		return items;
	}
	
	private static List<String> metaItems(MetaProject project, boolean includeLocalChanges) {
		List<String> items = new LinkedList<String>();
		
		if (project.hasAttribute(ProjectAttributes.DATETIME_LAST_EDITED)) {
			String parsedDate = "";
			try {
				parsedDate = StringParser.getDateStringOrEmptyString(
						StringParser.getDateOrNullFromString(
								project.getAttribute(ProjectAttributes.DATETIME_LAST_EDITED, "").toString()));
			} catch (ParseException e) { }
    		// Skips the date when it formats as 01/01/70, the display of timestamp zero; an
    		// unparsable date leaves parsedDate empty and an empty line is still added.
    		if (!"01/01/70".equals(parsedDate)) {
    			items.add(parsedDate);
    		}
    		// The progress line is added only for full Project instances, and only when a
    		// last-edited date exists.
    		if (project instanceof Project)
    			items.add(TranscriptionProgressModel.getLongStatusString((Project) project));
		}
		
		return items;
	}
}
