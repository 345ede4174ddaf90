package view.transcription;

import audio.AudioPlayer;
import audio.AudioPlayerStateListener;

import controller.TranscriptionController;

import datamodels.segment.Segment;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Line2D;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JPanel;

import properties.Defaults;
import properties.StyleProperties;

import selection.AudioSelection;
import selection.RecordingSegmentAudioSelection;
import selection.SegmentAudioContextSelection;
import selection.Selection;

import view.models.SegmentListModel;
import view.models.SegmentPositionModel;
import view.models.VisibleAreaListener;
import view.models.VisibleAreaModel;

public class WaveForm extends JPanel implements Runnable, MouseListener {
  private final boolean SWAP_XY = true; // waveform will be rotate for a more familiar view if true 
  private final float NONSPEECH_THRESHOLD = 0.16f; 
  private final int MOVING_AVERAGE_EXTENT = 5; // shoud always be odd to avoid bias    
  private static final long serialVersionUID = 1L;  
  
  private ExecutorService waveformThreadPool;
  private boolean started = false;  
  private String errStr;
  private AudioPlayer mainPlayer;
  private boolean active;
    
  private double chunkLengthInSeconds = 1;
  private int chunksSizeInPixels = 50;
  
  private double estimatedLagSec = .2;
 
  private double visibleStartSec = 0.0, visibleDurationSec, visibleStart = 0.0, visibleDuration, totalDuration;
  
  private boolean inactive;
  private boolean paused;
  private SegmentPositionModel segmentPositionModel;
  
  private WaveForm(AudioPlayer mainPlayer){
    this.mainPlayer = mainPlayer;
    this.waveformThreadPool = Executors.newSingleThreadExecutor();
    mainPlayer.addStateListener(new AudioListener()); 
    this.setBackground((Color)Defaults.instance.getProperty(StyleProperties.WAVE_BACKGROUND_COLOR));
    this.setPreferredSize(new Dimension(70, 150));
    addMouseListener(this);    
  }
  
  public static class Factory{
    public AudioPlayer mainPlayer = null;
    public SegmentListModel segmentsListModel = null;
    public VisibleAreaModel visibleAreaModel = null;
    public SegmentPositionModel segmentPositionModell = null;
    public WaveForm createWaveForm(){
      WaveForm waveForm = new WaveForm(mainPlayer);
      if (segmentsListModel != null) {
        segmentsListModel.addListDataListener(waveForm.new SegmentListListener());
      }
      // visibleAreaModel and mainPlayer must be set before this call. Only segmentsListModel is
      // allowed to be null.
      visibleAreaModel.addListener(waveForm.new MyVisibleAreaListener());
      waveForm.totalDuration = mainPlayer.getDurationSeconds();
      waveForm.updateVisible(visibleAreaModel.getVisiblePos(), visibleAreaModel.getVisibleExtent());
      waveForm.active = true;
      waveForm.segmentPositionModel = segmentPositionModell;
      return waveForm;
    }
  }

