/*
 * Shows a dialog for a portal the app cannot handle, with an upgrade button that opens the
 * down_app_url string through an ACTION_VIEW intent. The constructor only stores its arguments;
 * each showPopWin call builds and shows a new dialog.
 */
package selnotia.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import selnotia.dbop.SelnotiaDb;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.seldefen.R;

public class CSUnkownPopWin {

	public static String tag = "CSUnkownPopWin-TAG";

	Context context = null;
	PortalInfo info = null;
	SelnotiaDb  db_handler = null;

	public CSUnkownPopWin(Context context, PortalInfo info){
		this.context = context;
		this.info = info;
	}

	public  void showPopWin(){
		View view = LayoutInflater.from(context).inflate(R.layout.cs_unkown, null);

		// The dialog body is the inflated cs_unkown layout rather than a text message.
		MyAlertDialog dialog = MyAlertDialog.getInstance(context).setTitle( "未知的传送门")
				.setView( view )
				.setBtnLisenter(
						"升级应用",
						1,
						new View.OnClickListener(){

							@Override
							public void onClick(View v) {				
								Intent intent = new Intent( );  
								intent.setAction( "android.intent.action.VIEW" );  
								Uri content_url = Uri.parse(context.getResources().getString(R.string.down_app_url) );  
								intent.setData( content_url );  
								context.startActivity( intent );  
							}
						}
						);

		dialog.show();
	}

}
