/*
 * Handles three MainActivity buttons, picked by the action code: toggling the RTSP server, showing
 * encoder info through MediaUtils, and opening a chooser dialog of the encoders found by the
 * activity's EncoderDebugger. The chooser lists each codec in a single-choice ArrayAdapter. It
 * passes both the activity and the same codec list to EncoderDebugClickListener, so a tapped row
 * position lines up with that list. Any other action code throws a NullPointerException.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.dorbevo.MainActivity;

import java.util.Iterator;
import java.util.List;

import app.stream.MediaUtils;
import app.media.stream.hw.EncoderDebugger;
import app.media.stream.hw.EncoderLister;
import rtsp.display.RtspServer;
import app.listeners.DismissDialogListener;
import app.listeners.EncoderDebugClickListener;
import kotlin.jvm.internal.Intrinsics;

public final class EncoderDialogClickListener implements View.OnClickListener {
  public final int action;
  public final Object activity;

  @Override public final void onClick(View view) {
    switch (action) {
      case 0:
        ((MainActivity)this.activity).updateServerUi(!((MainActivity)this.activity).streaming);
        RtspServer rtspServer = ((MainActivity)this.activity).rtspServer;
        // With no server yet, only the UI changes.
        if (rtspServer != null) {
          if (((MainActivity)this.activity).streaming) {
            rtspServer.start();
          } else {
            rtspServer.stop();
          }
        }
        break;
      case 1:
        MediaUtils.showEncoderInfo(((MainActivity)this.activity));
        break;
      case 2:
        MainActivity mainActivity = ((MainActivity)this.activity);
        EncoderDebugger debugger = mainActivity.encoderDebugger;
        // An unset debugger throws Kotlin's UninitializedPropertyAccessException naming
        // "debugger".
        if (debugger == null) {
          Intrinsics.throwUninitializedPropertyAccessException("debugger");
          throw null;
        }
        List availableCodecs = debugger.availableCodecs;
        Intrinsics.checkExpressionValueIsNotNull(availableCodecs, "debugger.availableCodecs");
        AlertDialog.Builder builder = (new AlertDialog.Builder(mainActivity));
        builder.setTitle((CharSequence)"Select encoder:");
        ArrayAdapter adapter = new ArrayAdapter((Context)mainActivity, android.R.layout.select_dialog_singlechoice);
        Iterator iterator = availableCodecs.iterator();

        while(iterator.hasNext()) {
          EncoderLister.EncoderInfo item = (EncoderLister.EncoderInfo)iterator.next();
          String hwAcc;
          // The hw_acc and from_vendor parts use MediaCodecInfo methods added in API 29, so on
          // older devices both parts stay empty.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaCodecInfo info = item.info;
            Intrinsics.checkExpressionValueIsNotNull(info, "item.info");
            hwAcc = " hw_acc=" + info.isHardwareAccelerated();
          } else {
            hwAcc = "";
          }

          String fromVendor = "";
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaCodecInfo vendorInfo = item.info;
            Intrinsics.checkExpressionValueIsNotNull(vendorInfo, "item.info");
            fromVendor = "from_vendor=" + vendorInfo.isVendor();
          }

          // Example on API 29 or later: name "enc", hardware true and vendor false give "enc
          // hw_acc=true from_vendor=false", with two spaces because hwAcc starts with one. Below
          // API 29 the label is "enc" followed by two spaces.
          adapter.add(item.name + " " + hwAcc + " " + fromVendor);
        }

        builder.setNegativeButton((CharSequence)"cancel", (DialogInterface.OnClickListener)DismissDialogListener.INSTANCE);
        builder.setAdapter((ListAdapter)adapter, (DialogInterface.OnClickListener)(new EncoderDebugClickListener(mainActivity, availableCodecs)));
        builder.show();
        break;
      default:
        throw null;
    }
  }

  public EncoderDialogClickListener(int action, Object activity) {
    this.action = action;
    this.activity = activity;
  }
}
