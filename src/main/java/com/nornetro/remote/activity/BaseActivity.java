package com.nornetro.remote.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * The activity the app's screens extend.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
