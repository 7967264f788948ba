/*
 * Robolectric test that walks the local-life path from a category list to its shop list, a shop's
 * services, a dial intent and the shop's details, using seeded shop_pindaos, shops and
 * shop_services rows. Each screen is started with the Intent the previous screen launched, through
 * start from AccountTestBase. rows counts data rows by subtracting header and footer views from
 * the adapter count, so waits can match exact numbers.
 */
package com.eltevio.seldefen.activity.life;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.eltevio.seldefen.MainApplication;
import com.eltevio.seldefen.activity.AccountTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import selnotia.seldefen.R;
import selnotia.stub.Store;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class LocalShopsTest extends AccountTestBase {
    /**
     * Returns 0 while no adapter is attached; for example, an adapter count of 3 with one header
     * and one footer gives 1 row.
     */
    private static int rows(ListView l) {
        return l.getAdapter() == null ? 0 : l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
    }

    @Test
    public void aCategoryLeadsToItsShopsTheirServicesCallAndDetails() throws Exception {
        // The category's keyword selects shops by their keywords column; shop 6002 has a different
        // keyword, so only 6001 should be listed.
        store.insert("shop_pindaos", Store.row("title", "美食", "keyword", "面馆", "img_id", "0"));
        store.insert("shops", Store.row("shop_id", "6001", "name", "老街面馆", "keywords", "面馆", "address", "老街3号",
                "phone", "057100000001", "img_id", "0", "shop_notice", "今日八折", "desc", "手工面", "gps_lat", 30.25, "gps_lng", 120.16));
        store.insert("shops", Store.row("shop_id", "6002", "name", "花店", "keywords", "鲜花", "gps_lat", 30.2, "gps_lng", 120.1));
        store.insert("shop_services", Store.row("service_id", "1", "shop_id", "6001", "name", "牛肉面", "info", "大碗", "price", "18"));

        LifeActivity life = start(LifeActivity.class, new Intent());
        ListView kinds = life.findViewById(R.id.x_list_view);
        waitFor(() -> rows(kinds) == 1);
        // Positions count header views, so the first category sits at getHeaderViewsCount(); no
        // item view is needed for the click.
        kinds.performItemClick(null, kinds.getHeaderViewsCount(), 0);
        Intent toList = shadowOf(life).getNextStartedActivity();
        assertEquals("面馆", toList.getStringExtra(LifeActivity.KEYWORD));

        ShopListActivity list = start(ShopListActivity.class, toList);
        ListView shops = list.findViewById(R.id.x_list_view);
        waitFor(() -> rows(shops) == 1);
        assertEquals(1, rows(shops));
        shops.performItemClick(null, shops.getHeaderViewsCount(), 0);
        Intent toServices = shadowOf(list).getNextStartedActivity();
        assertEquals("6001", toServices.getStringExtra("shop_id"));

        ShopServicesActivity services = start(ShopServicesActivity.class, toServices);
        ListView sl = services.findViewById(R.id.x_list_view);
        waitFor(() -> rows(sl) == 1);
        assertEquals(1, rows(sl));
        services.findViewById(R.id.take_phone_btn).performClick();
        Intent dial = shadowOf(services).getNextStartedActivity();
        // The dial intent uses ACTION_DIAL with a tel: URI built from shop 6001's phone.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:057100000001", dial.getDataString());
        services.findViewById(R.id.shop_item_rl).performClick();
        Intent toDetails = shadowOf(services).getNextStartedActivity();

        ShopDetailsActivity details = start(ShopDetailsActivity.class, toDetails);
        // The notice text appears once the shop's data has loaded, and only then are the name and
        // address checked.
        waitFor(() -> "今日八折".contentEquals(((TextView) details.findViewById(R.id.shop_notice)).getText()));
        assertEquals("老街面馆", String.valueOf(((TextView) details.findViewById(R.id.shop_name)).getText()));
        assertTrue(String.valueOf(((TextView) details.findViewById(R.id.shop_addr)).getText()).contains("老街3号"));
    }
}
