/*
 * Records microphone audio as AMR narrow-band into path, which is a timestamped tmp_ file by
 * default or whatever setFileName places in the audio_record directory. start checks external
 * storage and makes the parent directory before configuring the MediaRecorder, and returns
 * "success" or an error message. stop ends the recording and releases the recorder.
 */
package selnotia.audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;

import selnotia.util.FileIO;

import java.io.File;
import java.util.Calendar;

public class AudioRecorder {
	
	public static String tag = "AudioRecorder-TAG";
	
	/**
	 * AudioNetUtil uses the same extension to name downloaded and copied clips.
	 */
	public static String FMT = ".bgamr";
	
	public String AUDIO_PATH="audio_record";
	
    MediaRecorder recorder = new MediaRecorder();
    
    Context context = null;
    
    public int FORMAT  = MediaRecorder.OutputFormat.AMR_NB;
    
    public String path;
    
    //配置文件存储路径
    public AudioRecorder(Context context) {
    	this.path = createTmpRecordFile();
    	this.context = context;
    }
    
    /**
     * @param path ：文件路径
     */
    
    private AudioRecorder(Context context,String path) {
		this.path = path;
    	this.context = context;
	}
    
    public String setFileName(String fileName){
    	this.path = sanitizePath(fileName);
    	return this.path;
    }
    
    private String sanitizePath(String path) {
    	if(path==null)
    		return null;
    	// A name without a dot gets FMT appended, so "abc" becomes saveDir/abc.bgamr, while
    	// "abc.wav" is kept as given.
    	if(!path.contains(".")) {
    		path += FMT;    		
    	}
        String saveDir = getSaveDir();
        if(saveDir==null)
        	return null;
        else
        	return saveDir+"/"+path;    
    }
    
    public String createTmpRecordFile(){
        String saveDir = getSaveDir();
        if(saveDir==null)
        	return null;
        else
        	return saveDir+"/tmp_"+Calendar.getInstance().getTimeInMillis()+FMT;    
    }
    
    public String getSaveDir(){
        String saveDir = FileIO.getSelnotiaPath(context, AUDIO_PATH);
        
        return saveDir;
    }
    
    //开始录音
    public String start()
    {
        String state = Environment.getExternalStorageState();
        if(!state.equals(Environment.MEDIA_MOUNTED))  {
            return "SD卡不存在，或已经被拨出";
        }

        File dir = new File(this.path).getParentFile();
        if(!dir.exists() && !dir.mkdirs()) {
            return "存储路径不存在且无法创建";
        }
        
        // MediaRecorder needs the source, then the output format, then the encoder, then the
        // output file, all before prepare and start.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(this.FORMAT);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(this.path);
                
        try {
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            return "启动录音程序出错";
        }
        return "success";
    }
    
    //停止录音
    public void stop() {
        try {
            recorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // release runs even when stop throws, for example after a recording too short to hold
            // data. After release this recorder cannot record again, so each new recording needs a
            // new instance.
            recorder.release();
        }
    }
}