  // screen x-pos only needed for straight orientation
  public void paint(Graphics g) {
    Dimension size = getSize();
    int width = size.width;
    int height = size.height;
    int virtualW = width;
    int virtualH = height;
    // Time runs down the vertical axis and amplitude runs across. Every "virtual" width is
    // therefore the real height, and the reverse.
    if (SWAP_XY) {
      virtualW=height;
      virtualH=width;
    }

    Graphics2D g2 = (Graphics2D) g;
    g2.setBackground(getBackground());
    g2.clearRect(0, 0, width, height);

    GradientPaint gradient = new GradientPaint(0, 0, // posistion
        (Color)Defaults.instance.getProperty(StyleProperties.WAVE_FORM_COLOR), // color
        NONSPEECH_THRESHOLD * getWidth() * 2, 0, // posistion
        (Color)Defaults.instance.getProperty(StyleProperties.WAVE_FORM_SPEECH_COLOR)// color
    );

    // The background is still cleared when there is an error or the panel is inactive, so stale
    // content is not left on screen.
    if ((errStr != null) || !active) {
      return;
    }
    if (!inactive) {
      double highlightFrom = mainPlayer.getFromSec();
      double highlightTo = mainPlayer.getToSec();
      
      double emphasisFrom = highlightFrom;
      double emphasisTo = highlightTo;
      
      Selection selection = mainPlayer.getSelectionOrNull();
      // For a segment-with-context selection, only the segment itself is emphasised. The
      // surrounding context stays in the non-emphasis colour above and below it.
      if (selection != null && selection instanceof SegmentAudioContextSelection) {
        SegmentAudioContextSelection sacSelection = (SegmentAudioContextSelection)selection;
        emphasisFrom = sacSelection.getAssociatedSegmentOrNull().getTimeFrom();
        emphasisTo = sacSelection.getAssociatedSegmentOrNull().getTimeTo();
      }
   
      int highlightStart = getPixelPosFromSec(highlightFrom, virtualW);
      int highlightEnd = getPixelPosFromSec(highlightTo, virtualW);

      int emphasisStart = getPixelPosFromSec(emphasisFrom, virtualW);
      int emphasisEnd = getPixelPosFromSec(emphasisTo, virtualW);

      g2.setColor((Color)Defaults.instance.getProperty(StyleProperties.WAVE_NONEMPHASIS_HIGHLIGHT_COLOR));
      g2.fillRect(0, highlightStart, width, emphasisStart - highlightStart);

      g2.setColor((Color)Defaults.instance.getProperty(StyleProperties.WAVE_HIGHLIGHT_COLOR));
      g2.fillRect(0, emphasisStart, width, emphasisEnd - emphasisStart);
      
      g2.setColor((Color)Defaults.instance.getProperty(StyleProperties.WAVE_NONEMPHASIS_HIGHLIGHT_COLOR));
      g2.fillRect(0, emphasisEnd, width, highlightEnd - emphasisEnd);

    }
    g2.setPaint(gradient);

    Double lineY;
    // The indices are in waveform points, at chunksSizeInPixels points per chunkLengthInSeconds.
    // The player offset is subtracted first, so with 50 points per second, a view at 10 s and an
    // offset of 2 s the start index is 400.
    int startIndex = (int) ((visibleStartSec - mainPlayer.getOffset()) * chunksSizeInPixels
        / chunkLengthInSeconds);
    int endIndex = (int) ((visibleStartSec + visibleDurationSec - mainPlayer.getOffset())
        * chunksSizeInPixels / chunkLengthInSeconds);
    int indexDiff = endIndex - startIndex;

    //x axis corresponds to waveform, y to pixel coord
    //the double index is rounded to the nearest int pixel for easiear drawing
    int[] screenValues = new int[getHeight() + 1];

    //the previous pixel value for interpolation
    int previousScreenCoord = 0;
    //the number of data point that happened to round up to the same pixel - used to current average
    int curCoordCount = 1;
    //samples shortly before the visible area - the average is saved for coordinate 0
    //the new value is weigthed with them
    int topPriorCoordCount = 0;

    // Points are read from well before to well after the visible range, widened on each side by
    // its own length plus 300, so pixel 0 can be seeded from samples just above the view. Without
    // the widening the top of the waveform would start with no data.
    for (int i = Math.max(0, startIndex - indexDiff - 300); i <= Math.min(mainPlayer.getNumWaveformPoints() - 1, endIndex
        + indexDiff + 300); i++) {
      lineY = mainPlayer.getWaveformPoint(i);

      // indexDiff is at least 1 from here on, because it is used as a divisor in posSec.
      if (indexDiff <= 0) indexDiff = 1; //avoid division by 0
      //shift coordinate to visible area: posSec - visibleStartS / visibleDurationSec * dataPtCount -> range of screen samples (index-start-index)
      //that can be negative / over dataPtCount if outside recording
      //multiply by visibleDurationSec / dataPtCount to know the exact time (or posSec / visibleDurationSec = index (range of samples) in screen / dataPtCount = index in screenValues)
      double posSec = (i - startIndex) * visibleDurationSec / indexDiff + visibleStartSec;
      int screenCoord = getPixelPosFromSec(posSec, virtualW);
      // The indices increase with i, so once a point maps past the last array slot every later one
      // does too, and breaking out of the loop is enough.
      if (screenCoord >= screenValues.length) { //if already outside of screen, ignore further data
        break;
      } else if (screenCoord < -50) {
        continue;
      } else if (screenCoord < 0) {
        // Only samples within 50 pixels above the view reach this branch. Their running average is
        // stored in pixel 0 and counted in topPriorCoordCount, so the first on-screen pixel can be
        // blended with them.
        if ((int) (lineY * virtualH) > 0) { //ignore 0 because of beginning ignore                    
          if (topPriorCoordCount >= 1) {
            topPriorCoordCount++;
            screenValues[0] = (int) ((float) (curCoordCount - 1) * screenValues[0] / curCoordCount ///average this value to all previously reached samples beyond screen range, weighted by number of samples 
                + lineY * virtualH / (float) curCoordCount); //count of non zero samples
          } else { //dealing with first non null sample - start new count
            screenValues[0] = (int) (lineY * virtualH);
            topPriorCoordCount = 1; //one point added
          }
        }
      } else { //screen coord >= 0
        int currentValue = (int) (lineY * virtualH);
        //if soundbite is in speech, then the val 0 should not bring the average down (it will be behind a segment)
        //a value of 0 has the same effect as the previous value
        if (currentValue == 0) { 
          currentValue = screenValues[previousScreenCoord]; //previous coordinate
        }
        // When several points round to the same pixel, an incremental mean is kept. For example,
        // if the stored value is 20 from one point and 40 arrives, the count becomes 2 and the
        // value becomes 20*1/2 + 40/2 = 30.
        if (screenCoord == previousScreenCoord) {
          curCoordCount++;
          screenValues[screenCoord] = (int) ((float) (curCoordCount - 1) * screenValues[screenCoord]
              / curCoordCount + (float) currentValue / curCoordCount);
        }else{        
          // The first on-screen value is blended with the average of the samples above the screen.
          // Their count is then added to curCoordCount, so later points on the same pixel keep the
          // correct weight.
          if (topPriorCoordCount > 0) { //average data in non screen to this first value
            screenValues[screenCoord] = (int) (((float) (topPriorCoordCount - 1) * screenValues[screenCoord]) / topPriorCoordCount + (float) currentValue / topPriorCoordCount);  //use coef count beyond screen space
            curCoordCount += topPriorCoordCount;
            topPriorCoordCount = 0; //once we are in screen no purpose at looking outside coordinates
          } else { //just assign - simple case
            screenValues[screenCoord] = currentValue;
            curCoordCount = 1;
          }
          // When consecutive points skip pixels, the gap is filled linearly. For example, going
          // from 10 at pixel 4 to 30 at pixel 8 fills pixels 5, 6 and 7 with 15, 20 and 25, so no
          // empty rows are drawn between points.
          if (screenCoord - previousScreenCoord > 1) { //interpolate
            int distance = screenCoord - previousScreenCoord;
            for (int j = 1; j < screenCoord - previousScreenCoord; j++) {
              screenValues[previousScreenCoord + j] = (int) (((float) currentValue * j) / distance + (((float) screenValues[previousScreenCoord] * (distance-j)) / distance));
            }
          }
          previousScreenCoord = screenCoord;
        }                    
      }      
    }
      
    //apply moving average to smooth        
    for (int i = 0; i < screenValues.length; i++) {
      int curVal = 0 ;
      // The window covers 2*5+1 = 11 pixels and is shorter at the edges. The divisor uses the real
      // window size, so edge pixels are not biased toward zero.
      int avgStart = Math.max(0, i - MOVING_AVERAGE_EXTENT);
      int avgEnd = Math.min(screenValues.length - 1, i + MOVING_AVERAGE_EXTENT);
      for (int j = avgStart; j <= avgEnd ; j++) {
        curVal += screenValues[j];
      }
      curVal /= avgEnd - avgStart + 1; //divide - ment to round very low values
      // The part of a line beyond the threshold (0.16 of the drawn width) is painted in the speech
      // colour. The part below it keeps the gradient, which is set again because setColor replaced
      // the paint.
      if(curVal > NONSPEECH_THRESHOLD * virtualH){
        Line2D.Double line1 = new Line2D.Double(NONSPEECH_THRESHOLD * virtualH, i, curVal, i);
        Line2D.Double line2 = new Line2D.Double(0, i, NONSPEECH_THRESHOLD * virtualH, i);        
        g2.setColor((Color)Defaults.instance.getProperty(StyleProperties.WAVE_FORM_SPEECH_COLOR));
        g2.draw(line1);        
        g2.setPaint(gradient);
        g2.draw(line2);        
      }else{
        Line2D.Double line = new Line2D.Double(0, i, curVal, i);
        g2.draw(line);         
      }
    }
    
    if (!inactive && !paused) {
      // The cursor is drawn estimatedLagSec (0.2 s) behind the reported play position.
      int loc = getPixelPosFromSec(mainPlayer.getCurPositionSeconds() - estimatedLagSec, virtualW);
      g2.setColor((Color)Defaults.instance.getProperty(StyleProperties.WAVE_CURSOR_COLOR));      
      g2.setStroke(new BasicStroke(3.0f));
      g2.draw(new Line2D.Double(0, loc, virtualH - 2, loc));
    }
  }
  
