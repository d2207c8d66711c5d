/*
 * Switches a SettingsFragment between automatic and manual network settings on click. Both
 * branches swap which row's itemAccesory image is shown, fill the edit text found under
 * ViewIds.bitrateEditText with the port stored in AppSettings, toggle the manual details panel and
 * store the automatic flag. Only the automatic branch resets the port to 8086. It does this in
 * AppSettings and also on the fragment's RTSP server if one exists.
 */
package unnamed;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.ralnezo.webcam.R;

import app.settings2.AppSettings;
import app.ui.ids.ViewIds;
import rtsp.display.RtspServer;
import app.settings.SettingsFragment;
import kotlin.jvm.internal.Intrinsics;

public final class NetworkToggleListener implements View.OnClickListener {
  /**
   * 0 picks automatic and 1 picks manual. Other values throw a NullPointerException on click.
   */
  public final int action;
  public final Object owner;

  @Override public final void onClick(View view) {
    switch (action) {
      case 0:
        View accessory = ((SettingsFragment)this.owner).findCachedView(ViewIds.networkAutomatic).findViewById(R.id.itemAccesory);
        Intrinsics.checkExpressionValueIsNotNull(accessory, "networkAutomatic.findVie…eView>(R.id.itemAccesory)");
        ((ImageView)accessory).setVisibility(View.VISIBLE);
        accessory = ((SettingsFragment)this.owner).findCachedView(ViewIds.networkManual).findViewById(R.id.itemAccesory);
        Intrinsics.checkExpressionValueIsNotNull(accessory, "networkManual.findViewBy…eView>(R.id.itemAccesory)");
        ((ImageView)accessory).setVisibility(View.GONE);
        // The stored port is set before the text is filled, so the field shows 8086 right after
        // automatic is chosen.
        AppSettings.instance.setServerPort(8086);
        RtspServer rtspServer = ((SettingsFragment)this.owner).rtspServer;
        // A null server is skipped, which leaves only the stored setting changed.
        if (rtspServer != null) {
          rtspServer.port = 8086;
        }
        View network = ((SettingsFragment)this.owner).findCachedView(ViewIds.bitrateEditText);
        ((EditText)network).setText((CharSequence)String.valueOf(AppSettings.instance.getServerPort()));
        network = ((SettingsFragment)this.owner).findCachedView(ViewIds.networkManualDetails);
        Intrinsics.checkExpressionValueIsNotNull(network, "networkManualDetails");
        network.setVisibility(View.GONE);
        AppSettings.instance.setAutomaticNetwork(true);
        break;
      case 1:
        accessory = ((SettingsFragment)this.owner).findCachedView(ViewIds.networkAutomatic).findViewById(R.id.itemAccesory);
        Intrinsics.checkExpressionValueIsNotNull(accessory, "networkAutomatic.findVie…eView>(R.id.itemAccesory)");
        ((ImageView)accessory).setVisibility(View.GONE);
        accessory = ((SettingsFragment)this.owner).findCachedView(ViewIds.networkManual).findViewById(R.id.itemAccesory);
        Intrinsics.checkExpressionValueIsNotNull(accessory, "networkManual.findViewBy…eView>(R.id.itemAccesory)");
        ((ImageView)accessory).setVisibility(View.VISIBLE);
        // Manual mode keeps the stored port and shows it as text; for example, a saved 9000
        // appears as "9000".
        network = ((SettingsFragment)this.owner).findCachedView(ViewIds.bitrateEditText);
        ((EditText)network).setText((CharSequence)String.valueOf(AppSettings.instance.getServerPort()));
        network = ((SettingsFragment)this.owner).findCachedView(ViewIds.networkManualDetails);
        Intrinsics.checkExpressionValueIsNotNull(network, "networkManualDetails");
        network.setVisibility(View.VISIBLE);
        AppSettings.instance.setAutomaticNetwork(false);
        break;
      default:
        throw null;
    }
  }

  public NetworkToggleListener(int action, Object owner) {
    this.action = action;
    this.owner = owner;
  }
}
