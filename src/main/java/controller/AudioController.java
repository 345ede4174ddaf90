package controller;

import audio.AudioPlayer;
import audio.AudioRecorder;

import datamodels.segment.Recording;
import datamodels.segment.Segment;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JOptionPane;

import selection.AudioSelection;
import selection.RecordingSegmentAudioSelection;
import selection.SegmentAudioSelection;
import selection.Selection;

import view.MainWindow;
import view.models.SegmentListModel;

/**
 * Controlador del audio
 *
 */
public class AudioController implements SegmentListModel.SegmentListDataListener {
    
    private AudioPlayer mainPlayer, // reproductor para las pistas originales y los archivos de los clips ya grabados
                        activePlayer, // el reproductor que está activo actualmente
                        recPlayer; // el reproductor para la grabación de nuevos archivos
    private AudioRecorder recorder;
    
    /**
     * This stays null until the first call to startRecording.
     */
    private Recording currentRecording = null;
    
    private File recFile; // el archivo en el cual se está grabando

    
    /**
     * Crea el controlador del audio, con el reproductor principal y uno para la
     * grabación de audio
     * @param recorder el grabador de audio que se usa para grabar
     * @param mainPlayer el reproductor principal (para las pistas originales y los
     * clips ya grabados)
     * @param recPlayer el reproductor para los nuevos archivos (grabación nueva)
     */
    public AudioController(AudioRecorder recorder, AudioPlayer mainPlayer, AudioPlayer recPlayer) {
        this.mainPlayer = mainPlayer;
        this.recPlayer = recPlayer;
        this.recorder = recorder;
    }

    
    /**
     * Selecciona una nueva selección, pausando si corresponde al reproductor
     * anteriormente activo
     * @param newSelection la nueva selección (puede ser {@code null})
     */
    private void select(Selection newSelection) {
        if(newSelection instanceof SegmentAudioSelection)
        {
            //Audio Selection de un clip de una pista original
            SegmentAudioSelection segmentAudioSelection = (SegmentAudioSelection) newSelection;

            if((recorder != null) && (recorder.getState() == AudioRecorder.AudioRecorderState.RECORDING) && (currentRecording != null)) 
            {

                if(currentRecording.getSegment() != null) 
                {   
                    Segment from = currentRecording.getSegment();
                    
                    Segment to = segmentAudioSelection.getSegment();
                } 
                else 
                {

                }
                
            }
        }
        else
        {
            if((recorder != null) && (recorder.getState() == AudioRecorder.AudioRecorderState.RECORDING)) 
            {
                // se ignora mientras se está grabando
            }

        }
        
        // Selections that are not audio selections, including null, leave both players and the
        // active player unchanged.
        if(newSelection instanceof AudioSelection) 
        {
            // hay que cambiar el reproductor activo
            AudioPlayer inactivePlayer;
            // Recording-segment selections play on recPlayer and every other audio selection plays
            // on mainPlayer, so the two players never share a selection.
            if(newSelection instanceof RecordingSegmentAudioSelection) 
            {
                activePlayer = recPlayer;
                inactivePlayer = mainPlayer;
            }
            else 
            {
                activePlayer = mainPlayer;
                inactivePlayer = recPlayer;
            }
            
            //Hay que pausar el inactivo
            if((inactivePlayer != null) && (inactivePlayer.getState() == AudioPlayer.PlayerState.PLAYING)) 
            {
                inactivePlayer.pause();
            }
            // A file that cannot be opened is reported in a dialog over the main window, and the
            // newly chosen player stays the active one.
            try 
            {
                activePlayer.open((AudioSelection)newSelection);
            }
            catch (UnsupportedAudioFileException e) 
            {
                JOptionPane.showMessageDialog(MainWindow.instance(), "Unsupported audio file.", "Error", JOptionPane.ERROR_MESSAGE);
                e.printStackTrace();
            }
            catch (IOException e) 
            {
                JOptionPane.showMessageDialog(MainWindow.instance(),
                        "Error loading file: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                e.printStackTrace();
            }
            // Playback starts on its own only when the selection begins after zero; a null or zero
            // start time just opens the audio without playing it.
            if((((AudioSelection)newSelection).getTimeFrom() != null) && (((AudioSelection)newSelection).getTimeFrom() > 0))
            {
                activePlayer.play();            
            }
            
        }
    }
    
    @Override
    public void contentsChanged() {}

    /**
     * Only selection changes matter to the audio; the other list events are ignored.
     */
    @Override
    public void selectionChanged(Selection newSelection) {
        select(newSelection);       
    }

    @Override
    public void selectionChangeFinished(Selection newSelection) {}

    @Override
    public void segmentationChanged(List<Segment> newList) {}
  
    
    /**
     * Cancela la grabación en curso y borra el archivo grabado
     */
    public void cancelRecording() {
        // The file is stopped and deleted only while recording is in progress; otherwise nothing
        // is touched and the file stays.
        if(recorder.getState() == AudioRecorder.AudioRecorderState.RECORDING) {
            recorder.stop();
            synchronized("syncRec") {
                recFile.delete();
            }
        }
    }
    
    /**
     * Inicia la grabación
     * @param recFile el archivo de audio al cual se va a grabar la nueva pista
     * @param audioSel la selección de audio
     */
    public void startRecording(File recFile, Selection audioSel	) {
        // The file is kept so that cancelRecording can delete it later.
        this.recFile = recFile;
        
        // The recording is tied to a segment only when it starts from a clip of an original track;
        // from any other selection it has no segment.
        if(audioSel instanceof SegmentAudioSelection) {
            currentRecording = new Recording(recFile, ((SegmentAudioSelection)audioSel).getSegment());
        } else {
            currentRecording = new Recording(recFile, null);
        }

        recorder.record(recFile);
    }


    /**
     * Detiene la grabación y devuelve el resultado de la grabación
     * @return la grabación que estaba siendo realizada, o {@code null} si no se
     * estaba grabando
     */
    public Recording stopAndGetRecording() {
        // Calling this when not recording returns null. The last recording stays stored and is
        // only replaced by the next startRecording.
        if(recorder.getState() == AudioRecorder.AudioRecorderState.RECORDING) {
            recorder.stop();
            return currentRecording;
        }
        return null;
    }

    
}