  /**
   * This maps seconds to a y pixel. Without a segment position model the mapping is linear over
   * the visible seconds. With one, it goes through the model's position space and the visible
   * fraction.
   */
  private int getPixelPosFromSec(double posSec, int curPixelHeight) {
    if(segmentPositionModel == null){    
      return (int)((posSec - visibleStartSec) / visibleDurationSec * curPixelHeight);
    }
    return (int)((segmentPositionModel.convertSecondsToPosition(posSec) - visibleStart) / visibleDuration
        * curPixelHeight);
  }
  
  
  private double getSecFromPixelPos(int pixelPos, int curPixelHeight) {
    if(segmentPositionModel == null){
        return (pixelPos * visibleDurationSec / curPixelHeight) + visibleStartSec;
    }
    return segmentPositionModel.convertPositionToSeconds(
          ((pixelPos * visibleDuration / curPixelHeight) + visibleStart)
        ); 
  }    
  
  public void setActive(boolean active){
    //TODO disable mouse input and disable marking when false (a listener?)
    this.active = active;
  }

  public void start() {
    inactive = false; // (re)activate                
    paused = false;
    // Only one repaint loop is ever submitted. Calling start again while running just clears the
    // inactive and paused flags.
    if (!started) {      
      started = true;
      waveformThreadPool.execute(this); // fires/calls run                    
    }
  }
    
