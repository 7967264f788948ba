/*
 * AsyncTask wrapper that runs one Runnable on a worker thread and then a second in onPostExecute;
 * either may be null and is then skipped.
 */
package com.seldefen.app.common;

import android.os.AsyncTask;

/**
 * 异步线程执行任务
 *
 */
public class BackTask extends AsyncTask<String, Integer, String> {
	public static String tag = "BackTask-TAG";
    Runnable run;
    Runnable end = null;
    public BackTask(Runnable run,Runnable end) {
        super();
        this.run = run;
        this.end = end;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public String doInBackground(String... params) {
    	if(run != null)
    		run.run();
        // The result is a fixed value that onPostExecute ignores.
        return "ok";
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onPostExecute(String result) {
    	if(end != null)
    		end.run();
    }

    @Override
    protected void onCancelled() {
    };

}
