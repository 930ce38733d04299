/*
 * Helpers shared by the Robolectric tests: start a SchoolServer on the port of
 * Constants.schoolUrl, store login preferences, launch NewDashboard, read a TextView, and wait for
 * asynchronous work. Callers store preferences before launch, because the screen reads them as it
 * starts. They stop the server in finally, since every server binds the same port.
 */
package com.renlevo.school;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderClient;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.renlevo.school.students.NewDashboard;
import com.renlevo.school.stubs.SchoolServer;
import com.renlevo.school.utils.Constants;
import com.renlevo.school.utils.Utility;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

final class TestSupport {
    private TestSupport() {}

    /** The stubs/ school server at Constants.schoolUrl, answering from this database (lenient JSON). */
    static SchoolServer startServer(String db) throws IOException {
        // Only the port comes from the URL. Gson parses the database leniently, so single quotes
        // and unquoted keys work. The stubs.dir system property must be set, or Paths.get fails on
        // null.
        return new SchoolServer(URI.create(Constants.schoolUrl).getPort(),
                JsonParser.parseString(db).getAsJsonObject(),
                Paths.get(System.getProperty("stubs.dir"), "files"));
    }

    /** Stores preferences as a login leaves them: key, value, key, value... */
    static void login(String... keysAndValues) {
        // Keys and values are taken in pairs; an odd count throws ArrayIndexOutOfBoundsException
        // at the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Utility.setSharedPreference(RuntimeEnvironment.getApplication(), keysAndValues[i], keysAndValues[i + 1]);
        }
    }

    /** Starts the app as Android does: the manifest's Picasso provider, then the launcher activity. */
    static ActivityController<NewDashboard> launch() {
        // Acquiring a client makes Robolectric create the declared provider; the client is closed
        // at once because only that side effect is needed.
        ContentProviderClient client = RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.renlevo.school.com.squareup.picasso");
        assertNotNull("PicassoProvider is declared in the manifest", client);
        client.close();
        // setup() runs the activity through create, start and resume, so the screen it returns is
        // already resumed and visible.
        return Robolectric.buildActivity(NewDashboard.class).setup();
    }

    static String text(NewDashboard activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds, while OkHttp's and Picasso's threads work. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            // idleFor advances the paused main looper's clock and runs any tasks now due, such as
            // Retrofit callbacks posted by ApiClient's executor. The sleep gives the network
            // threads real time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        // The idle time is simulated, so only the 10 ms sleep per round takes real time: about 10
        // s in all.
        fail("condition not met within ~10 s");
    }
}
