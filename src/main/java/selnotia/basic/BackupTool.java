/*
 * Copies the app's SQLite database file between the internal data directory and selnotia/data-bak
 * on external storage. backupData writes a dated copy and a fixed-name copy. recoverData reads
 * back only the fixed-name copy. Both methods return false when a directory, file or size check
 * fails.
 */
package selnotia.basic;

import android.os.Environment;
import android.os.StatFs;

import selnotia.util.FileIO;
import selnotia.util.MyLog;
import selnotia.util.TimeTool;

import java.io.File;

public class BackupTool {
	
	public static String tag="BackupTool-Tag";
	
	protected void printFileSizeToLog(File file){
		if( file!=null ){
			// StatFs reports on the filesystem that holds the path, so the logged size is
			// blockSize times blockCount, for example 4096 times 1000 gives 4096000.
			StatFs statFs = new StatFs(file.getPath());
			Long blockSize  = (long)statFs.getBlockSize();
			Long blockCount = (long)statFs.getBlockCount();
			Long availCount = (long)statFs.getAvailableBlocks();
			
			MyLog.d(tag,"file-name:"+file.getAbsolutePath());
			MyLog.d(tag,"file-size:"+(blockSize*blockCount));
		}
	}
	
	public static boolean recoverData(){
		MyLog.d(tag,"into recoverData");
		
		boolean ret = false;
		//get recover source file 
        File sdCardFile = Environment.getExternalStorageDirectory();
        String ibgDir=sdCardFile.getAbsolutePath()+"/selnotia/"+"data-bak";
        
        MyLog.d(tag,"ibgDir:"+ibgDir);
        
        File commFile = new File(ibgDir+"/selnotia.shuiji.db.bak");
        if(!commFile.exists()){
        	MyLog.d(tag,"commFile unExists!");
        	return false;
        }
        
        //get database
        File dbFile = new File(Environment.getDataDirectory()+"/data/selnotia.shuiji.namespace/databases/selnotia.shuiji.db");
        // If the database file is missing it is created first, so the size check compares against
        // the new file.
        if(dbFile.exists() || FileIO.createFile(dbFile)){
        	
        	// A backup smaller than the current database is refused, for example 40960 bytes
        	// against 81920 returns false.
        	if( FileIO.getSize(commFile)<FileIO.getSize(dbFile)  ){
        		MyLog.d(tag," comFile size < dbFile! recover failed!");
        		return false;
        	}
        	try{
        		// The result of copyFile is not checked, so true is returned whenever it does not
        		// throw.
        		FileIO.copyFile(commFile, dbFile);
        		return true;
        	}catch(Exception ex){
        		MyLog.d(tag,ex.getMessage() );
        	}
        }else{
        	MyLog.d(tag,"create files failed!");
        }
		
		return ret;
	}
	
	public static boolean backupData()
	{
		MyLog.d(tag,"into backupData");
		
		boolean ret = false;
		try{
			//get store dir 
            File sdCardFile = Environment.getExternalStorageDirectory();
            String ibgDir=sdCardFile.getAbsolutePath()+"/selnotia";
            
            // The selnotia directory is created before data-bak, one level at a time.
            if( !FileIO.createDir(ibgDir))
            	return false;
            
            ibgDir = sdCardFile.getAbsolutePath()+"/selnotia/"+"data-bak";
            if( !FileIO.createDir(ibgDir))
            	return false;
            
            //get database
            File dbFile = new File(Environment.getDataDirectory()+"/data/selnotia.shuiji.namespace/databases/selnotia.shuiji.db");
            if(dbFile.exists()){
            	// The dated copy stays as history, while comFile is overwritten on every run and
            	// is the only file recoverData reads.
            	File targetFile = new File(ibgDir+"/"+TimeTool.nowDate()+"-selnotia.shuiji.db.bak");
            	File comFile = new File(ibgDir+"/selnotia.shuiji.db.bak");
                if(! FileIO.createFile(targetFile))
                	return false;
                if(!FileIO.createFile(comFile))
                	return false;
                
                FileIO.copyFile(dbFile, targetFile);
                FileIO.copyFile(dbFile, comFile);
                // ret becomes true only when the database exists, so a missing database returns
                // false without any log entry.
                ret = true;
            }
		}catch(Exception ex){
			MyLog.d(tag,""+ex.getMessage() );
		}
		
		return ret;
	}
	
	
	
}
