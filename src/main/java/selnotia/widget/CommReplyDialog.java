package selnotia.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.R;

/**
 * The reply box of a post: a title, the text-and-voice input (AudioTextRecord, with picture
 * upload) and two buttons, 取消 (index 0) which closes it and a send button (index 1) whose words
 * and action the screen sets.
 */
public class CommReplyDialog extends Dialog {

	Context context;
	TextView titleText;
	AudioTextRecord replyWidget;
	Button[] buttons = new Button[2];

	public CommReplyDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xffffffff);
		titleText = new TextView(context);
		titleText.setTextSize(18);
		root.addView(titleText);
		replyWidget = new AudioTextRecord(context);
		root.addView(replyWidget);
		LinearLayout btns = new LinearLayout(context);
		for (int i = 0; i < 2; i++) {
			buttons[i] = new Button(context);
			btns.addView(buttons[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		buttons[0].setText(R.string.cancel_tips);
		buttons[1].setText(R.string.send_tips);
		buttons[0].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeDialog();
			}
		});
		root.addView(btns);
		setContentView(root);
	}

	/** Fills the input with a draft: kind of the voice upload, voice id and length, text. */
	public void setInitInfo(String kind, String audioId, long len, String content) {
		String uid = new SelnotiaDb(context).queryOnlyValue("ibg_udid");
		replyWidget.setInitInfo(audioId, len, content, uid, kind, true, false);
		if (context instanceof Activity) {
			replyWidget.initImgUploadWidget((Activity) context);
		}
	}

	public CommReplyDialog setTitle(String title) {
		titleText.setText(title);
		return this;
	}

	public CommReplyDialog setButtonLisenter(int pos, String text, View.OnClickListener l) {
		buttons[pos].setText(text);
		buttons[pos].setOnClickListener(l);
		return this;
	}

	public AudioTextRecord getReplyWidget() {
		return replyWidget;
	}

	public void closeDialog() {
		dismiss();
	}
}
