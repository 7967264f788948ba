package selnotia.lbbs;

import android.widget.Toast;

import com.eltevio.seldefen.emoji.PortalInfo;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.emoji.CSPost;
import selnotia.widget.CSShareLayout;

/**
 * The base of the board and post screens: SelnotiaBaseActivity plus what the post lists share.
 */
public class LbbsBaseActivity extends SelnotiaBaseActivity {

	/** Shows a short message. */
	public void showCustomToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/** Shares a post of a list as a portal link (传送门) to the post. */
	public static class PostInfoShare implements CSShareLayout.CSShareLinsenter {
		LBbsPostInfo info;

		public PostInfoShare(LBbsPostInfo info) {
			this.info = info;
		}

		@Override
		public PortalInfo getPortalInfo() {
			return info == null ? null : CSPost.getPortalInfo(info.post_id, info.subject);
		}
	}
}
