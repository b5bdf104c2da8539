/*
 * Hosts the rate dialog: when created, it asks RateManager to show the dialog on itself.
 */
package com.lorrafen.rate;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class VikkiActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RateManager.getInstance().presentDialogOn(this);
    }
}
