package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCElement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * List item that contains 2 buttons (record / play) that will allow you to listen /
 *   record sound.
 *   The recording of audio is saved as a byte array and stored for later retrieval.
 *   
 */
public class AudioListViewItem extends ZCInlineEditListViewItem
    implements MediaPlayer.OnCompletionListener,
               View.OnClickListener {
    
    private File _soundFile;
    private byte[] _soundData;

    /**
     * One recorder and one player per item, reused across sessions through reset(), released when
     * the item leaves its window and made again if it comes back.
     */
    MediaRecorder _recorder = new MediaRecorder();
    MediaPlayer _player = new MediaPlayer();


    private boolean _recording = false;
    private boolean _playing = false;
    
    private ImageView _recordButton;
    private ImageView _playButton;

    public AudioListViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        try {
            // A single temp file in the cache dir serves both recording and playback for this
            // item. If creation fails, the field stays null.
            _soundFile = File.createTempFile("Recording-", null, getContext().getCacheDir());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        _recordButton = (ImageView)findViewById(R.id.record_button);
        assert _recordButton != null;
        _recordButton.setOnClickListener(this);
        
        _playButton = (ImageView)findViewById(R.id.play_button);
        assert _playButton != null;
        _playButton.setOnClickListener(this);
        
        _player.setOnCompletionListener(this);
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (_recorder == null) {
            _recorder = new MediaRecorder();
            _player = new MediaPlayer();
            _player.setOnCompletionListener(this);
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A recording or playback still running ends with the release.
        _recorder.release();
        _player.release();
        _recorder = null;
        _player = null;
        _recording = false;
        _playing = false;
    }
    
    @Override
    public void setElementAndDataObject(ZCElement element, Object data){
        super.setElementAndDataObject(element, data);
        
        // Identity check: the temp file is rewritten only when a different array arrives. A null
        // array updates the field but leaves the previous file contents in place.
        if (_soundData != data){
            _soundData = (byte[])data;
            writeSoundDataToTempFile();
        }
        
        // Recording is only allowed when the item is editable
        _recordButton.setEnabled(!isReadOnly());
    }
    
    private void writeSoundDataToTempFile() {
        try {
            if (_soundData != null){
                FileOutputStream temp = new FileOutputStream(_soundFile);
                temp.write(_soundData);
                temp.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View v){
        if (v == _recordButton){
            if (_recording){      
                try {
                    // Stopping finalizes the file; it throws when no audio was captured yet, and
                    // nothing is saved then. Reset returns the recorder to its initial state
                    // so it can be set up again on the next click.
                    try {
                        _recorder.stop();
                    } finally {
                        _recorder.reset();
                        
                        _recording = false;
                    }
                    
                    // Get soundData from temp file & save it through the controller
                    // for later retrieval
                    FileInputStream in = new FileInputStream(_soundFile);
                    // Reads the whole recorded file into memory in 8000-byte chunks. The saved
                    // array is the complete recording.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream( );
                    byte[] buf = new byte[8000];
                    int count;
                    while ( (count = in.read(buf)) != -1)
                    {
                        baos.write(buf, 0, count);
                    }
                    in.close();
                    baos.close();
                    
                    // The recording is stored under the element's primary key. The temp file keeps
                    // the same bytes for playback.
                    mController.saveObject(baos.toByteArray(),
                    		               mElement.getPrimaryKey());
					
                    
                } catch (RuntimeException ise) {
                    ise.printStackTrace();
                } catch (FileNotFoundException fnfe) {
                    fnfe.printStackTrace();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                
                _playButton.setEnabled(true);
                
                _recordButton.setImageResource(R.drawable.btn_record);
            } else {

                try {
                    // MediaRecorder needs this order: source, output format, encoder, output file,
                    // then prepare and start. After the reset below, every recording must set all
                    // of them again.
                    _recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    _recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    _recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    _recorder.setOutputFile(_soundFile.getCanonicalPath());
                    _recorder.prepare();
                    _recorder.start();
                    
                    _recording = true;
                    
                    _recordButton.setImageResource(R.drawable.stop);
                    // Play stays disabled while the temp file is being written.
                    _playButton.setEnabled(false);
                    
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A failed set-up leaves the recorder in its initial state for the next try.
                if (!_recording) {
                    _recorder.reset();
                }
            }             
            
        } else if (v == _playButton){
            if (_playing){

                try {
                    // Reset returns the player to idle, which is needed before setDataSource can
                    // be called on the next play.
                    _player.stop();
                    _player.reset();
                    
                    _playing = false;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                
                _playButton.setImageResource(R.drawable.btn_play);
                
                // As long as the item is not read-only
                if (!isReadOnly()){
                    _recordButton.setEnabled(true);
                }
            } else {
                try {
                    
                    FileInputStream in = new FileInputStream(_soundFile);
                    // setDataSource keeps its own reference to the descriptor, so the stream can
                    // be closed once the call returns.
                    _player.setDataSource(in.getFD());
                    in.close();
                    
                    _player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    _player.setLooping(false);
                    _player.prepare();
                    _player.start();
                    
                    _playing = true;
                    // Record stays disabled during playback so the file being played is not
                    // overwritten.
                    _recordButton.setEnabled(false);
                    
                    _playButton.setImageResource(R.drawable.pause);
                    
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A failed prepare leaves the player in its error state; reset returns it to
                // idle for the next play.
                if (!_playing) {
                    _player.reset();
                }
            }
        }
    }

    /**
     * Called when the mediaPlayer completes
     * Resets the player and the play button image
     */
    @Override
	public void onCompletion(MediaPlayer mp) {
		// Natural end of playback. It does the same cleanup as pressing stop. Record is re-enabled
		// only when the item is editable.
		_playing = false;
		_player.stop();
		_player.reset();
        
        _playButton.setImageResource(R.drawable.play);
        if (!isReadOnly()){
            _recordButton.setEnabled(true);
        }
	}

   

}
