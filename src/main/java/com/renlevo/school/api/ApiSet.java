/*
 * Retrofit turns each method into a GET on the school server and adds its @Query arguments to the
 * URL in declaration order. Gson then reads the JSON answer into the model class named in the Call
 * type.
 */
package com.renlevo.school.api;

import com.renlevo.school.data.AttendanceModel;
import com.renlevo.school.data.FeesModel;
import com.renlevo.school.data.HomeworkModel;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/** The school server's API. */
public interface ApiSet {

    /**
     * AttendanceHomeworkTest waits for exactly class_id, section_id, session_id in this order, so
     * reordering these parameters breaks that test.
     */
    @GET("api/homework")
    Call<HomeworkModel> getHomeworks(@Query("class_id") String classId,
                                     @Query("section_id") String sectionId,
                                     @Query("session_id") String sessionId);

    /**
     * The answer's five arrays map onto FeesModel's lists by key name.
     */
    @GET("api/fees")
    Call<FeesModel> getStudentFeeTest(@Query("student_session_id") String studentSessionId,
                                      @Query("session_id") String sessionId);

    /**
     * The test server matches month against a full English month name, ignoring case.
     */
    @GET("api/attendance")
    Call<AttendanceModel> getAttendence(@Query("student_session_id") String studentSessionId,
                                        @Query("month") String month);
}
