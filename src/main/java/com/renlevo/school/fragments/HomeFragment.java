/*
 * Runs a student's home screen. It fills a header with the name, class and photo kept in shared
 * preferences, wires taps to other screens, and sends three asynchronous Retrofit requests when
 * the view is created: homework, fees and attendance. The fee total passes through processFees,
 * then addDynamicCharges and addMiscCharges, which all change the same StudentFee objects.
 * calculatePending then sums what is owed on each due fee, and unpaid "Balance Master" entries are
 * added on top. Attendance records for the current month are counted, cached in preferences and
 * shown on the cards. Each callback checks isAdded() before it touches views or calls
 * requireContext().
 */
package com.renlevo.school.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import com.renlevo.school.AttendenceActivity;
import com.renlevo.school.DownloadActivity;
import com.renlevo.school.ExamNameActivity;
import com.renlevo.school.HomeworkActivity;
import com.renlevo.school.R;
import com.renlevo.school.TimeTableActivity;
import com.renlevo.school.api.ApiClient;
import com.renlevo.school.api.ApiSet;
import com.renlevo.school.data.AttendanceModel;
import com.renlevo.school.data.Attendances;
import com.renlevo.school.data.FeesModel;
import com.renlevo.school.data.HomeworkModel;
import com.renlevo.school.data.HostelFees;
import com.renlevo.school.data.Miscellaneous;
import com.renlevo.school.data.RouteFees;
import com.renlevo.school.data.StudentFee;
import com.renlevo.school.data.StudentFeeBalance;
import com.renlevo.school.students.NewDashboard;
import com.renlevo.school.students.NotificationList;
import com.renlevo.school.students.StudentFeesActivity;
import com.renlevo.school.students.StudentProfileDetailsNew;
import com.renlevo.school.utils.Constants;
import com.renlevo.school.utils.Utility;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * View fields are bound in initViews and stay null until onViewCreated has run, so no method that
 * reads them may be called earlier.
 */
public class HomeFragment extends Fragment {

    // --- Header Views ---
    ImageView imgMindsteinLogo;
    /**
     * Toggles the host activity's navigation drawer; see setupClickListeners.
     */
    ImageView drawer_indicator;
    /**
     * Starts with the layout's image; decorate replaces it with the stored profile photo through
     * Picasso.
     */
    CircleImageView imgUserProfile;
    ImageView imgBellIcon;
    TextView tvStudentName;
    TextView tvStudentDetails;
    
    // --- Content Views ---
    TextView feeDueTv;
    /**
     * Shows the month's attendance percentage once loaded. It is INVISIBLE rather than GONE while
     * loading, so the card keeps its size.
     */
    ProgressBar attendanceProgressBar;
    /**
     * Visible only from the start of fetchAttendance until its callback hides it again.
     */
    ProgressBar attendanceLoadingSpinner;
    TextView tvAttendanceLabel;
    TextView tvPresent;
    TextView tvAbsent;
    MaterialCardView btnHomeworkDue;
    MaterialCardView btnUpcomingExams;
    LinearLayout attendanceCardsLayout;
    MaterialButton btnQuickHomework;
    MaterialButton btnQuickExams;
    MaterialButton btnQuickFees;
    MaterialButton btnQuickTimetable;
    /**
     * This button and the next may be missing from the inflated layout, which is why
     * setupClickListeners checks both for null.
     */
    MaterialButton btnAttendance;
    MaterialButton btnDownloadSection;

    /**
     * Built in onViewCreated before any request is sent; getHomeworkStatus, fetchTotalDue and
     * fetchAttendance all depend on it.
     */
    ApiSet apiSet;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home_content, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must come before the three fetch calls below, which would otherwise find apiSet null.
        apiSet = ApiClient.getClient().create(ApiSet.class);

