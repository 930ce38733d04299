/*
 * Gson target of the attendance answer; the list stays null when student_attendance is absent.
 */
package com.renlevo.school.data;

import java.util.List;

public class AttendanceModel {
    private List<Attendances> student_attendance;

    public List<Attendances> getStudentAttendance() { return student_attendance; }
}
