/*
 * One entry of student_fees_balance. The amount is a double, such as 0.9. The master list holds
 * StudentFee rows with the due date, fine, discount and payments for this entry.
 */
package com.renlevo.school.data;

import java.util.List;

public class StudentFeeBalance {
    private String id;
    private String name;
    private double amount;
    private List<StudentFee> student_fees_balance_master;

    public String getId() { return id; }
    public String getName() { return name; }
    public double getAmount() { return amount; }
    public List<StudentFee> getStudentFeesBalanceMaster() { return student_fees_balance_master; }
}
