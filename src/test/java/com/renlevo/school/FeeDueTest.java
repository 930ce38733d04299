/*
 * Checks the fee-due text in feeDueTv against fee lists served by SchoolServer. Each case serves
 * one fees record for student session 31 of session 7, stores those ids, launches the screen and
 * returns the first non-empty text, so a whole string with its grouping comma, such as "₹ 4,000",
 * is compared. row() and monthlyRows() build lenient JSON rows; keys they leave out stay 0, false
 * or null in StudentFee.
 */
package com.renlevo.school;

import static com.renlevo.school.TestSupport.launch;
import static com.renlevo.school.TestSupport.login;
import static com.renlevo.school.TestSupport.startServer;
import static com.renlevo.school.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.renlevo.school.stubs.SchoolServer;
import com.renlevo.school.utils.Constants;

import java.util.StringJoiner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Fee due on the home screen, from the stand-in server. Where a school has no miscellaneous charges,
 * HomeFragment counts each fee row one rupee less, so such rows here charge one rupee more.
 */
@RunWith(RobolectricTestRunner.class)
public class FeeDueTest {

    /**
     * A fixed date in the past, so every row using it is both due and overdue whenever the test
     * runs.
     */
    private static final String PAST = "2000-04-10";

    /** The fee due shown to student session 31 of session 7, whose fee lists (lenient JSON) these are. */
    private static String feeDue(String feeLists) throws Exception {
        // The lists are spliced into the one record whose two ids match the stored ones.
        SchoolServer server = startServer("{fees: [{student_session_id: '31', session_id: '7', " + feeLists + "}]}");
        try {
            login(Constants.studentSessionId, "31", Constants.sessionId, "7");
            TextView fee = launch().get().findViewById(R.id.feeDueTv);
            // Any text ends the wait, so the first value the screen writes must already be the
            // final figure.
            waitUntil(() -> fee.length() > 0);
            return fee.getText().toString();
        } finally {
            // Stopped in finally because the next case binds the same port.
            server.stop();
        }
    }

    /**
     * paid goes in as a string inside single quotes. "0" means no payments; an object such as
     * {"1": {"amount": 400}} holds the payment records.
     */
    private static String row(String name, int amount, String dueDate, int fine, int discount, String paid) {
        return String.format("{name: '%s', amount: %d, due_date: '%s', fine_amount: %d, assigned_discount: %d,"
                + " amount_detail: '%s'}", name, amount, dueDate, fine, discount, paid);
    }

    /** Twelve rows of fee group 1, APRIL to MARCH, each of this amount and long due. */
    private static String monthlyRows(int amount) {
        // The codes run from APRIL to MARCH, and all twelve rows share fee group 1. The route,
        // hostel and miscellaneous cases rely on this group.
        StringJoiner rows = new StringJoiner(",");
        for (String month : "APRIL MAY JUNE JULY AUG SEP OCT NOV DEC JAN FEB MARCH".split(" ")) {
            rows.add(String.format("{fee_groups_id: 1, code: '%s MONTH FEE', amount: %d, due_date: '%s'}", month, amount, PAST));
        }
        return rows.toString();
    }

    @Test
    public void showsWhatIsLeftToPayOfFeesDue() throws Exception {
        // The 1001 counts as 1000, so 1000 - 400 paid = 600.
        assertEquals("₹ 600", feeDue("student_fees: [" + row("TUITION", 1001, PAST, 0, 0, "{\"1\": {\"amount\": 400}}") + "]"));
    }

    /**
     * The twelve 1-rupee rows and the group-2 row each count as 0, so the total is fares only: 4 x
     * 50 + 3 x 30 = 200 + 90 = 290. A fare runs from its creation month through its deletion
     * month; a hostel with no deletion date runs to MARCH, the end of the APRIL-to-MARCH year.
     */
    @Test
    public void monthlyGroupGetsRouteAndHostelFaresFromCreationToDeletionMonth() throws Exception {
        // Route: June to September, 4 x 50. Hostel: January to March, 3 x 30; one created and deleted on
        // the same day adds nothing. A JUNE row outside the twelve-row group gets no fare.
        assertEquals("₹ 290", feeDue("student_fees: [" + monthlyRows(1)
                + ",{fee_groups_id: 2, code: 'JUNE MONTH FEE', amount: 1, due_date: '" + PAST + "'}],"
                + "route_fees: [{fare_amount: 50, route_create: '2026-06-01', route_delete: '2026-09-20'}],"
                + "hostel_fees: [{fare_amount: 30, hostel_create: '2027-01-05'},"
                + " {fare_amount: 1000, hostel_create: '2026-05-01', hostel_delete: '2026-05-01'}]"));
    }

