package cn.priveren.clock.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class DealerTest {
    @Before
    public void phone() {
        DeviceKeyStore.install();
    }

    @Test
    public void opensWithTheDealerTitle() throws Exception {
        Phone phone = new Phone();
        String page = shadowOf(phone.web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<title>荷官</title>") && page.contains("data-role=\"dealer\""));
        assertEquals("", phone.await("join"));
    }
}
