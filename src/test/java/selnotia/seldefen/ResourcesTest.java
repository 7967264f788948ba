package selnotia.seldefen;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void theAppsOwnResourcesLoadThroughTheGeneratedR() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("localhost:18765", c.getString(R.string.shop_service_host));
        assertEquals("/get_sessionid_url", c.getString(R.string.get_sessionid_url));
    }
}
