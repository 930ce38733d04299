/*
 * Gson maps each snake_case JSON array onto the field of exactly that name. A key missing from the
 * answer leaves its list null, not empty. The test server sends only the lists found in matching
 * records, so any of these getters can return null.
 */
package com.renlevo.school.data;

import java.util.List;

/** The school server's fee answer for one student session. */
public class FeesModel {
    private List<StudentFee> student_fees;
    private List<StudentFeeBalance> student_fees_balance;
    private List<Miscellaneous> miscellaneous_fees;
    private List<RouteFees> route_fees;
    private List<HostelFees> hostel_fees;

    public List<StudentFee> getStudentFees() { return student_fees; }
    public List<StudentFeeBalance> getStudentFeesBalance() { return student_fees_balance; }
    public List<Miscellaneous> getMiscellaneousFees() { return miscellaneous_fees; }
    public List<RouteFees> getRouteFees() { return route_fees; }
    public List<HostelFees> getHostelFees() { return hostel_fees; }
}
