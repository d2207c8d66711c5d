/*
 * Removes the device at a fixed adapter position from both the saved list and the displayed list.
 * If that device also appears in NsdServiceAdvertiser's list with an IPv4 address, the listener
 * first asks it over HTTP to forget this client. That request is queued asynchronously, so the
 * local removal does not wait for it. Afterwards the adapter is notified and the advertiser
 * filters its devices.
 */
package app.ui.adapters

import android.view.View
import app.discovery.NsdServiceAdvertiser
import app.network.AvailableDeviceApi
import app.network.AvailableDeviceCallback
import app.network.LoggingInterceptor
import app.settings2.AppSettings
import com.dorbevo.WebCamApp
import app.util.AppUtils
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class DeviceRemoveClickListener(
    val adapter: DeviceAdapter,
    val position: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The discovered device is matched by uuid, and the first match is used.
        val deleted = adapter.devices[position]
        val nsdDevice = NsdServiceAdvertiser.instance.devices.firstOrNull { device ->
            deleted.uuid == device.uuid
        }

        val deviceIp = nsdDevice?.hostAddresses?.let { AppUtils.firstIpv4Address(it) }
        if (nsdDevice != null && deviceIp != null) {
            val deviceUrl = "$deviceIp:${nsdDevice.port}"
            val apiService = Retrofit.Builder()
                .baseUrl("http://$deviceUrl")
                .addConverterFactory(GsonConverterFactory.create(AvailableDeviceApi.gson))
                .client(
                    OkHttpClient.Builder()
                        .addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
                        .addInterceptor(LoggingInterceptor())
                        .build()
                )
                .build()
                .create(AvailableDeviceApi::class.java)
            // Tell the device to forget this client
            apiService.removeDevice(WebCamApp.getInstance().label).enqueue(AvailableDeviceCallback(null))
        }

        // Removal happens whether or not the remote request was sent.
        adapter.devices.removeAt(position)
        AppSettings.instance.saveDevices(adapter.devices.toTypedArray())
        adapter.notifyItemRemoved(position)
        // Rows from position onward are rebound so their positions stay current. The count passed
        // is the new list size, which covers every row after the removed one.
        adapter.notifyItemRangeChanged(position, adapter.devices.size)
        NsdServiceAdvertiser.instance.filterDevices()
    }
}
