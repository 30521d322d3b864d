package com.w38s;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.model.AppPrefs;

public class OrderActivityV2Test extends ServerTestCase {

    @Test
    public void showsOneTabPerProviderOfTheExtras() throws Exception {
        server.user("budi").put("token", "t1");
        AppPrefs s = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        s.saveUsername("budi");
        s.saveToken("t1");
        s.saveProducts(server.data.getJSONArray("products"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderActivityV2.class)
                .putExtra("product_id", "pulsa").putExtra("provider_ids", "1|Telkomsel;2|XL").putExtra("attr_circle_icon", true);
        OrderActivityV2 activity = Robolectric.buildActivity(OrderActivityV2.class, intent).setup().get();
        waitFor(() -> activity.tabs.getTabCount() == 2);
        assertEquals(4, activity.items.size());
        assertEquals("Telkomsel", activity.tabs.getTabAt(0).getText().toString());
        assertEquals("XL", activity.tabs.getTabAt(1).getText().toString());
    }
}
