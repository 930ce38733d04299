/*
 * Checks the home screen's header, profile photo, drawer and navigation under Robolectric. The
 * header tests write login preferences and read the two header TextViews. The photo test serves a
 * file through SchoolServer and inspects real pixels. The drawer test drives the slide by hand,
 * and the navigation test clicks each view and starts the screen that click opened.
 */
package com.renlevo.school;

import static com.renlevo.school.TestSupport.launch;
import static com.renlevo.school.TestSupport.login;
import static com.renlevo.school.TestSupport.text;
import static com.renlevo.school.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.renlevo.school.students.NewDashboard;
import com.renlevo.school.students.NotificationList;
import com.renlevo.school.students.StudentFeesActivity;
import com.renlevo.school.students.StudentProfileDetailsNew;
import com.renlevo.school.stubs.SchoolServer;
import com.renlevo.school.utils.Constants;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void launchShowsNameAndClassFromLogin() {
        // The header joins first and last name with a space and shows class and section as "Class:
        // 5 - B".
        login("firstname", "Asha", "lastname", "Rao", Constants.className, "5", "section", "B");
        NewDashboard activity = launch().get();
        assertEquals("Asha Rao", text(activity, R.id.tvStudentName));
        assertEquals("Class: 5 - B", text(activity, R.id.tvStudentDetails));
    }

    @Test
    public void headerIsFilledAgainOnResume() {
        login("firstname", "Asha", "lastname", "Rao");
        ActivityController<NewDashboard> controller = launch();
        // Changing preferences while paused shows that the header is read again on resume.
        // lastname stays Rao because only the other keys are overwritten.
        controller.pause();
        login("firstname", "Meera", Constants.className, "6", "section", "C");
        controller.resume();
        assertEquals("Meera Rao", text(controller.get(), R.id.tvStudentName));
        assertEquals("Class: 6 - C", text(controller.get(), R.id.tvStudentDetails));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels, to tell the photo from the placeholder
    public void photoIsLoadedFromTheSchoolServer() throws Exception {
        // The empty database leaves only the file route in use, serving uploads/student.png from
        // the files folder.
        SchoolServer server = TestSupport.startServer("{}");
        try {
            // The image preference is a path relative to the base URL, so the request appears as
            // /uploads/student.png.
            login("image", "uploads/student.png");
            ImageView photo = launch().get().findViewById(R.id.imgUserProfile);
            // The request alone does not prove the image was decoded and set, so the centre pixel
            // is checked too.
            waitUntil(() -> server.requests().contains("/uploads/student.png") && isGreen(photo.getDrawable()));
        } finally {
            server.stop();
        }
    }

    private static boolean isGreen(Drawable drawable) {
        // Only a BitmapDrawable has pixels to read here; any other drawable counts as not loaded.
        if (!(drawable instanceof BitmapDrawable)) return false;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // The exact colour value can be read only because the test runs in NATIVE graphics mode.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == 0xFF43A047;
    }

    @Test
    public void menuIconOpensThenClosesTheDrawer() {
        NewDashboard activity = launch().get();
        // The same view toggles: the first click opens the start drawer and the second closes it.
        activity.findViewById(R.id.drawer_indicator).performClick();
        settle(activity.drawer);
        assertTrue(activity.drawer.isDrawerOpen(GravityCompat.START));
        activity.findViewById(R.id.drawer_indicator).performClick();
        settle(activity.drawer);
        // isDrawerVisible is used so that a drawer still partly on screen also fails the check.
        assertFalse(activity.drawer.isDrawerVisible(GravityCompat.START));
    }

    /** The drawer's slide moves only through computeScroll(), which drawing would call. */
    private static void settle(DrawerLayout drawer) {
        // 100 frames of 16 ms, about 1.6 s. Each frame advances the paused main looper's clock and
        // then lets the drawer move one step.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    @Test
    public void eachClickableViewStartsItsScreen() {
        // Each pair is a clickable view id and the activity class its click must start.
        Object[][] targets = {
                {R.id.imgUserProfile, StudentProfileDetailsNew.class},
                {R.id.tvStudentName, StudentProfileDetailsNew.class},
                {R.id.imgBellIcon, NotificationList.class},
                {R.id.btnHomeworkDue, HomeworkActivity.class},
                {R.id.btnQuickHomework, HomeworkActivity.class},
                {R.id.btnUpcomingExams, ExamNameActivity.class},
                {R.id.btnQuickExams, ExamNameActivity.class},
                {R.id.btnQuickFees, StudentFeesActivity.class},
                {R.id.btnQuickTimetable, TimeTableActivity.class},
                {R.id.btnAttendance, AttendenceActivity.class},
                {R.id.btnDownloadSection, DownloadActivity.class},
        };
        NewDashboard activity = launch().get();
        for (Object[] target : targets) {
            activity.findViewById((Integer) target[0]).performClick();
            // getNextStartedActivity takes the intent off the queue, so each click is checked
            // against its own intent. A click that starts nothing gives null and fails on
            // getComponent().
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) target[1]).getName(), started.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) target[1], started).setup().get();
            assertFalse(screen.isFinishing());
        }
    }
}
