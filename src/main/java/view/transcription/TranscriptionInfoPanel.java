/*
 * Wraps a CategoricalInfoPanel that shows project info, supplementary text and keyboard shortcuts
 * as separate categories, each given as HTML or text under a title. Instances come only from
 * Factory, which builds the inner panel right away so the setters can rely on it. Each setter
 * first queues a width measurement on the event thread, then hands its text to the inner panel's
 * deferred setter.
 */
package view.transcription;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import properties.Defaults;
import properties.StringProperties;

import view.generalpurpose.CategoricalInfoPanel;
import view.models.SegmentListModel;

public class TranscriptionInfoPanel extends JPanel {
  
  private static final long serialVersionUID = 1l;
  private CategoricalInfoPanel categoricalInfoPanel;
  public SegmentListModel segmentsListModel;
  private int requiredWidth;
  
  /**
   * Private so that callers go through Factory; without buildAndShowPanel, categoricalInfoPanel
   * stays null and every setter would fail.
   */
  private TranscriptionInfoPanel() { }
  
  private void buildAndShowPanel() {
    
    categoricalInfoPanel = new CategoricalInfoPanel();
    
    setLayout(new BorderLayout());
    add(categoricalInfoPanel, BorderLayout.CENTER);
    
    setPreferredSize(new Dimension(200, 200));
  }
  
  private void setupLayoutLater() {
    SwingUtilities.invokeLater(new Runnable() {
      
      @Override
      public void run() {
        
        // Stores in requiredWidth the widest minimum width among the child components.
        requiredWidth = 0;
        for (Component c : getComponents()) {
          int curMinWidth = c.getMinimumSize().width;
          if (curMinWidth>requiredWidth) requiredWidth = curMinWidth;
        }
        
        for (Component c : getComponents()) {
          if (c instanceof JPanel) {
          }
        }
      }
    });
  }
  
  public void setProjectInfo(String html) {
    setupLayoutLater();
    // Project info and supplementary text take their titles from Defaults and always start
    // expanded; keyboard shortcuts use a fixed title and the caller's flag.
    categoricalInfoPanel.setInfoForCategoryLater(html, Defaults.instance.getProperty(StringProperties.PROJECT_INFO_LABEL).toString(), true);
  }
  
  public void setSupplementaryText(String text) {
    setupLayoutLater();
    categoricalInfoPanel.setInfoForCategoryLater(text, Defaults.instance.getProperty(StringProperties.SUPPLEMENTARY_TEXT_LABEL).toString(), true);
  }
  
  public void setKeyboardShortcutInfo(String htmlTable, boolean expandInitially) {
    setupLayoutLater();
    categoricalInfoPanel.setInfoForCategoryLater(htmlTable,  "Keyboard Shortcuts", expandInitially);
  }
  
  public static class Factory {
    
    public TranscriptionInfoPanel createTranscriptionInfoPanel() {
      TranscriptionInfoPanel transcriptionControlPanel = new TranscriptionInfoPanel();
      transcriptionControlPanel.buildAndShowPanel();
      return transcriptionControlPanel;
    }
  }
  
  
  
}
