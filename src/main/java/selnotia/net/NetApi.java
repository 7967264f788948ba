package selnotia.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import selnotia.dbop.SelnotiaDb;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.util.MyLog;

/**
 * One request to the app's server at a time, reported to a listener: preLoad on the caller's
 * thread before sending, processResult with the reply (on the request thread when
 * setProcessDataOnThread(true), else on the UI thread), then updateUi on the UI thread.
 */
public class NetApi {

	public static String tag = "NetApi-TAG";

	public interface NetApiListener {
		/** Before the request goes out. */
		public void preLoad();

		/** Reads the reply (null when the server could not be reached). */
		public boolean processResult(JSONObject json);

		/** Shows the outcome, on the UI thread. */
		public boolean updateUi(JSONObject json);
	}

	/** The UI thread's handler; callers post their own UI work to it too. */
	public final Handler updateUiHandler = new Handler(Looper.getMainLooper());

	protected SelnotiaDb db_handler;
	protected HttpAsyn httpAsyn;
	protected NetApiListener listener;
	protected boolean processDataOnThread = false;
	protected volatile boolean bLoading = false;

	public NetApi(Context context) {
		this(new SelnotiaDb(context));
	}

	public NetApi(SelnotiaDb db) {
		db_handler = db;
		httpAsyn = new HttpAsyn(db);
	}

	/** Sends through a screen's own HttpAsyn. */
	public NetApi(HttpAsyn asyn) {
		httpAsyn = asyn;
		db_handler = asyn.getDbHandler();
	}

	public SelnotiaDb getDbHandler() {
		return db_handler;
	}

	public void setListener(NetApiListener listener) {
		this.listener = listener;
	}

	public void setProcessDataOnThread(boolean onThread) {
		processDataOnThread = onThread;
	}

	/** True from postApi until updateUi has run. */
	public boolean isLoading() {
		return bLoading;
	}

	/** Posts key/value pairs to the endpoint named by a string resource (R.string.*_url). */
	public void postApi(int rid, Object... params) {
		final NetApiListener l = listener;
		start(l);
		httpAsyn.getJsonByPostFunc(rid, callback(l), params);
	}

	/** Posts key/value pairs to a full URL. */
	public void postApi(String url, Object... params) {
		final NetApiListener l = listener;
		start(l);
		httpAsyn.getJsonByPostFunc(url, callback(l), params);
	}

	void start(NetApiListener l) {
		bLoading = true;
		if (l != null) {
			l.preLoad();
		}
	}

	HttpAsynCallback callback(final NetApiListener l) {
		return new HttpAsynCallback() {
			public void dealWithData(final JSONObject json) {
				MyLog.d(tag, "reply:" + json);
				if (l != null && processDataOnThread) {
					l.processResult(json);
				}
				updateUiHandler.post(new Runnable() {
					public void run() {
						if (l != null && !processDataOnThread) {
							l.processResult(json);
						}
						bLoading = false;
						if (l != null) {
							l.updateUi(json);
						}
					}
				});
			}
		};
	}
}
