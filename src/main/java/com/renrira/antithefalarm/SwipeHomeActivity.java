/*
 * Activity whose only work is inflating the activity_swipe_home layout on creation; it adds no
 * fields, listeners or other lifecycle handling.
 */
package com.renrira.antithefalarm;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SwipeHomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swipe_home);


    }
}
