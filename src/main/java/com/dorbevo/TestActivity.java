package com.dorbevo;

import android.os.Bundle;
import android.view.Window;

import com.ralnezo.webcam.R;

import n.b.k.i;

import s.t.b.g;

/**
 * After the layout is set, one window flag is added and two are cleared, using raw constants.
 */
public final class TestActivity extends i {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_test);
        Window window = getWindow();
        g.a((Object) window, "this.window");
        window.addFlags(Integer.MIN_VALUE);
        window.clearFlags(67108864);
        window.clearFlags(134217728);
    }
}
