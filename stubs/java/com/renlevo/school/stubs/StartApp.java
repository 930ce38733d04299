/*
 * The app's start here, where Robolectric stands in for an Android device: it starts the school
 * server stand-in (SchoolServer) on stubs/school-db.json and stubs/files, stores the preferences a
 * login would leave, launches NewDashboard as Android launches the app, and prints what its home
 * screen shows. The database's sample attendance month is moved to the current month first, so
 * that the home screen, which shows this month only, has days to count.
 * Run: mvn -B -ntp test -Dtest=StartApp
 */
package com.renlevo.school.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renlevo.school.R;
import com.renlevo.school.students.NewDashboard;
import com.renlevo.school.utils.Constants;
import com.renlevo.school.utils.Utility;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.YearMonth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Path stubs = Paths.get(System.getProperty("stubs.dir", "stubs"));
        JsonObject db = JsonParser.parseString(Files.readString(stubs.resolve("school-db.json"))).getAsJsonObject();
        for (JsonElement day : db.getAsJsonArray("attendance")) {
            String date = day.getAsJsonObject().get("date").getAsString();
            // YearMonth prints as a seven-character year and month, so substring(7) keeps the rest
            // of each sample date, such as its day.
            day.getAsJsonObject().addProperty("date", YearMonth.now() + date.substring(7));
        }
        SchoolServer server = new SchoolServer(URI.create(Constants.schoolUrl).getPort(), db, stubs.resolve("files"));
        try {
            Context app = RuntimeEnvironment.getApplication();
            String[] login = {"firstname", "Asha", "lastname", "Rao", Constants.className, "5", "section", "B",
                    "image", "uploads/student.png", "classId", "5", "sectionId", "2", Constants.sessionId, "7",
                    Constants.studentSessionId, "31"};
            for (int i = 0; i < login.length; i += 2) Utility.setSharedPreference(app, login[i], login[i + 1]);
            app.getContentResolver().acquireContentProviderClient("com.renlevo.school.com.squareup.picasso").close();

            NewDashboard home = Robolectric.buildActivity(NewDashboard.class).setup().get();
            TextView fee = home.findViewById(R.id.feeDueTv);
            TextView present = home.findViewById(R.id.tvPresent);
            // Waits at most about ten seconds (1000 rounds of 10 ms looper time plus 10 ms real
            // sleep) for the fee text to be filled and the present count to stop starting with
            // "Loading", then prints whatever is shown.
            for (int i = 0; i < 1000 && (fee.length() == 0 || present.getText().toString().startsWith("Loading")); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
            for (int id : new int[] {R.id.tvStudentName, R.id.tvStudentDetails, R.id.feeDueTv,
                    R.id.tvAttendanceLabel, R.id.tvPresent, R.id.tvAbsent}) {
                System.out.println(((TextView) home.findViewById(id)).getText());
            }
            System.out.println("Attendance bar: " + ((ProgressBar) home.findViewById(R.id.attendanceProgressBar)).getProgress() + "%");
            System.out.println("Requests served: " + server.requests());
        } finally {
            server.stop();
        }
    }
}
