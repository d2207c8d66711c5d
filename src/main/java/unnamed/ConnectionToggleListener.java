/*
 * Switches a SettingsFragment between automatic and manual connection modes on click. Each branch
 * marks the chosen row by showing its itemAccesory image and hiding the other row's, toggles the
 * manual details panel, and then writes the choice to the shared AppSettings instance. Automatic
 * mode also resets the protocol to AppSettings.defaultProtocol, while manual mode leaves the
 * stored protocol as it is.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;

import com.ralnezo.webcam.R;

import app.settings2.AppSettings;
import app.ui.ids.ViewIds;
import app.settings.SettingsFragment;
import kotlin.jvm.internal.Intrinsics;

public final class ConnectionToggleListener implements View.OnClickListener {
  /**
   * 0 picks automatic and 1 picks manual. Other values throw a NullPointerException on click.
   */
  public final int action;
  public final Object owner;

  @Override public final void onClick(View view) {
    switch (action) {
      case 0:
        View accessory = ((SettingsFragment)this.owner).findCachedView(ViewIds.connectionAutomatic).findViewById(R.id.itemAccesory);
        // The check throws if the row holds no itemAccesory view, before the cast to ImageView is
        // reached.
        Intrinsics.checkExpressionValueIsNotNull(accessory, "connectionAutomatic.find…eView>(R.id.itemAccesory)");
        ((ImageView)accessory).setVisibility(View.VISIBLE);
        accessory = ((SettingsFragment)this.owner).findCachedView(ViewIds.connectionManual).findViewById(R.id.itemAccesory);
        Intrinsics.checkExpressionValueIsNotNull(accessory, "connectionManual.findVie…eView>(R.id.itemAccesory)");
        ((ImageView)accessory).setVisibility(View.GONE);
        // The manual details panel is hidden in automatic mode and shown in manual mode, so its
        // fields are visible only while manual is chosen.
        View connectionManualDetails = ((SettingsFragment)this.owner).findCachedView(ViewIds.connectionManualDetails);
        Intrinsics.checkExpressionValueIsNotNull(connectionManualDetails, "connectionManualDetails");
        connectionManualDetails.setVisibility(View.GONE);
        AppSettings.instance.setProtocol(AppSettings.defaultProtocol);
        AppSettings.instance.setAutomaticConnection(true);
        break;
      case 1:
        accessory = ((SettingsFragment)this.owner).findCachedView(ViewIds.connectionAutomatic).findViewById(R.id.itemAccesory);
        Intrinsics.checkExpressionValueIsNotNull(accessory, "connectionAutomatic.find…eView>(R.id.itemAccesory)");
        ((ImageView)accessory).setVisibility(View.GONE);
        accessory = ((SettingsFragment)this.owner).findCachedView(ViewIds.connectionManual).findViewById(R.id.itemAccesory);
        Intrinsics.checkExpressionValueIsNotNull(accessory, "connectionManual.findVie…eView>(R.id.itemAccesory)");
        ((ImageView)accessory).setVisibility(View.VISIBLE);
        connectionManualDetails = ((SettingsFragment)this.owner).findCachedView(ViewIds.connectionManualDetails);
        Intrinsics.checkExpressionValueIsNotNull(connectionManualDetails, "connectionManualDetails");
        connectionManualDetails.setVisibility(View.VISIBLE);
        // Only the flag is written here, so a protocol chosen earlier stays stored.
        AppSettings.instance.setAutomaticConnection(false);
        break;
      default:
        throw null;
    }
  }

  public ConnectionToggleListener(int action, Object owner) {
    this.action = action;
    this.owner = owner;
  }
}
