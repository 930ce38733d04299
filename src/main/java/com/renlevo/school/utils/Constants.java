/*
 * Holds the server base URL and the shared-preference keys used by the app and the tests. The
 * tests also open their servers on the URL's port.
 */
package com.renlevo.school.utils;

public class Constants {

    /** The school server; the stand-in in stubs/ serves here. */
    public static final String schoolUrl = "http://localhost:8765/";

    // Shared preference keys
    public static final String className = "className";
    public static final String sessionId = "sessionId";
    public static final String studentSessionId = "studentSessionId";
    public static final String prevHomeworkCount = "prevHomeworkCount";
}
