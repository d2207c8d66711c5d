/*
 * Supplies an Android Context together with a text label.
 */
package app.discovery;

import android.content.Context;

public interface AppContextProvider {

  Context getContext();

  String getLabel();
}
