/*
 * Holds both strings exactly as sent; nothing here splits them. FeeDueTest expects the i-th fee
 * after splitting on "=" to go with the i-th month list, which is itself split on ",".
 */
package com.renlevo.school.data;

/** Miscellaneous fees and their months, each joined by "=", e.g. "200=150" and "APRIL,MAY=MAY". */
public class Miscellaneous {
    private String concatenated_miscellaneous_fees;
    private String concatenated_miscellaneous_months;

    public String getConcatenatedMiscellaneousFees() { return concatenated_miscellaneous_fees; }
    public String getConcatenatedMiscellaneousMonths() { return concatenated_miscellaneous_months; }
}
