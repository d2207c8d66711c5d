package com.dorbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.ids.ViewIds;
import com.dorbevo.layouts.InsetsFrameLayout;
import com.dorbevo.views.AlphaImageButton;
import com.ralnezo.webcam.R;
import com.valrevex.streaming.gl.SurfaceView;

import host.AppHost;
import host.CameraHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamingActivityTest {

    @Test
    public void launchFindsMainViews() {
        CameraHost.install();
        AppHost.grantPermissions(Manifest.permission.CAMERA);
        AppHost.deviceState();
        StreamingActivity a = AppHost.launch(StreamingActivity.class).get();
        Object[][] views = {
                {R.id.surfaceView, SurfaceView.class}, {R.id.liveTextView, TextView.class},
                {R.id.bitrateTextView, TextView.class}, {R.id.tipsContainer, View.class},
                {R.id.settingsButton, AlphaImageButton.class}, {R.id.adjustmentsButton, AlphaImageButton.class},
                {R.id.switchCameraButton, AlphaImageButton.class}, {R.id.flashButton, AlphaImageButton.class},
                {R.id.fragmentContainer, InsetsFrameLayout.class}, {R.id.overlayContainer, InsetsFrameLayout.class},
                {R.id.topLayout, ConstraintLayout.class}, {R.id.bottomLayout, ConstraintLayout.class},
                {R.id.adjustmentsContainer, View.class}, {R.id.whiteBalanceRecyclerView, RecyclerView.class}};
        for (Object[] v : views) {
            View view = a.findViewById((Integer) v[0]);
            assertTrue(a.getResources().getResourceEntryName((Integer) v[0]) + ": " + view, ((Class<?>) v[1]).isInstance(view));
        }
    }

    @Test
    public void pinnedIdsMatchR() throws Exception {
        for (String id : ("actionButton adjustmentsButton adjustmentsContainer bitrateSeekBar bitrateTextView"
                + " brightnessSeekBar fragmentContainer frameRefreshSeekBar framerateSeekBar itemAccesory itemText"
                + " keyframeSeekBar latencySeekBar settingsButton statusTextView textView tipsContainer topLayout"
                + " whiteBalanceSeekBar").split(" ")) {
            assertEquals(id, R.id.class.getField(id).getInt(null), ViewIds.class.getField(id).getInt(null));
        }
    }
}
