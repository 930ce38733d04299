/*
 * Inflates the drawer layout and keeps the DrawerLayout in a public field that HomeScreenTest
 * opens and closes. HomeFragment is added only on a fresh start.
 */
package com.renlevo.school.students;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.renlevo.school.R;
import com.renlevo.school.fragments.HomeFragment;

/** The launcher screen: a drawer around the content area, which shows HomeFragment. */
public class NewDashboard extends AppCompatActivity {

    public DrawerLayout drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_dashboard);
        drawer = findViewById(R.id.drawer_layout);
        // On recreation the fragment manager restores the existing HomeFragment by itself.
        // Replacing it again would discard the restored fragment and its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new HomeFragment())
                    .commit();
        }
    }
}