  /**
   * Clearing the flag ends the run loop after its current sleep. A later start submits a new loop
   * to the same single-thread executor.
   */
  public void stop() {
    started = false;
  }
      
  public void setInactive() {    
    inactive = true;
  }
  
  public void setPaused() {
    paused = true;
  }
  
  /**
   * This repaints about every 100 ms while started. An interrupt ends the loop, and one final
   * repaint shows the last state.
   */
  public void run() {    
    while (started) {
      try {
        Thread.sleep(100);        
      } catch (Exception e) {
        break;
      }
      repaint();
    }
    repaint();
  }
  
  public String getErrStr() {
    return errStr;
  }
  
  public void setErrStr(String errStr) {
    this.errStr = errStr;
  }

  @Override
  public void mouseClicked(MouseEvent event) {
    // offset in pixels
    int offsetPx = (int) (visibleStart * (double) this.getHeight() / visibleDuration);
    double pos = (double) (event.getPoint().y + offsetPx) * visibleDuration / this.getHeight();
    double seconds;
    if(segmentPositionModel == null){      
      seconds = pos * totalDuration;
    }else{      
      seconds = segmentPositionModel.convertPositionToSeconds(pos);
    }
   
    TranscriptionController.instance().logEditsFinished("jumpingToWaveForm");
    TranscriptionController.instance().select(
        new AudioSelection(TranscriptionController.instance().getProject().getAudioResource().getSpeechAudio(), seconds, null));
  }

  @Override
  public void mouseEntered(MouseEvent event) {
  }

  @Override
  public void mouseExited(MouseEvent event) {
  }

  @Override
  public void mousePressed(MouseEvent event) {
  }

  @Override
  public void mouseReleased(MouseEvent event) {
  }
   
  private void updateVisible(double visibleStart, double visibleDuration) {
    // Both the seconds form and the fraction form are kept. The seconds form serves the linear
    // mapping and the fraction form serves the segment position model.
    visibleStartSec = visibleStart * totalDuration;
    visibleDurationSec = visibleDuration * totalDuration;
    this.visibleStart = visibleStart;
    this.visibleDuration = visibleDuration;    

    repaint();
  }
  
  private class SegmentListListener implements SegmentListModel.SegmentListDataListener{

    @Override
    public void contentsChanged() {
    }

    @Override
    public void selectionChanged(Selection newSelection) {
      // A recording selection only hides the highlight and cursor. Any other selection restarts
      // the animation.
      if(newSelection instanceof RecordingSegmentAudioSelection){
        setInactive();                
      }else{
        start(); 
      }
    }

    @Override
    public void selectionChangeFinished(Selection newSelection) {
      
    }

    @Override
    public void segmentationChanged(List<Segment> newSegments) {
      
    }
    
  }
  
  private class MyVisibleAreaListener implements VisibleAreaListener{
    @Override
    public void visibleAreaChanged(VisibleAreaModel source) {
      updateVisible(source.getVisiblePos(), source.getVisibleExtent());
    }    
  }

  private class AudioListener implements AudioPlayerStateListener {

    @Override
    public void playerStateChanged(AudioPlayer sender) {
      switch (sender.getState()) {
      
      case STOPPED:{
        setPaused();
      }
          break;
      
      case PLAYING:{
        // Only the main player restarts the animation. Any player that stops pauses the cursor.
        if (sender.isMainPlayer()) {
          start();
        }
      }
          break;
      }
    }

  }
}