    /**
     * Because miscellaneous charges exist here, the 0 rows are not reduced, and the total is only
     * the charges: 200 + 350 = 550.
     */
    @Test
    public void miscellaneousChargesAddToTheMonthsTheyName() throws Exception {
        // MAY gets 200 + 150, APRIL 200.
        assertEquals("₹ 550", feeDue("student_fees: [" + monthlyRows(0) + "],"
                + "miscellaneous_fees: [{concatenated_miscellaneous_fees: '200=150',"
                + " concatenated_miscellaneous_months: 'APRIL,MAY=MAY'}]"));
    }

    /**
     * The expected figures follow amount + fine - (paid amounts + paid fines + the larger of
     * recorded and assigned discount), floored at 0. In the second case that is 1000 + 50 - (300 +
     * 200 + 20 + 150) = 380.
     */
    @Test
    public void fineDiscountAndPaymentsOfARow() throws Exception {
        // Overdue and short: 1000 + 50 fine - (600 paid + 100 assigned discount).
        assertEquals("₹ 350", feeDue("student_fees: [" + row("TUITION", 1001, PAST, 50, 100, "{\"1\": {\"amount\": 600}}") + "]"));
        // Payments are summed; the recorded discount counts where it is larger than the assigned one.
        assertEquals("₹ 380", feeDue("student_fees: [" + row("TUITION", 1001, PAST, 50, 100,
                "{\"1\": {\"amount\": 300, \"amount_fine\": 20}, \"2\": {\"amount\": 200, \"amount_discount\": 150}}") + "]"));
        // Fee paid in full: no fine and no assigned discount, and never below zero.
        assertEquals("₹ 0", feeDue("student_fees: [" + row("TUITION", 1001, PAST, 50, 100, "{\"1\": {\"amount\": 1200}}") + "]"));
        // Without a due date a row is due but not overdue: no fine. These names get no assigned discount.
        assertEquals("₹ 4,000", feeDue("student_fees: [" + row("ANNUAL FEE", 1001, "", 50, 100, "0") + ","
                + row("ADMISSION", 1001, "", 50, 100, "0") + "," + row("old balance", 1001, "", 50, 100, "0") + ","
                + row("MAINTAINCE", 1001, "", 50, 100, "0") + "]"));
        // Fees due after today are left out.
        assertEquals("₹ 0", feeDue("student_fees: [" + row("TUITION", 1001, "2999-04-10", 0, 0, "0") + "]"));
    }

    @Test
    public void balanceMasterAddsItsPendingOnce() throws Exception {
        // The 5001 row in student_fees adds nothing of its own here; only the balance entries
        // count, which is why the total is 340 and not 5340.
        String balanceRowInFees = "student_fees: [" + row("Balance Master", 5001, PAST, 0, 0, "0") + "],";
        String paid = "'{\"1\": {\"amount\": 300, \"amount_discount\": 50}}'";
        // 800 + 40 fine - max(300 + 50 recorded, 300 + 200 assigned); an overpaid one and one under 1 add nothing.
        assertEquals("₹ 340", feeDue(balanceRowInFees + "student_fees_balance: ["
                + "{name: 'Balance Master', amount: 800, student_fees_balance_master: [{due_date: '" + PAST + "',"
                + " fine_amount: 40, assigned_discount: 200, amount_detail: " + paid + "}]},"
                + "{name: 'Balance Master', amount: 100, student_fees_balance_master: [{amount_detail: " + paid + "}]},"
                + "{name: 'Balance Master', amount: 0.9, student_fees_balance_master: [{}]}]"));
        // Paid: no fine.
        assertEquals("₹ 300", feeDue("student_fees_balance: [{name: 'Balance Master', amount: 800,"
                + " student_fees_balance_master: [{is_paid: true, due_date: '" + PAST + "', fine_amount: 40,"
                + " assigned_discount: 200, amount_detail: " + paid + "}]}]"));
    }

    /**
     * With no stored student session, the figure is already ₹ 0 when launch returns, so no wait is
     * needed. With session 31 but no server the call fails, and the figure must still end as ₹ 0.
     */
    @Test
    public void showsZeroWithoutStudentSessionOrWhenTheCallFails() throws Exception {
        TextView fee = launch().get().findViewById(R.id.feeDueTv);
        assertEquals("₹ 0", fee.getText().toString());
        login(Constants.studentSessionId, "31");
        TextView failed = launch().get().findViewById(R.id.feeDueTv);
        waitUntil(() -> failed.length() > 0);
        assertEquals("₹ 0", failed.getText().toString());
    }
}
