/*
 * Drives the app by hand rather than checking it: system properties shape the intent, Page starts
 * the activity, and each call from the file is sent and answered in turn before the scripts it
 * caused are printed.
 */
package fun.bellatix.battlegrounds;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PageWebView;

/**
 * The start, not a test (surefire leaves it out): launches MainActivity as the launcher does, or
 * with -Dstart.action, -Dstart.data and -Dstart.extras=name=int,..., sends each line of
 * -Dstart.file ({"plugin":..,"method":..,"options":{..}}) through androidBridge as the page does,
 * and prints the loaded URL and every message the bridge sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Intent intent = Page.launcher();
        // With no start.action the launcher intent is kept; any action replaces it with a bare
        // intent that lacks the launcher category.
        String action = System.getProperty("start.action", "");
        if (!action.isEmpty()) {
            intent = new Intent(action);
            String data = System.getProperty("start.data", "");
            if (!data.isEmpty()) {
                intent.setData(Uri.parse(data));
            }
            // For start.extras=level=3,mode=1 this puts int extras level 3 and mode 1; an entry
            // without "=", including the empty default, is skipped, and a value that is not an
            // integer throws NumberFormatException.
            for (String extra : System.getProperty("start.extras", "").split(",")) {
                String[] pair = extra.split("=", 2);
                if (pair.length == 2) {
                    intent.putExtra(pair[0], Integer.parseInt(pair[1]));
                }
            }
        }
        Page page = Page.start(intent);
        System.out.println("loaded: " + shadowOf(page.webView()).getLastLoadedUrl());
        int shown = 0;
        String file = System.getProperty("start.file", "");
        for (String line : file.isEmpty() ? new String[0] : Files.readString(Path.of(file)).split("\n")) {
            if (line.isBlank()) {
                continue;
            }
            JSONObject call = new JSONObject(line);
            JSONObject options = call.optJSONObject("options");
            // Waiting for each reply before the next line keeps the calls in file order and lets
            // the print loop below see the answer.
            page.reply(page.send(call.getString("plugin"), call.getString("method"),
                    options == null ? "{}" : options.toString()));
            // shown persists across lines, so each script prints once; the first pass also prints
            // every script sent since startup.
            for (; shown < PageWebView.scripts.size(); shown++) {
                System.out.println("to page: " + PageWebView.scripts.get(shown));
            }
        }
    }
}
