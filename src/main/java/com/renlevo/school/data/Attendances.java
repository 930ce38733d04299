/*
 * Gson copies both fields straight from their JSON keys; the type id stays a string, such as "4".
 */
package com.renlevo.school.data;

/** One day's record: date "yyyy-MM-dd" and the attendance type id. */
public class Attendances {
    private String date;
    private String attendence_type_id;

    public String getDate() { return date; }
    public String getAttendenceTypeId() { return attendence_type_id; }
}
