/*
 * Button that holds a Recording and shows the recording abbreviation from GUILabels as small black
 * text. select marks the selected state through the border width and background color.
 */
package view.transcription;

import datamodels.segment.Recording;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JButton;

import view.GUILabels;

public class RecordingButton extends JButton  {
	private static final long serialVersionUID = 1L;

	private Recording recording;
	
	private RecordingButton originalButton = null;
	
	public RecordingButton(Recording rec) {
		super();
        this.setText("<html><small><font color=black>" + GUILabels.instance().label(GUILabels.Constants.REC_ABBREVIATION) +
			 				"</font></small></html>");
		recording = rec;
		setBorder(BorderFactory.createLineBorder(Color.black));
	}

	
	public Recording getRecording() {
		if (originalButton == null) {
			return recording;
		} else {
			return originalButton.getRecording();
		}
	}
	
	/**
	 * Selected gives a 2-pixel black border on red, and unselected gives a 1-pixel border on
	 * white, which is the same width as the constructor's default line border.
	 */
	public void select(boolean selected) {
		setBorder(BorderFactory.createLineBorder(Color.black, selected ? 2:1 ));
		setBackground(selected ? Color.red : Color.white);
	}
	
}
