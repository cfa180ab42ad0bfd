package fun.bellatix.battlegrounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartLoadsThePageAndAnswersItsCalls() throws Exception {
        Page page = Page.start(Page.launcher());
        assertEquals("https://localhost", shadowOf(page.webView()).getLastLoadedUrl());
        JSONObject reply = page.call("GameDevice", "getState", "{}");
        // The whole reply is the failure message, so a failed call shows its error.
        assertTrue(reply.toString(), reply.getBoolean("success"));
        assertEquals("nominal", reply.getJSONObject("data").getString("thermal"));
        assertTrue(page.call("App", "getState", "{}").getJSONObject("data").getBoolean("isActive"));
    }
}
