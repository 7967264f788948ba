package selnotia.seldefen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Waiting as a user waits: the main looper runs, its clock moving, until the screen shows what was asked for. */
public final class TestLooper {

    private TestLooper() {
    }

    /** Runs the main looper until done or 15 s have passed; the caller's asserts then tell what is missing. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }
}
