/*
 * Shows one channel entry as a compound view: it inflates pindao_news_layout into itself and
 * exposes setters for its logo, kind text and info text. Every constructor runs init, so the child
 * views exist before any setter is called.
 */
package selnotia.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import selnotia.seldefen.R;

public class PindaoNewsLayout extends RelativeLayout{

	String tag = "PindaoNewsLayout-TAG";
	Context context = null;
	
	ImageView logoView = null;
	TextView kindText;
	TextView infoText;
	
	public PindaoNewsLayout(Context context) {
		super(context);
		init(context);
	}

	public PindaoNewsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public PindaoNewsLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	void init(Context context){
		this.context = context;
		// Passing true attaches the inflated views as children of this layout, which is why
		// findViewById on this finds them right after inflating.
		LayoutInflater.from(context).inflate(R.layout.pindao_news_layout, this,true);
		logoView = (ImageView)findViewById(R.id.logo);
		kindText = (TextView)findViewById(R.id.kind);
		infoText = (TextView)findViewById(R.id.info);
	}
	
	/**
	 * Sets the drawable as the logo's background, not as its image source, so it is stretched to
	 * the view's bounds.
	 */
	public void setImageView(Drawable img){
		logoView.setBackgroundDrawable(img);
	}
	
	public void setKind(String kind){
		kindText.setText(kind);
	}
	
	public void setInfo(String info){
		infoText.setText(info);
	}
}//! PindaoNewsLayout
