/*
 * Sets one of five MainActivity seek bars, picked by index, to a fractional value scaled to a
 * percentage. As a Runnable, it can be posted to run later. Indices 0 to 4 select bitrate,
 * framerate, keyframe, frame refresh and latency, and any other index throws a
 * NullPointerException.
 */
package unnamed;

import android.widget.SeekBar;

import com.dorbevo.MainActivity;

import app.ui.ids.ViewIds;

public final class SeekBarProgressRunnable implements Runnable {
  public final int index;
  public final float value;
  public final Object activity;

  @Override public final void run() {
    switch (index) {
      case 0:
        ((SeekBar)((MainActivity)activity).findView(ViewIds.bitrateSeekBar)).setProgress((int)(value * 100));
        break;
      case 1:
        ((SeekBar)((MainActivity)activity).findView(ViewIds.framerateSeekBar)).setProgress((int)(value * 100));
        break;
      case 2:
        ((SeekBar)((MainActivity)activity).findView(ViewIds.keyframeSeekBar)).setProgress((int)(value * 100));
        break;
      case 3:
        ((SeekBar)((MainActivity)activity).findView(ViewIds.frameRefreshSeekBar)).setProgress((int)(value * 100));
        break;
      case 4:
        ((SeekBar)((MainActivity)activity).findView(ViewIds.latencySeekBar)).setProgress((int)(value * 100));
        break;
      default:
        throw null;
    }
  }

  public SeekBarProgressRunnable(int index, float value, Object activity) {
    this.index = index;
    this.value = value;
    this.activity = activity;
  }
}
