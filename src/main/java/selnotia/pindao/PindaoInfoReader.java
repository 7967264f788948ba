/*
 * Caches channel-list JSON in two tiers. The first is a pair of database keys per user holding the
 * last pid and its JSON. The second is a file named by pid under the pindao_cache directory. Reads
 * try the database first and refill it from the file on a miss, and writes go to both tiers. A
 * separate tmp_<uid> file holds a per-user list with no database copy.
 */
package selnotia.pindao;

import android.content.Context;

import selnotia.dbop.SelnotiaDb;
import selnotia.util.FileIO;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;

import java.io.File;

import org.json.JSONObject;

public class PindaoInfoReader{
	public static String tag="PindaoInfoReader-TAG";

	public static String SAVE_PATH="pindao_cache";
	public static String FILE_NAME="pindao_list_";
	public static String PINDAOLIST_UID_PID="pindaolist-uid-pid:";
	public static String PINDAOLIST_ON_UID="pindaolist-uid:";

	public static JSONObject readPindaoListFromSdCard(SelnotiaDb db_handler,String uid,int pid){
		if(uid==null || db_handler==null) return null;

		JSONObject tmp=readPindaoListFromMem(db_handler,uid,pid);
		if(null==tmp){
			// The file name uses only pid, so every uid asking for the same pid reads the same
			// file.
			String path=FileIO.getSelnotiaPath(db_handler.getContext(),SAVE_PATH)+"/"+pid;
			File file=new File(path);

			String str=FileIO.readStrFromFile(file);
			if(str!=null && str.length()>0){
				try{
					JSONObject json=new JSONObject(str);

					if(json!=null){
						// Refills the database so the next read for this uid and pid skips the
						// file; a failed save is only logged.
						boolean bRet=forceSavePindaoListToMem(db_handler,pid,uid,str);
						MyLog.d(tag, "save pindaolist into mem:"+bRet);
					}
					return json;
				}catch(Exception ex){
					ex.printStackTrace();
					return null;
				}
			}
			else{
				return null;
			}
		}

		return tmp;
	}
	
	public static JSONObject readPindaoListFromMem(SelnotiaDb db_handler,String uid,int pid){
		if(uid==null || db_handler==null) return null;

		String uidPid=db_handler.queryOnlyValue(PINDAOLIST_UID_PID+uid);
		// The stored JSON is used only when the stored pid equals the requested one: for uid "u1"
		// and pid 3, key pindaolist-uid-pid:u1 must hold "3".
		if(MyFormat.isNumber(uidPid) && uidPid.equals(""+pid)){
			String str=db_handler.queryOnlyValue(PINDAOLIST_ON_UID+uid);

			if(str!=null){
				try{
					MyLog.d(tag,"pindaolist load from mem!");
					return new JSONObject(str);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
		
		return null;
	}

	public static boolean forceSavePindaoListToMem(SelnotiaDb db_handler,int pid,String uid,String str){
		if(uid!=null && db_handler!=null && str!=null){
			// The pid is written before the content, and if the content write fails the pid key is
			// deleted, so a later read cannot pair the new pid with JSON stored earlier.
			if(db_handler.forceSaveKeyValue(PINDAOLIST_UID_PID+uid,""+pid,"")){
				if(db_handler.forceSaveKeyValue(PINDAOLIST_ON_UID+uid,str,null)){
					return true;
				}
				else{
					db_handler.deleteRecord(PINDAOLIST_UID_PID+uid);
					return false;
				}
			}
			else{
				db_handler.deleteRecord(PINDAOLIST_UID_PID+uid);
				return false;
			}
		}

		return false;
	}

	public static boolean writePindaoListToSdCard(SelnotiaDb db_handler,int pid,String uid,String str){
		if(uid==null || db_handler==null || str==null)
			return false;

		// The database result is ignored; only the file write decides the return value.
		forceSavePindaoListToMem(db_handler,pid,uid,str);

		String path=FileIO.getSelnotiaPath(db_handler.getContext(),SAVE_PATH)+"/"+pid;
		File file=new File(path);

		return FileIO.writeStrToFile(file,str);
	}


	//file operation
	public static JSONObject readTmpPindaoList(Context context,String uid){
		if(uid==null || context==null) return null;

		String path=FileIO.getSelnotiaPath(context,SAVE_PATH)+"/tmp_"+uid;
		File file=new File(path);

		String str=FileIO.readStrFromFile(file);
		if(str!=null && str.length()>0){
			try{
				JSONObject json=new JSONObject(str);
				return json;
			}catch(Exception ex){
				ex.printStackTrace();
				return null;
			}
		}
		else{
			return null;
		}
	}

	public static boolean writeTmpPindaoList(Context context,String uid,String str){
		if(uid==null || context==null) return false;

		String path=FileIO.getSelnotiaPath(context,SAVE_PATH)+"/tmp_"+uid;
		File file=new File(path);

		return FileIO.writeStrToFile(file,str);
	}
}
