/*
 * The homework entries are left untyped, so Gson reads each JSON object into a map.
 */
package com.renlevo.school.data;

import java.util.List;

public class HomeworkModel {
    private List<Object> homework;

    public List<Object> getHomework() { return homework; }
}
