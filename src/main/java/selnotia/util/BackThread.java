package selnotia.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs work off the UI thread: each added pair runs its first runnable, then its second, in the
 * order they were added, after waiting delay milliseconds.
 */
public class BackThread extends Thread {

	long delay;
	final List<Runnable[]> works = new ArrayList<Runnable[]>();

	public BackThread(long delay) {
		this.delay = delay;
	}

	public BackThread addRunnable(Runnable run) {
		return addRunnable(run, null);
	}

	public BackThread addRunnable(Runnable run, Runnable end) {
		works.add(new Runnable[] { run, end });
		return this;
	}

	@Override
	public void run() {
		try {
			if (delay > 0) {
				Thread.sleep(delay);
			}
		} catch (InterruptedException e) {
			return;
		}
		for (Runnable[] w : works) {
			for (Runnable r : w) {
				if (r != null) {
					r.run();
				}
			}
		}
	}
}
