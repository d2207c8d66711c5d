/*
 * Shows the test layout, then changes the window by adding one flag and clearing two others, after
 * the content view is set.
 */
package com.dorbevo;

import android.os.Bundle;
import android.view.Window;

import com.ralnezo.webcam.R;

import androidx.appcompat.app.AppCompatActivity;


public final class TestActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_test);
        Window window = getWindow();
        window.addFlags(Integer.MIN_VALUE);
        window.clearFlags(67108864);
        window.clearFlags(134217728);
    }
}
