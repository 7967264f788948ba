package selnotia.adapter;

import android.graphics.drawable.Drawable;

/** One cell of the life-service grid: its picture and name. */
public class LifeItemInfo {

	private Drawable image;
	private String lifeName;

	public LifeItemInfo(Drawable image, String lifeName) {
		this.image = image;
		this.lifeName = lifeName;
	}

	public Drawable getImage() {
		return image;
	}

	public String getLifeName() {
		return lifeName;
	}
}
