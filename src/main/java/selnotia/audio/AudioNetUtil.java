/*
 * Resolves audio clips by id to files in the audio_net directory. getAudio returns the path of a
 * clip that is already stored. Otherwise it starts a thread that downloads the clip through
 * getRemoteAudio and then posts the outcome to the callback through updateDownUiHandler. Every
 * path is built as dir/id plus AudioRecorder.FMT and must pass isInsideDir before it is read or
 * written. cpFile and renameFile copy or rename local recordings to fit this naming.
 */
package selnotia.audio;
import com.eltevio.seldefen.audio.GetAudioCallback;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import selnotia.seldefen.R;
import selnotia.http.HttpDownBinFile;
import selnotia.http.HttpUtil;
import selnotia.util.FileIO;
import selnotia.util.MyLog;

import java.io.File;
import java.io.IOException;

public class AudioNetUtil {
	
	public static String SAVE_PATH="audio_net";
	
	public static String tag="AudioNetUtil-TAG";
	
	Context context = null;
	
	/**
	 * new Handler() binds to the Looper of the thread that constructs this object, so callbacks
	 * run on that thread and construction needs a Looper there.
	 */
	final Handler updateDownUiHandler = new Handler();
	
	public AudioNetUtil(Context context){
		this.context = context;
	}
	
	//从服务器端下载指定音频
	public String getRemoteAudio(String audio_id)
	{
		HttpUtil hu = new HttpUtil(context);
		String url=hu.getUrl(R.string.sns_get_audio_url);
		// The id is appended to the query string without encoding.
		url+="?id="+audio_id;
		MyLog.d(tag,"url:"+url);
		
		//文件路径
		String path = FileIO.getSelnotiaPath(context,SAVE_PATH);
		if(path==null){
			MyLog.d(tag,"sd card not mount,and not save the img to sd card!");
			// This is a marker string, not a path, so callers that test only for non-null will
			// take it for a file.
			return "SD not MOUNT";
		}
		else{
			try{
				String dir = FileIO.getSelnotiaPath(context,SAVE_PATH);
				path = dir+"/"+audio_id+AudioRecorder.FMT;
				// Canonical paths resolve "..", so an id such as "../x" lands outside dir and is
				// rejected here.
				if(!isInsideDir(dir, path)){
					MyLog.d(tag,"audio path outside save dir:"+path);
					return null;
				}
				String ret = HttpDownBinFile.getRemoteBinFile(url,path);
				// Only the exact string "success" counts as a download, and any other reply is
				// shown in the toast.
				if(ret!=null && ret.equals("success")){
					return path;
				}
				else
					Toast.makeText(context, "获取语音消息失败！原因:"+ret, Toast.LENGTH_SHORT).show();
			}catch(Exception ex){
				MyLog.d(tag,""+( ex!=null?ex.getLocalizedMessage():"null" ));
			}
		}
		return null;
	}
	
	public String renameFile(String remotePath,long mtime){
		// A negative mtime is rejected, while zero is accepted.
		if(remotePath == null || mtime < 0 )
			return null;
		File f = new File(remotePath);
		if( !f.exists() )
			return null;
		
		// The whole path must contain exactly one dot, so "/a/b/123.bgamr" with mtime 99 becomes
		// "/a/b/123.99.bgamr". That result has two dots and cannot be renamed again, and neither
		// can a path with a dot in a directory name.
		String temp[] = remotePath.split("\\."); 
		if(temp==null || temp.length !=2 )
			return null;
		String ret = temp[0]+"."+mtime+AudioRecorder.FMT;
		File nf = new File(ret);
		if( f.renameTo(nf) )
			return ret;
		else
			return null;
	}
	
	public boolean cpFile(String srcFile,String remoteAudioId){
		if( srcFile == null )
			return false;
		File f = new File(srcFile);
		if( !f.exists() || !f.canRead() ){
			MyLog.d(tag,"file un exist or can not read!");
			return false;
		}
		
		String srcDir = FileIO.getSelnotiaPath(context,SAVE_PATH);
		String to = srcDir+"/"+remoteAudioId+AudioRecorder.FMT;
		if(!isInsideDir(srcDir, to)){
			MyLog.d(tag,"audio path outside save dir:"+to);
			return false;
		}
		// The copy is named after the remote id, so a later getAudio call finds it stored and
		// skips the download.
		return FileIO.copyFile(srcFile, to);
	}
	
	public String getAudio(String audio_id,GetAudioCallback callback){
		if( audio_id==null || audio_id.equals("") )
			return null;
		String srcDir = FileIO.getSelnotiaPath(context,SAVE_PATH);
		String fileName = srcDir+"/"+audio_id+AudioRecorder.FMT;
		if(!isInsideDir(srcDir, fileName)){
			MyLog.d(tag,"audio path outside save dir:"+fileName);
			return null;
		}
		File f = new File(fileName);
		// A stored clip returns synchronously and the callback is never called. A null return
		// means either a rejected id or a download still pending.
		if(f.exists()){
			return fileName;
		}
		new GetAudioFromNetworkThread(audio_id,callback).start();
		return null;
	}
	
	private static boolean isInsideDir(String dir, String file){
		try{
			String base = new File(String.valueOf(dir)).getCanonicalPath();
			String target = new File(file).getCanonicalPath();
			// The trailing separator stops a sibling such as "audio_net2" from matching the prefix
			// "audio_net", and it also rejects dir itself.
			return target.startsWith(base + File.separator);
		}catch(IOException ex){
			return false;
		}
	}
	
	class mUpdateDownResults implements Runnable
	{
		GetAudioCallback callback=null;
		String flag=null;
		public mUpdateDownResults(GetAudioCallback callback,String flag)
		{
			this.callback=callback;
			this.flag=flag;
		}
		
		public void run()
		{
			if(callback!=null)
				callback.loadCompleted(flag);
		}
	}
	
	class GetAudioFromNetworkThread extends Thread
	{
		String audio_id=null;
		GetAudioCallback callback=null;
		
		/**
		 * With this constructor the callback stays null, so the posted runnable does nothing.
		 */
		public GetAudioFromNetworkThread(String audio_id)
		{
			this.audio_id=audio_id;
		}
		
		public GetAudioFromNetworkThread(String audio_id,GetAudioCallback callback)
		{
			this.audio_id=audio_id;
			this.callback=callback;
		}
		
		public void run()
		{
			MyLog.d(tag,"GetAudioFromNetworkThread start,and load audio_id:"+audio_id);
			String ret = getRemoteAudio(audio_id);
			// The flag is the downloaded path, null, or "SD not MOUNT".
			mUpdateDownResults UpdateObj=new mUpdateDownResults(callback,ret);
			updateDownUiHandler.post(UpdateObj);
			MyLog.d(tag,"GetAudioFromNetworkThread start,and load audio_id:"+audio_id+" ret:"+ret);
		}
	}
}
