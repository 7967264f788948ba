/*
 * Shows a preview dialog that plays one audio clip and prints the source text it came from. An
 * instance is built either from a PortalInfo, whose content parseInfo splits into a length and a
 * source string, or directly from an id and a length. showDialog inflates a fresh player view on
 * each call and hands it the id and length. Playback is stopped when the dialog is closed by the
 * cancel button or by the back key.
 */
package selnotia.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import selnotia.emoji.CSParser;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.seldefen.R;
import selnotia.util.MyFormat;

public class AudioPlayPopWin implements CSShareLayout.CSShareLinsenter
{
    public String tag="AudioPlayPopWin-TAG";

    String audio_id=null;
    long audio_len=0L;

    String fromCsUrl = "";
    PortalInfo info = null;

    Context context=null;

    AudioPlayLayout audioPlay=null;

    /**
     * info must not be null; its id becomes the clip id and its content is parsed at once.
     */
    public AudioPlayPopWin( Context context,PortalInfo info )
    {
        this.context = context;
        this.audio_id = info.id;
        this.info = info;
        parseInfo();
    }

    /**
     * fromCsUrl stays empty here, so the dialog's source line is blank and getPortalInfo parses an
     * empty string.
     */
    public AudioPlayPopWin( Context context,String audio_id,long audio_len )
    {
        this.context = context;
        this.audio_id = audio_id;
        this.audio_len = audio_len;
    }

    /**
     * Content has the form length:source, split at the first colon: "15:abc" gives length 15 and
     * source abc. A colon at index 0 is not a separator, because indexOf must be above 0, so the
     * whole string is taken as the length and fromCsUrl is empty.
     */
    void parseInfo()
    {
        String rawStr = info.content;
        String lenStr;
        if ( rawStr!=null && rawStr.indexOf(":")>0 ){
            int iPos = rawStr.indexOf(':');
            lenStr = rawStr.substring(0,iPos);
            this.fromCsUrl = rawStr.substring( iPos+1,rawStr.length() );
        }else{
            lenStr = rawStr;
            fromCsUrl = "";
        }

        // A length that MyFormat.isNumber rejects becomes 0, which setAudioInfo then marks as not
        // playable. The value is later passed to setAudioInfo as milliseconds.
        audio_len = MyFormat.isNumber(lenStr)?Integer.parseInt(lenStr):0; 
    }

    /**
     * Returns null when CSParser.parsePortalUnit rejects the source string.
     */
    public PortalInfo getPortalInfo( )
    {
        PortalInfo outInfo = null;

        if ( fromCsUrl!=null ){
            outInfo = new PortalInfo();
            boolean bRet = CSParser.parsePortalUnit( fromCsUrl,outInfo );
            if ( ! bRet ) outInfo=null;
        }
        return outInfo;
    }

    public void showDialog( )
    {
        // A player from an earlier call is stopped first, because its view is replaced by a newly
        // inflated one.
        if ( audioPlay != null ) audioPlay.stopPlay();
        LayoutInflater inflater=LayoutInflater.from(context);
        View audioView=inflater.inflate( R.layout.cs_audio_preview,null );
        audioPlay=(AudioPlayLayout)audioView.findViewById( R.id.audio_play );
        TextView fromText=(TextView)audioView.findViewById( R.id.from );
        fromText.setText( fromCsUrl );

        audioPlay.setAudioInfo(audio_id,audio_len);
        audioPlay.setShareFromCSListener(this); 

        MyAlertDialog dialog= MyAlertDialog.getInstance( context );
        dialog.setTitle( context.getString(R.string.prelisten_tips) )
            .setView( audioView )
            .setBtnLisenter( "确定", 1, null )
            .setBtnLisenter( "取消", 4, new View.OnClickListener(){
                public void onClick( View v )
                {
                    if ( audioPlay!=null ) audioPlay.stopPlay();
                } 
            })
            .setOnKeyListener( new DialogInterface.OnKeyListener(){
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean ret=false;
                    // Only the key-up of a back press that was not cancelled is consumed: playback
                    // stops and the dialog closes. Returning false otherwise leaves other key
                    // events to the default handling.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                    {
                        if(event.isCanceled())
                        {
                            ret=false;
                        }else{
                            if ( audioPlay!=null ) audioPlay.stopPlay();
                            dialog.dismiss();		
                            ret= true;
                        }
                    }
                    return ret;
                }
            });
        dialog.show();

    }

}
