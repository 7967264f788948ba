/*
 * A variant of AudioPlayLayout whose init inflates audio_play_layout2 and uses the gray voice play
 * and pause icons. Playback, the click toggle, share handling and listener wiring are inherited
 * from the base unchanged.
 */
package selnotia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import selnotia.audio.AudioNetUtil;
import selnotia.emoji.CSAudio;
import selnotia.emoji.CSParser;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.seldefen.R;

/**
 * The layout must provide the child ids the base looks up (play_processbar, voice_play and
 * voice_time, with share optional), since inherited methods use those views directly.
 */
public class AudioPlayLayout2 extends AudioPlayLayout {
	public static String tag = "AudioPlayLayout2-TAG";
			
	public AudioPlayLayout2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
		
	public AudioPlayLayout2(Context context) {
		super(context);
		init(context);
	}
	
	void init(Context context){
		// These fields are static, so setting them here also changes the icons every other
		// AudioPlayLayout instance shows on its next stop or prepare.
		PAUSE_RID = R.drawable.voice_gray_pause;
		PLAY_RID = R.drawable.voice_gray_play;
		this.context = context;
		initLisenter(context);
		setShareFromCSListener(null);
		
		LayoutInflater.from(context)
			.inflate(R.layout.audio_play_layout2, this, true);
		mProgressBar = (ProgressBar)findViewById(R.id.play_processbar);
		mPlayImg = (ImageView) findViewById(R.id.voice_play);
		mTimeText = (TextView) findViewById(R.id.voice_time);
		shareView = findViewById(R.id.share);
		
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);
		mTimeText.setText("0\"");
		mPlayImg.setBackgroundDrawable(
				getResources().getDrawable(PLAY_RID));
		
		final Context tmpContext = context; 
		if ( shareView != null ){
			shareView.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					// The share dialog opens only after setShareFromCSListener has supplied a
					// non-null listener, because init resets it to null above.
					if ( mShareLinsenter != null )
						CSShareLayout.showDialog(getContext(), 
								new CSShareLayout.CSShareLinsenter(){
									public PortalInfo getPortalInfo() {
										PortalInfo pti = mShareLinsenter.getPortalInfo();
										String ti = null;
										if ( pti != null )
											ti = CSParser.parsePortalInfo(pti);
										return CSAudio.getPortalInfo(mAudioId, mPlayTimeMs, ti);
									}
								},
								tmpContext.getResources().getString(R.string.cs_share_audio_title),
								tmpContext.getResources().getString(R.string.cs_share_audio_msg)
								);
				}			
			});	
		}
		
		mAudioUtil = new AudioNetUtil(context);
		mNowPassTimeMs = 0;
		bindListener();
	}
	
}