        // initViews has to run first, because setupClickListeners and decorate dereference the
        // bound views.
        initViews(view);
        setupClickListeners();
        decorate();
        // The three requests run concurrently, and each callback updates only its own views, so
        // they can finish in any order.
        getHomeworkStatus();
        fetchTotalDue();
        fetchAttendance();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the name, class and photo so that changes made on other screens appear on
        // return. On first display decorate runs twice, once here and once in onViewCreated.
        decorate();
    }

    private void initViews(View view) {
        // Header Views
        imgMindsteinLogo = view.findViewById(R.id.imgMindsteinLogo);
        drawer_indicator = view.findViewById(R.id.drawer_indicator);
        imgUserProfile = view.findViewById(R.id.imgUserProfile);
        imgBellIcon = view.findViewById(R.id.imgBellIcon);
        tvStudentName = view.findViewById(R.id.tvStudentName);
        tvStudentDetails = view.findViewById(R.id.tvStudentDetails);

        // Content Views
        feeDueTv = view.findViewById(R.id.feeDueTv);
        tvAttendanceLabel = view.findViewById(R.id.tvAttendanceLabel);
        attendanceProgressBar = view.findViewById(R.id.attendanceProgressBar);
        attendanceLoadingSpinner = view.findViewById(R.id.attendanceLoadingSpinner);
        tvPresent = view.findViewById(R.id.tvPresent);
        tvAbsent = view.findViewById(R.id.tvAbsent);
        btnHomeworkDue = view.findViewById(R.id.btnHomeworkDue);
        btnUpcomingExams = view.findViewById(R.id.btnUpcomingExams);
        attendanceCardsLayout = view.findViewById(R.id.attendanceCardsLayout);
        
        btnQuickHomework = view.findViewById(R.id.btnQuickHomework);
        btnQuickExams = view.findViewById(R.id.btnQuickExams);
        btnQuickFees = view.findViewById(R.id.btnQuickFees);
        btnQuickTimetable = view.findViewById(R.id.btnQuickTimetable);
        btnAttendance = view.findViewById(R.id.btnAttendance);
        btnDownloadSection = view.findViewById(R.id.btnDownloadSection);
    }

    private void setupClickListeners() {
        // Drawer toggle
        drawer_indicator.setOnClickListener(v -> {
            // Only acts when the host is NewDashboard and its drawer exists; in any other host the
            // tap does nothing.
            if (getActivity() instanceof NewDashboard) {
                NewDashboard activity = (NewDashboard) getActivity();
                if(activity.drawer != null) {
                    // isDrawerVisible is also true while the drawer is only partly open, so a tap
                    // during a slide closes it.
                    if (activity.drawer.isDrawerVisible(GravityCompat.START)) {
                        activity.drawer.closeDrawer(GravityCompat.START);
                    } else {
                        activity.drawer.openDrawer(GravityCompat.START);
                    }
                }
            }
        });

        // Header clicks
        View.OnClickListener profileListener = v -> startActivity(new Intent(requireContext(), StudentProfileDetailsNew.class));
        // The photo and the name share one listener, so both open the profile screen.
        imgUserProfile.setOnClickListener(profileListener);
        tvStudentName.setOnClickListener(profileListener);
        
        View.OnClickListener noticeListener = v -> startActivity(new Intent(requireContext(), NotificationList.class));
        imgBellIcon.setOnClickListener(noticeListener);

        // Content clicks
        btnHomeworkDue.setOnClickListener(v -> startActivity(new Intent(requireContext(), HomeworkActivity.class)));
        btnUpcomingExams.setOnClickListener(v -> startActivity(new Intent(requireContext(), ExamNameActivity.class)));
        
        btnQuickHomework.setOnClickListener(v -> startActivity(new Intent(requireContext(), HomeworkActivity.class)));
        btnQuickExams.setOnClickListener(v -> startActivity(new Intent(requireContext(), ExamNameActivity.class)));
        btnQuickFees.setOnClickListener(v -> startActivity(new Intent(requireContext(), StudentFeesActivity.class)));
        btnQuickTimetable.setOnClickListener(v -> startActivity(new Intent(requireContext(), TimeTableActivity.class)));
        
        // These two listeners are set only when the matching button exists in the layout.
        if (btnAttendance != null) {
            btnAttendance.setOnClickListener(v -> startActivity(new Intent(requireContext(), AttendenceActivity.class)));
        }
        if (btnDownloadSection != null) {
            btnDownloadSection.setOnClickListener(v -> startActivity(new Intent(requireContext(), DownloadActivity.class)));
        }
    }

    private void decorate() {
        // getContext() is null once the fragment is detached. Returning here keeps
        // requireContext() below from throwing.
        if (getContext() == null) return;
        // Joins the stored first and last names with one space.
        String fullName = Utility.getSharedPreferences(requireContext(), "firstname") + " " + Utility.getSharedPreferences(requireContext(), "lastname");
        // Produces text such as "Class: 5 - A" from the stored class name and section.
        String classDetails = "Class: " + Utility.getSharedPreferences(requireContext(), Constants.className) + " - " + Utility.getSharedPreferences(requireContext(), "section");

        tvStudentName.setText(fullName);
        tvStudentDetails.setText(classDetails);

        // Load Profile Image with Picasso
        try {
            String imageUrl = Utility.getSharedPreferences(requireContext(), "image");
            // With no stored path the view keeps its current image, so Picasso is not asked to
            // load a bare base URL.
            if (imageUrl != null && !imageUrl.isEmpty()) {
                // The stored path is relative and is appended to Constants.schoolUrl. fit() waits
                // until the view is measured, and centerCrop fills the circular frame.
                Picasso.get()
                        .load(Constants.schoolUrl + imageUrl)
                        .fit()
                        .centerCrop()
                        .placeholder(R.drawable.ic_profile_placeholder)
                        .into(imgUserProfile);
            }
        } catch (Exception e) {
            // Any failure while setting up the load is only logged, so the name and class text
            // above still show.
            Log.e("HomeFragment", "Error loading profile image", e);
        }
    }

    private void getHomeworkStatus() {
        if (getContext() == null) return;
        // Requests homework for the class, section and session ids stored in preferences.
        apiSet.getHomeworks(
                Utility.getSharedPreferences(requireContext(), "classId"),
                Utility.getSharedPreferences(requireContext(), "sectionId"),
                Utility.getSharedPreferences(requireContext(), Constants.sessionId)
        ).enqueue(new Callback<HomeworkModel>() {
            @Override
            public void onResponse(Call<HomeworkModel> call, Response<HomeworkModel> response) {
                // body() is null on an HTTP error status. isAdded() ensures requireContext()
                // inside is valid.
                if (response.body() != null && isAdded()) {
                    int newCount = response.body().getHomework().size();
                    // The previous count is parsed from preferences, and 0 is used when the stored
                    // value equals "".
                    int lastCount = !Objects.equals(Utility.getSharedPreferences(requireContext(), Constants.prevHomeworkCount), 
                                                 "") ? 
                                  Integer.parseInt(Utility.getSharedPreferences(requireContext(), Constants.prevHomeworkCount)) : 0;
                }
            }
            @Override
            public void onFailure(Call<HomeworkModel> call, Throwable t) {}
        });
    }

    private void fetchTotalDue() {
        if (getContext() == null) return;
        String studentSessionId = Utility.getSharedPreferences(requireContext(), Constants.studentSessionId);
        String currentSession = Utility.getSharedPreferences(requireContext(), Constants.sessionId);

        // Without a student session id no request is sent, and the card shows zero.
        if (studentSessionId == null || studentSessionId.isEmpty()) {
            feeDueTv.setText("₹ 0");
            return;
        }

        // The request takes the student's session id and the current session id.
        apiSet.getStudentFeeTest(studentSessionId, currentSession).enqueue(new Callback<FeesModel>() {
            @Override
            public void onResponse(Call<FeesModel> call, Response<FeesModel> response) {
                // A null body (HTTP error) goes to the else branch and shows zero, as long as the
                // fragment is still attached.
                if (response.body() != null && isAdded()) {
                    FeesModel body = response.body();
                    double totalPendingAmount = 0;

                    // When there is no fee list, only the balance entries below add to the total.
                    if (body.getStudentFees() != null) {
                        List<StudentFee> processedFees = processFees(body);
                        // Whether miscellaneous fees came back changes how calculatePending sets
                        // each fee's base amount.
                        boolean hasMisc = body.getMiscellaneousFees() != null && !body.getMiscellaneousFees().isEmpty();

                        for (StudentFee fee : processedFees) {
                            // Fees due today or earlier count. A fee due tomorrow is skipped until
                            // its due date arrives.
                            if (!isFeeCurrentlyDue(fee.getDueDate())) continue;
                            totalPendingAmount += calculatePending(fee, hasMisc);
                        }
                    }
                    
                    // Adding Balance Master Balance
                    List<StudentFeeBalance> balanceFees = body.getStudentFeesBalance();
                    // Balance entries are read from a separate list; processFees removes
                    // same-named rows from the main fee list.
                    if (balanceFees != null) {
                        for (StudentFeeBalance balance : balanceFees) {
                            // Only entries named exactly "Balance Master" with an amount of at
                            // least 1 are considered.
                            if ("Balance Master".equals(balance.getName()) && balance.getAmount() >= 1) {
                                List<StudentFee> nestedList = balance.getStudentFeesBalanceMaster();
                                if (nestedList != null && !nestedList.isEmpty()) {
                                    // Only the first nested item is used, for its due date, fine,
                                    // paid flag and payment history.
                                    StudentFee balanceFeeItem = nestedList.get(0);
                                    
                                    Log.d("FeeDebug", "Found Balance Master: ID=" + balance.getId() + ", BaseAmount=" + balance.getAmount());
                                    Log.d("FeeDebug", "Balance Master Detail JSON: " + balanceFeeItem.getAmountDetail());

                                    double finalAmount = balance.getAmount();
                                    // The fine is added only when the item is unpaid and isOverdue
                                    // reports its due date as passed.
                                    if (!balanceFeeItem.isPaid() && isOverdue(balanceFeeItem.getDueDate())) {
                                        finalAmount += balanceFeeItem.getFineAmount();
                                        Log.d("FeeDebug", "Balance Master Overdue. Adding Fine: " + balanceFeeItem.getFineAmount());
                                    }

                                    // history holds [fees paid, discounts recorded, fines paid],
                                    // summed from the item's payment JSON.
                                    double[] history = getPaymentDetails(balanceFeeItem.getAmountDetail());
                                    double totalCreditsReceived = history[0] + history[1] + history[2];
                                    
                                    double assignedDiscount = 0;
                                    // The assigned discount counts only when the item's months
                                    // group id equals its own fee group id.
                                    if (balanceFeeItem.getMonthsFeeGroupId() == balanceFeeItem.getFeeGroupsId()) {
                                        assignedDiscount = balanceFeeItem.getAssigned_discount();
                                    }
                                    
                                    // Credit is the larger of what was recorded or payments plus
                                    // the assigned discount, so a discount is never counted twice.
                                    // Example: paid 600, recorded discount 0, assigned 100 gives
                                    // max(600, 700) = 700, so 300 remains on a 1000 obligation.
                                    double totalEffectiveCredit = Math.max(totalCreditsReceived, history[0] + history[2] + assignedDiscount);

                                    double pending = finalAmount - totalEffectiveCredit;
                                    Log.d("FeeDebug", "Balance Master Summary -> FinalObligation: " + finalAmount + 
                                          ", PaidFee: " + history[0] + ", PaidDiscount: " + history[1] + 
                                          ", AssignedDiscount: " + assignedDiscount + ", Pending: " + (pending > 0 ? pending : 0));
                                          
                                    // An overpaid entry (pending at or below zero) adds nothing
                                    // and does not reduce other dues.
                                    if (pending > 0) {
                                        totalPendingAmount += pending;
                                    }
                                }
                            }
                        }
                    }

                    // Indian digit grouping (e.g. "1,50,000")
                    java.text.NumberFormat formatter = java.text.NumberFormat.getInstance(new java.util.Locale("en", "IN"));
                    // Drops the decimals, so 150000.4 becomes "1,50,000" with the en-IN grouping.
                    formatter.setMaximumFractionDigits(0);
                    String formatted = formatter.format(totalPendingAmount);
                    
                    // The formatted number is passed into the fee_due_format string resource.
                    feeDueTv.setText(requireContext().getString(R.string.fee_due_format, formatted));
                } else if (isAdded()) {
                    feeDueTv.setText("₹ 0");
                }
            }

            @Override
            public void onFailure(Call<FeesModel> call, Throwable t) {
                // Network or parse failures show zero instead of leaving the card stale.
                if (isAdded()) feeDueTv.setText("₹ 0");
            }
        });
    }

    /**
     * Gives one fee's unpaid remainder in whole units, never below zero.
     */
    private double calculatePending(StudentFee fee, boolean hasMisc) {
        double[] history = getPaymentDetails(fee.getAmountDetail());
        // The casts truncate the paid sums to whole units, so 250.75 counts as 250.
        double itemTotalFeePaid = (int) history[0];
        double itemTotalDiscountPaid = (int) history[1];
        double itemTotalFinePaid = (int) history[2];

        // getMiscellaneous holds the extra amount addMiscCharges set for this fee's month; it is 0
        // if that method did not run or found no match.
        int finalAmount = fee.getAmount() + fee.getMiscellaneous();
        if (!hasMisc) {
            finalAmount = finalAmount - 1;
            if(finalAmount < 0) finalAmount = 0;
        }

        // When nothing is owed and nothing has been paid, the fee contributes nothing.
        if (finalAmount <= 0 && itemTotalFeePaid == 0) return 0;

        int fineToApply = 0;
        int discountToApply = 0;
        boolean isOverdue = isOverdue(fee.getDueDate());

        // The discount and fine apply only while the fee is not yet covered by payments, or when
        // its base amount is zero.
        if (itemTotalFeePaid < finalAmount || finalAmount == 0) {
            discountToApply = fee.getAssigned_discount();

            // Names are upper-cased, so these category words match in any case and get no assigned
            // discount.
            String name = fee.getName() != null ? fee.getName().toUpperCase() : "";
            if (name.contains("ANNUAL") || name.contains("ADMISSION") || name.contains("BALANCE") || name.contains("MAINTAINCE")) {
                discountToApply = 0;
            }

            if (isOverdue) {
                fineToApply = fee.getFineAmount();
            }
        }

        // Example: amount 1000 plus misc 200 gives 1200. Add an overdue fine of 50 for 1250. With
        // 700 paid, no recorded discount and 100 assigned, payment is 700 + 0 + 100 = 800, so 450
        // is pending.
        int totalObligation = finalAmount + fineToApply;
        // Taking the maximum stops a recorded discount and an assigned one from being added
        // together.
        double effectiveDiscount = Math.max(itemTotalDiscountPaid, discountToApply);
        double totalPayment = itemTotalFeePaid + itemTotalFinePaid + effectiveDiscount;

        int itemPending = totalObligation - (int)(totalPayment);
        return Math.max(0, itemPending);
    }

    private List<StudentFee> processFees(FeesModel response) {
        List<StudentFee> studentFeeList = new ArrayList<>();
        if (response != null && response.getStudentFees() != null) {
            List<StudentFee> originalList = response.getStudentFees();
            // Counts how many fee rows share each fee group id.
            Map<Integer, Integer> frequencyMap = new HashMap<>();
            for (StudentFee f : originalList) {
                int id = f.getFeeGroupsId();
                frequencyMap.put(id, frequencyMap.getOrDefault(id, 0) + 1);
            }
            // The group with exactly 12 rows is taken as the monthly fee group, and -1 means none
            // was found. With several such groups, HashMap order decides which one wins.
            int monthsFeeGroupId = -1;
            for (Map.Entry<Integer, Integer> entry : frequencyMap.entrySet()) {
                if (entry.getValue() == 12) {
                    monthsFeeGroupId = entry.getKey();
                    break;
                }
            }
            for (StudentFee studentFee : originalList) {
                // Each row, balance rows included, gets the group id before filtering;
                // addDynamicCharges and calculatePending's caller compare against it.
                studentFee.setMonthsFeeGroupId(monthsFeeGroupId);
                // Balance rows are left out here because fetchTotalDue totals them separately from
                // the balance list.
                if (!"Balance Master".equals(studentFee.getName())) {
                    studentFeeList.add(studentFee);
                }
            }
        }
        // Dynamic charges go in before miscellaneous ones. Both change the same StudentFee objects
        // and return them.
        List<StudentFee> afterDynamic = addDynamicCharges(studentFeeList, response);
        return addMiscCharges(afterDynamic, response);
    }

    private List<StudentFee> addDynamicCharges(List<StudentFee> list, FeesModel response) {
        List<StudentFee> result = new ArrayList<>();
        // Maps a calendar month to its place in an April-to-March year. Example: January (1) maps
        // to 10 and March (3) maps to 12.
        Map<Integer, Integer> monthNumbersMap = new HashMap<>();
        monthNumbersMap.put(4, 1); monthNumbersMap.put(5, 2); monthNumbersMap.put(6, 3);
        monthNumbersMap.put(7, 4); monthNumbersMap.put(8, 5); monthNumbersMap.put(9, 6);
        monthNumbersMap.put(10, 7); monthNumbersMap.put(11, 8); monthNumbersMap.put(12, 9);
        monthNumbersMap.put(1, 10); monthNumbersMap.put(2, 11); monthNumbersMap.put(3, 12);

        // Maps each position in that year to the fee code used by monthly rows.
        Map<Integer, String> monthNamesMap = new HashMap<>();
        monthNamesMap.put(1, "APRIL MONTH FEE"); monthNamesMap.put(2, "MAY MONTH FEE");
        monthNamesMap.put(3, "JUNE MONTH FEE"); monthNamesMap.put(4, "JULY MONTH FEE");
        monthNamesMap.put(5, "AUG MONTH FEE"); monthNamesMap.put(6, "SEP MONTH FEE");
        monthNamesMap.put(7, "OCT MONTH FEE"); monthNamesMap.put(8, "NOV MONTH FEE");
        monthNamesMap.put(9, "DEC MONTH FEE"); monthNamesMap.put(10, "JAN MONTH FEE");
        monthNamesMap.put(11, "FEB MONTH FEE"); monthNamesMap.put(12, "MARCH MONTH FEE");

        for (StudentFee fee : list) {
            // Only rows in the monthly group that have a code can receive transport or hostel
            // fares.
            if (fee.getMonthsFeeGroupId() == fee.getFeeGroupsId() && fee.getCode() != null) {
                double finalAmount = fee.getAmount();
                Integer monthKey = null;
                // A reverse lookup from code to position. Example: "OCT MONTH FEE" gives 7.
                for (Map.Entry<Integer, String> entry : monthNamesMap.entrySet()) {
                    if (entry.getValue().equals(fee.getCode())) { monthKey = entry.getKey(); break; }
                }
                if (monthKey != null) {
                    if (response.getRouteFees() != null) {
                        for (RouteFees route : response.getRouteFees()) {
                            double fare = route.getFareAmount();
                            String created = route.getRouteCreate();
                            String deleted = route.getRouteDelete();
                            // A route created and deleted with the same date string is skipped
                            // completely.
                            if (created != null && deleted != null && !created.isEmpty() && created.equals(deleted)) continue;
                            if (created != null && !created.isEmpty()) {
                                // The month is read from the second "-" separated part, so a
                                // "yyyy-MM-dd" date yields its MM.
                                String[] parts = created.split("-");
                                if (parts.length > 1) {
                                    int m = Integer.parseInt(parts[1]);
                                    int start = monthNumbersMap.getOrDefault(m, 0);
                                    // The fare applies only to months at or after the route's
                                    // start month in the same April-to-March order.
                                    if (start > 0 && start <= monthKey) {
                                        boolean isDeletedBefore = false;
                                        if (deleted != null && !deleted.isEmpty()) {
                                            String[] dParts = deleted.split("-");
                                            if (dParts.length > 1) {
                                                int dm = Integer.parseInt(dParts[1]);
                                                int del = monthNumbersMap.getOrDefault(dm, 0);
                                                // A route deleted in a month before this one is not
                                                // charged. One deleted in this same month is still
                                                // charged. Example: created in June (3) and deleted
                                                // in September (6) means positions 3 to 6 are
                                                // charged.
                                                if (del > 0 && del < monthKey) isDeletedBefore = true;
                                            }
                                        }
                                        if (!isDeletedBefore) finalAmount += fare;
                                    }
                                }
                            }
                        }
                    }
                    // Hostel fares follow the same start and deletion rules as routes.
                    if (response.getHostelFees() != null) {
                        for (HostelFees hostel : response.getHostelFees()) {
                            double fare = hostel.getFareAmount();
                            String created = hostel.getHostelCreate();
                            String deleted = hostel.getHostelDelete();
                            if (created != null && deleted != null && !created.isEmpty() && created.equals(deleted)) continue;
                            if (created != null && !created.isEmpty()) {
                                String[] parts = created.split("-");
                                if (parts.length > 1) {
                                    int m = Integer.parseInt(parts[1]);
                                    int start = monthNumbersMap.getOrDefault(m, 0);
                                    if (start > 0 && start <= monthKey) {
                                        boolean isDeletedBefore = false;
                                        if (deleted != null && !deleted.isEmpty()) {
                                            String[] dParts = deleted.split("-");
                                            if (dParts.length > 1) {
                                                int dm = Integer.parseInt(dParts[1]);
                                                int del = monthNumbersMap.getOrDefault(dm, 0);
                                                if (del > 0 && del < monthKey) isDeletedBefore = true;
                                            }
                                        }
                                        if (!isDeletedBefore) finalAmount += fare;
                                    }
                                }
                            }
                        }
                    }
                }
                // The sum is truncated to an int and written back onto the fee, so the same object
                // now carries the fares.
                fee.setAmount((int) finalAmount);
            }
            // Every row is kept, whether or not a fare was added.
            result.add(fee);
        }
        return result;
    }

    private List<StudentFee> addMiscCharges(List<StudentFee> list, FeesModel response) {
        // With no miscellaneous record the list is returned as it is.
        if (response.getMiscellaneousFees() == null || response.getMiscellaneousFees().isEmpty()) return list;
        // Only the first miscellaneous record is read.
        Miscellaneous miscellaneous = response.getMiscellaneousFees().get(0);
        String feesStr = miscellaneous.getConcatenatedMiscellaneousFees();
        String monthsStr = miscellaneous.getConcatenatedMiscellaneousMonths();
        if (feesStr == null || monthsStr == null) return list;
        // Fees and months are parallel "=" separated lists. Both are padded to four entries so the
        // loop below can index 0 to 3; a padded pair adds nothing.
        List<String> feesList = new ArrayList<>(Arrays.asList(feesStr.split("=")));
        List<String> monthsList = new ArrayList<>(Arrays.asList(monthsStr.split("=")));
        while (feesList.size() < 4) feesList.add("0.0");
        while (monthsList.size() < 4) monthsList.add("0");
        Map<String, String> monthNameMap = new HashMap<>();
        monthNameMap.put("APRIL", "APRIL MONTH FEE"); monthNameMap.put("MAY", "MAY MONTH FEE");
        monthNameMap.put("JUNE", "JUNE MONTH FEE"); monthNameMap.put("JULY", "JULY MONTH FEE");
        monthNameMap.put("AUG", "AUG MONTH FEE"); monthNameMap.put("SEP", "SEP MONTH FEE");
        monthNameMap.put("OCT", "OCT MONTH FEE"); monthNameMap.put("NOV", "NOV MONTH FEE");
        monthNameMap.put("DEC", "DEC MONTH FEE"); monthNameMap.put("JAN", "JAN MONTH FEE");
        monthNameMap.put("FEB", "FEB MONTH FEE"); monthNameMap.put("MARCH", "MARCH MONTH FEE");
        for (StudentFee fee : list) {
            String monthKey = null;
            for (Map.Entry<String, String> entry : monthNameMap.entrySet()) {
                if (entry.getValue().equals(fee.getCode())) { monthKey = entry.getKey(); break; }
            }
            if (monthKey != null) {
                int extra = 0;
                for (int i = 0; i < 4; i++) {
                    // Matching is by substring. Example: fees "500=300" and months
                    // "APRIL,MAY=JUNE" give 500 each to April and May and 300 to June. Only the
                    // first four pairs are read.
                    if (monthsList.get(i).contains(monthKey)) extra += (int) Double.parseDouble(feesList.get(i));
                }
                // Every row whose code is a month gets a value here, 0 when no group names its
                // month. Rows with other codes keep their earlier value.
                fee.setMiscellaneous(extra);
            }
        }
        return list;
    }

    /**
     * Sums each payment object in the JSON. Example:
     * {"1":{"amount":500,"amount_discount":50},"2":{"amount":200,"amount_fine":20}} gives [700,
     * 50, 20].
     */
    private double[] getPaymentDetails(String amountDetailJson) {
        double[] results = new double[]{0.0, 0.0, 0.0};
        // A null, empty or "0" detail means no payments, so zeros are returned.
        if (amountDetailJson == null || amountDetailJson.equals("0") || amountDetailJson.isEmpty()) return results;
        try {
            JSONObject jsonObject = new JSONObject(amountDetailJson);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject paymentObj = jsonObject.getJSONObject(key);
                if (paymentObj.has("amount")) results[0] += paymentObj.getDouble("amount");
                if (paymentObj.has("amount_discount")) results[1] += paymentObj.getDouble("amount_discount");
                if (paymentObj.has("amount_fine")) results[2] += paymentObj.getDouble("amount_fine");
            }
        } catch (Exception e) { 
            // On a parse error, sums built before the bad entry are kept and returned.
            Log.e("HomeFragment", "Error parsing payment details", e); 
        }
        return results;
    }

    /**
     * Removes every character except digits and dots before parsing. Example: "₹1,200.50" gives
     * 1200.5, and any parse failure gives 0.0.
     */
    private double parseDoubleSafe(String value) {
        if (value == null || value.equals("null")) return 0.0;
        try {
            return Double.parseDouble(value.replaceAll("[^\\d.]", ""));
        } catch (Exception e) {
            return 0.0;
        }
    }

    /**
     * The month name sent to the API follows the device locale. Returned records are then filtered
     * by a "yyyy-MM" prefix for the current month, in ASCII digits as the server's dates are.
     */
    private void fetchAttendance() {
        if (getContext() == null) return;
        String studentSessionId = Utility.getSharedPreferences(requireContext(), Constants.studentSessionId);
        // Without a student session id no request is sent, and the cards keep their layout text.
        if (studentSessionId == null || studentSessionId.isEmpty()) return;

        // Current month name and year-month
        java.text.SimpleDateFormat sdfMonthName = new java.text.SimpleDateFormat("MMMM", java.util.Locale.getDefault());
        java.text.SimpleDateFormat sdfYearMonth = new java.text.SimpleDateFormat("yyyy-MM", java.util.Locale.US);
        java.util.Date now = new java.util.Date();
        // Both strings come from the same instant, so the month requested and the month filtered
        // always match.
        final String currentMonthName = sdfMonthName.format(now);
        final String currentYearMonth = sdfYearMonth.format(now);

        // Label with the month name
        if (tvAttendanceLabel != null) {
            tvAttendanceLabel.setText("Attendance (" + currentMonthName + ")");
        }

        // Loading state
        if (attendanceLoadingSpinner != null) attendanceLoadingSpinner.setVisibility(View.VISIBLE);
        // Shows the spinner and "Loading..." until a callback replaces them.
        if (attendanceProgressBar != null) attendanceProgressBar.setVisibility(View.INVISIBLE);
        if (tvPresent != null) tvPresent.setText("Loading...");
        if (tvAbsent != null) tvAbsent.setText("Loading...");

        // The locale-dependent month name is what the request sends.
        apiSet.getAttendence(studentSessionId, currentMonthName).enqueue(new Callback<AttendanceModel>() {
            @Override
            public void onResponse(Call<AttendanceModel> call, Response<AttendanceModel> response) {
                // A null body, or a fragment that is no longer attached, goes through onFailure
                // below.
                if (response.body() != null && isAdded()) {
                    List<Attendances> attendanceList = response.body().getStudentAttendance();
                    int presentCount = 0;
                    int absentCount = 0;
                    
                    if (attendanceList != null) {
                        for (Attendances data : attendanceList) {
                            String dateStr = data.getDate();
                            // Only records whose date starts with the current "yyyy-MM" are
                            // counted, even if the server returns other months.
                            if (dateStr != null && dateStr.startsWith(currentYearMonth)) {
                                String typeId = data.getAttendenceTypeId();
                                if (typeId != null) {
                                    // Types 1, 2, 3 and 6 count as present, 4 as absent
                                    switch (typeId) {
                                        case "1":
                                        case "2":
                                        case "3":
                                        case "6":
                                            presentCount++;
                                            break;
                                        case "4":
                                            absentCount++;
                                            break;
                                    }
                                }
                            }
                        }
                    }
                    
                    // Days of uncounted types are left out of the denominator.
                    int totalWorkingDays = presentCount + absentCount;
                    int percentage = 0;
                    if (totalWorkingDays > 0) {
                        // Example: 18 present and 2 absent give 90. 2 present and 1 absent give
                        // 66.67, which rounds to 67.
                        percentage = Math.round(((float) presentCount / totalWorkingDays) * 100);
                    }
                    
                    // Cache the result
                    Utility.setSharedPreference(requireContext(), "attendancePresentCount", String.valueOf(presentCount));
                    Utility.setSharedPreference(requireContext(), "attendanceAbsentCount", String.valueOf(absentCount));
                    Utility.setSharedPreference(requireContext(), "attendancePercentage", String.valueOf(percentage));
                    Utility.setSharedPreference(requireContext(), "attendanceLastFetchedMonth", currentYearMonth);
                    Utility.setSharedPreference(requireContext(), "attendanceLastFetchedTime", String.valueOf(System.currentTimeMillis()));
                    Utility.setSharedPreference(requireContext(), "attendanceFullData", new com.google.gson.Gson().toJson(response.body()));

                    updateAttendanceUI(presentCount, absentCount, percentage);
                } else {
                    // Reuses the failure path so HTTP errors show the same error state, with the
                    // status code in the log.
                    onFailure(call, new java.io.IOException("HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<AttendanceModel> call, Throwable t) {
                Log.e("HomeFragment", "Failed to load attendance", t);
                // The error is always logged, but views are touched only while the fragment is
                // attached.
                if (!isAdded()) return;
                
                // Show Error State on Cards
                if (attendanceLoadingSpinner != null) attendanceLoadingSpinner.setVisibility(View.GONE);
                // The bar comes back with whatever progress it last held, and both texts read
                // "Error".
                if (attendanceProgressBar != null) attendanceProgressBar.setVisibility(View.VISIBLE);
                if (tvPresent != null) tvPresent.setText("Error");
                if (tvAbsent != null) tvAbsent.setText("Error");
            }
        });
    }

    private void updateAttendanceUI(int presentCount, int absentCount, int percentage) {
        // Returns early if the fragment was detached between the callback and this call.
        if (!isAdded()) return;
        
        // Hide Spinner, Show Bar
        if (attendanceLoadingSpinner != null) attendanceLoadingSpinner.setVisibility(View.GONE);
        if (attendanceProgressBar != null) {
            attendanceProgressBar.setVisibility(View.VISIBLE);
            // percentage is always in the range 0 to 100, as computed in onResponse.
            attendanceProgressBar.setProgress(percentage);
        }
        
        if (tvPresent != null) tvPresent.setText(presentCount + " Present");
        if (tvAbsent != null) tvAbsent.setText(absentCount + " Absent");
    }

    /**
     * A null, empty or unparseable date counts as due. A due date of today counts, because it is
     * compared with today's midnight and is not after it.
     */
    private boolean isFeeCurrentlyDue(String dateString) {
        if (dateString == null || dateString.isEmpty()) return true;
        try {
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
            java.util.Date dueDate = sdf.parse(dateString);
            java.util.Calendar todayCal = java.util.Calendar.getInstance();
            todayCal.set(java.util.Calendar.HOUR_OF_DAY, 0);
            todayCal.set(java.util.Calendar.MINUTE, 0);
            todayCal.set(java.util.Calendar.SECOND, 0);
            todayCal.set(java.util.Calendar.MILLISECOND, 0);
            return !dueDate.after(todayCal.getTime());
        } catch (Exception e) { return true; }
    }

    /**
     * Compares now with midnight at the start of the due date. A null, empty or unparseable date
     * is never overdue, so no fine is added.
     */
    private boolean isOverdue(String dateString) {
        if (dateString == null || dateString.isEmpty()) return false;
        try {
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault());
            java.util.Date dueDate = sdf.parse(dateString);
            return new java.util.Date().after(dueDate);
        } catch (Exception e) { return false; }
    }
}
