/*
 * Filled from hostel_fees entries. A missing hostel_delete stays null; FeeDueTest expects such a
 * hostel to count through March.
 */
package com.renlevo.school.data;

/** A hostel assignment; created and deleted are "yyyy-MM-dd" dates. */
public class HostelFees {
    private double fare_amount;
    private String hostel_create;
    private String hostel_delete;

    public double getFareAmount() { return fare_amount; }
    public String getHostelCreate() { return hostel_create; }
    public String getHostelDelete() { return hostel_delete; }
}
