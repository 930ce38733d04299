package com.renlevo.school.students;

import androidx.appcompat.app.AppCompatActivity;

/** Opened from the home screen; what it shows belongs to the rest of the app. */
public class StudentFeesActivity extends AppCompatActivity {
}
