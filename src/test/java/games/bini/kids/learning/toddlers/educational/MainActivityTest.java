/*
 * Checks that starting MainActivity through Cordova creates both onload plugins. Each plugin logs
 * from its initialize, and the plugin manager returns the expected classes under SkAdPlugin and
 * WebViewChecker.
 */
package games.bini.kids.learning.toddlers.educational;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bini.plugin.WebViewChecker;
import garvirio.plugin.SkAdPlugin;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startCreatesAndInitializesBothPlugins() {
        // Echoes Robolectric's captured log to standard output; getLogsForTag still reads the
        // captured entries.
        ShadowLog.stream = System.out;
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            // Both plugins log from their initialize, which Cordova calls for onload plugins at start
            assertEquals("Initialize plugin", ShadowLog.getLogsForTag("SKAD").get(0).msg);
            assertEquals("Initialize plugin", ShadowLog.getLogsForTag("WebViewChecker").get(0).msg);
            // appView is read by reflection to reach the activity's CordovaWebView and, through
            // it, the PluginManager.
            CordovaWebView appView = ReflectionHelpers.getField(controller.get(), "appView");
            PluginManager plugins = appView.getPluginManager();
            assertTrue(plugins.getPlugin("SkAdPlugin") instanceof SkAdPlugin);
            assertTrue(plugins.getPlugin("WebViewChecker") instanceof WebViewChecker);
        }
    }
}
