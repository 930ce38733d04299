/*
 * One fee row as Gson reads it, either from student_fees or from a balance entry's
 * student_fees_balance_master. Fields missing from the JSON stay 0, false or null. setAmount,
 * setMonthsFeeGroupId and setMiscellaneous let the app rewrite a row after parsing, so a row is
 * mutable and is changed in whatever list holds it.
 */
package com.renlevo.school.data;

/** One fee row. months_fee_group_id and miscellaneous are filled in by the app. */
public class StudentFee {
    private int fee_groups_id;
    private int months_fee_group_id;
    private String name;
    private String code;
    private int amount;
    private int miscellaneous;
    private String due_date;
    private String amount_detail;
    private boolean is_paid;
    /**
     * FeeDueTest expects this only when the row is overdue and not fully paid.
     */
    private int fine_amount;
    /**
     * FeeDueTest expects this to be subtracted except on fully paid rows and on rows named ANNUAL
     * FEE, ADMISSION, old balance or MAINTAINCE.
     */
    private int assigned_discount;

    public int getFeeGroupsId() { return fee_groups_id; }
    public int getMonthsFeeGroupId() { return months_fee_group_id; }
    public void setMonthsFeeGroupId(int monthsFeeGroupId) { months_fee_group_id = monthsFeeGroupId; }
    public String getName() { return name; }
    public String getCode() { return code; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMiscellaneous() { return miscellaneous; }
    public void setMiscellaneous(int miscellaneous) { this.miscellaneous = miscellaneous; }
    public String getDueDate() { return due_date; }
    /** Payment records as a JSON object, or "0" when there are none. */
    public String getAmountDetail() { return amount_detail; }
    public boolean isPaid() { return is_paid; }
    public int getFineAmount() { return fine_amount; }
    public int getAssigned_discount() { return assigned_discount; }
}
