package com.dorbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.discovery.NsdServiceAdvertiser;
import app.resources.ResourceIds;
import app.ui.ids.ViewIds;
import com.dorbevo.layouts.InsetsFrameLayout;
import com.dorbevo.views.AlphaImageButton;
import com.ralnezo.webcam.R;
import com.valrevex.streaming.gl.SurfaceView;

import host.AppHost;
import host.CameraHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class StreamingActivityTest {
    @After
    public void tearDown() {
        NsdServiceAdvertiser.instance.stop();
    }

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

    /** Every id the code reads as a number (ViewIds.x, ResourceIds.x) equals R's id of that name. */
    @Test
    public void numericIdsTheCodeReadsMatchR() throws Exception {
        Pattern use = Pattern.compile("\\b(ViewIds|ResourceIds)\\.(\\w+)");
        Set<String> seen = new TreeSet<>();
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                for (Matcher m = use.matcher(Files.readString(f)); m.find(); ) seen.add(m.group(1) + " " + m.group(2));
            }
        }
        assertTrue(seen.size() > 60);
        for (String u : seen) {
            String name = u.split(" ")[1];
            boolean view = u.startsWith("ViewIds");
            assertEquals(u, (view ? R.id.class : R.drawable.class).getField(name).getInt(null),
                    (view ? ViewIds.class : ResourceIds.class).getField(name).getInt(null));
        }
    }
}
