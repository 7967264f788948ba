package selnotia.emoji;

import android.content.Context;

import selnotia.util.FileIO;

import java.io.File;

import org.json.JSONObject;

/**
 * One file per uid, named by the uid, inside the SAVE_PATH directory.
 */
public class CSHistoryReader {
	public static String tag = "CSHistoryReader-TAG";
	
	public static String SAVE_PATH = "cs_history";
	public static String FILE_NAME = "cs_history_";

	public static JSONObject readCSHistoryListFromSdCard(Context context, String uid){
		FileIO fileIO = FileIO.getInstance(context);

		// Example: uid "0" gives getSelnotiaPath("cs_history") + "/0".
		String path = fileIO.getSelnotiaPath(SAVE_PATH) + "/" + uid;

		File file = new File(path);
		String input = FileIO.readStrFromFile(file);

		JSONObject json = null;
		try{
			// A missing or empty file gives null, as does malformed JSON.
			if(input != null && input.length()>0){
				json = new JSONObject(input);
			}
		}catch(Exception e){
			e.printStackTrace();
			json = null;
		}

		return json;
	}

	public static boolean writeHistoryListToSdCard(Context context, String uid, String str){
		FileIO fileIO = FileIO.getInstance(context);

		String path = fileIO.getSelnotiaPath(SAVE_PATH) + "/" + uid;

		File file = new File(path);

		return FileIO.writeStrToFile(file, str);
	}

	public static boolean clearHistoryList(Context context, String uid){
		FileIO fileIO = FileIO.getInstance(context);

		String path = fileIO.getSelnotiaPath(SAVE_PATH) + "/" + uid;

		File file = new File(path);

		// Returns false when the file did not exist or could not be deleted.
		return file.delete();
	}


}
