package com.w38s;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import data.AppSession;

/**
 * Base of the app's screens: context and session are ready from onCreate on.
 */
public class BaseActivity extends AppCompatActivity {

    protected Context context;
    protected AppSession session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        session = AppSession.getInstance(this);
    }
}
