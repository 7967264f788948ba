package selnotia.util;

/** Runs one piece of work on a thread of its own. */
public class MyHandler extends Thread {

	Runnable work;

	public MyHandler(Runnable work) {
		this.work = work;
	}

	@Override
	public void run() {
		if (work != null) {
			work.run();
		}
	}
}
