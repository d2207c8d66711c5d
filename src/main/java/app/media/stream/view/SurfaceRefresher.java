/*
 * run() only asks the held view for a new layout pass, so it must run on the view's thread, which
 * posting it to the view's handler ensures.
 */
package app.media.stream.view;

import com.valrevex.streaming.gl.SurfaceView;

/**
 * Posted to the view's handler after its aspect ratio changes, so the view is measured again.
 */
public class SurfaceRefresher implements Runnable {

    public final SurfaceView surfaceView;

    public SurfaceRefresher(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    @Override
    public void run() {
        surfaceView.requestLayout();
    }
}
