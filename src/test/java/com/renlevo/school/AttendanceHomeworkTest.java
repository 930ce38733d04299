/*
 * Runs the launcher under Robolectric and checks the attendance card and the homework request.
 * Each attendance test stores student session 31, launches NewDashboard and waits until tvPresent
 * no longer starts with "Loading", which happens both on success and on failure. Each server is
 * stopped in finally, because every test binds the same port from Constants.schoolUrl.
 */
package com.renlevo.school;

import static com.renlevo.school.TestSupport.launch;
import static com.renlevo.school.TestSupport.login;
import static com.renlevo.school.TestSupport.startServer;
import static com.renlevo.school.TestSupport.text;
import static com.renlevo.school.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.widget.ProgressBar;

import com.renlevo.school.students.NewDashboard;
import com.renlevo.school.stubs.SchoolServer;
import com.renlevo.school.utils.Constants;
import com.renlevo.school.utils.Utility;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.time.YearMonth;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttendanceHomeworkTest {

    /**
     * Held as "yyyy-MM", so appending "-01" gives a date that the server's LocalDate.parse
     * accepts.
     */
    private static final String THIS_MONTH = YearMonth.now().toString();

    /** The home screen of student session 31 once attendance has loaded from this database. */
    private static NewDashboard attendanceFrom(String... days) throws Exception {
        // The days are joined into lenient JSON such as {attendance: [{...},{...}]}. The server is
        // stopped only after the screen has loaded, because loading needs it.
        SchoolServer server = startServer("{attendance: [" + String.join(",", days) + "]}");
        try {
            return attendanceLoaded();
        } finally {
            server.stop();
        }
    }

    /** The home screen of student session 31 once attendance has loaded, or failed to. */
    private static NewDashboard attendanceLoaded() throws Exception {
        // Attendance is fetched for the stored student session, so the session must be stored
        // before launch.
        login(Constants.studentSessionId, "31");
        NewDashboard home = launch().get();
        // A screen that never leaves the Loading text fails the wait after about ten seconds.
        waitUntil(() -> !text(home, R.id.tvPresent).startsWith("Loading"));
        return home;
    }

    /**
     * Single-quoted values are lenient JSON, which Gson accepts. The type goes out as a quoted
     * string, so day("31", d, 4) gives attendence_type_id: '4'.
     */
    private static String day(String studentSession, String date, int type) {
        return String.format("{student_session_id: '%s', date: '%s', attendence_type_id: '%d'}", studentSession, date, type);
    }

    @Test
    public void showsAndCachesThisMonthsAttendance() throws Exception {
        // Three type-1 days and one type-4 day give 3 present and 1 absent, and 3 of 4 days is 75
        // percent.
        NewDashboard home = attendanceFrom(day("31", THIS_MONTH + "-01", 1), day("31", THIS_MONTH + "-02", 1),
                day("31", THIS_MONTH + "-03", 1), day("31", THIS_MONTH + "-04", 4));
        assertEquals("3 Present", text(home, R.id.tvPresent));
        assertEquals("1 Absent", text(home, R.id.tvAbsent));
        assertEquals(75, ((ProgressBar) home.findViewById(R.id.attendanceProgressBar)).getProgress());
        // The counts, the percentage and the month are also stored as preference strings under
        // these keys.
        assertEquals("3", Utility.getSharedPreferences(home, "attendancePresentCount"));
        assertEquals("1", Utility.getSharedPreferences(home, "attendanceAbsentCount"));
        assertEquals("75", Utility.getSharedPreferences(home, "attendancePercentage"));
        assertEquals(THIS_MONTH, Utility.getSharedPreferences(home, "attendanceLastFetchedMonth"));
    }

    @Test
    public void countsTypesOfThisMonthOnly() throws Exception {
        // 1, 2, 3 and 6 are present, 4 absent, 5 neither; last year's month and another student don't count.
        NewDashboard home = attendanceFrom(day("31", THIS_MONTH + "-01", 2), day("31", THIS_MONTH + "-02", 3),
                day("31", THIS_MONTH + "-03", 6), day("31", THIS_MONTH + "-04", 4), day("31", THIS_MONTH + "-05", 5),
                day("31", YearMonth.now().minusYears(1) + "-01", 1), day("32", THIS_MONTH + "-06", 1));
        // The server matches only the month name, so it also sends last year's day; the app must
        // drop that day by year. Student 32's day is never sent. Types 2, 3 and 6 make the 3
        // present, and type 4 makes the 1 absent.
        assertEquals("3 Present", text(home, R.id.tvPresent));
        assertEquals("1 Absent", text(home, R.id.tvAbsent));
    }

    @Test
    public void countsThisMonthUnderALocaleWithOtherDigits() throws Exception {
        String[] days = {day("31", THIS_MONTH + "-01", 1), day("31", THIS_MONTH + "-02", 4)};
        Locale before = Locale.getDefault();
        // This locale makes default-locale formatting use Arabic-Indic digits. The counts must
        // still read 1 and 1, so the app's month and counts must not depend on the default
        // locale's digits.
        Locale.setDefault(Locale.forLanguageTag("en-US-u-nu-arab"));
        try {
            NewDashboard home = attendanceFrom(days);
            assertEquals("1 Present", text(home, R.id.tvPresent));
            assertEquals("1 Absent", text(home, R.id.tvAbsent));
        } finally {
            // Restored in finally because the default locale is JVM-wide and would otherwise carry
            // into later tests.
            Locale.setDefault(before);
        }
    }

    @Test
    public void showsErrorWhenAttendanceFails() throws Exception {
        // No server is running, so the connection is refused and both counts show Error.
        NewDashboard home = attendanceLoaded();
        assertEquals("Error", text(home, R.id.tvPresent));
        assertEquals("Error", text(home, R.id.tvAbsent));
    }

    @Test
    public void showsErrorWhenServerAnswersWithErrorStatus() throws Exception {
        // A server with no handlers answers every request with 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", URI.create(Constants.schoolUrl).getPort()), 0);
        // Here Retrofit does get a response, just one with an unsuccessful status, and that must
        // also lead to Error rather than empty counts.
        server.start();
        try {
            NewDashboard home = attendanceLoaded();
            assertEquals("Error", text(home, R.id.tvPresent));
            assertEquals("Error", text(home, R.id.tvAbsent));
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void asksForHomeworkOfTheClassSectionAndSession() throws Exception {
        // The record needs only the three keys the server matches. The test checks the request
        // URL, not what the screen shows.
        SchoolServer server = startServer("{homework: [{class_id: '5', section_id: '2', session_id: '7'}]}");
        try {
            // classId and sectionId have no constant in Constants; they are stored as plain keys.
            login("classId", "5", "sectionId", "2", Constants.sessionId, "7");
            launch();
            // The query must match exactly, including parameter order, because requests() records
            // the raw path and query.
            waitUntil(() -> server.requests().contains("/api/homework?class_id=5&section_id=2&session_id=7"));
        } finally {
            server.stop();
        }
    }
}
