/*
 * Shows a DateFragment under a toolbar, using the standard layout and a Calligraphy-wrapped
 * context.
 */
package com.fenriro.b55.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.fenriro.b55.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_standard);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // On recreation the fragment manager restores the existing fragment, so adding one only on
        // a fresh start keeps a second DateFragment out of the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new DateFragment()).commit();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
