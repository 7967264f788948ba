package selnotia.fromzjtxpost;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The moving mark over a photo that is chosen but not yet uploaded.
 */
public class MyGifView extends ProgressBar {

	public MyGifView(Context context) {
		super(context);
		setIndeterminate(true);
	}

	public MyGifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setIndeterminate(true);
	}
}
