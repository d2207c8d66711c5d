/*
 * Retrofit builds the implementation. removeDevice returns a Call that does nothing until it is
 * enqueued, for example with AvailableDeviceCallback, or executed. The companion's Gson is
 * lenient, so it accepts loosely formed JSON.
 */
package app.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * HTTP calls to a desktop client found by [DeviceScanner] (base URL http://<its address>:<its port>).
 * The desktop side's routes are not in this app's files: "devices/remove" with the phone's id as
 * the "uuid" query parameter is this app's choice.
 */
interface AvailableDeviceApi {

    /**
     * Asks the client to forget the phone with this id.
     */
    @POST("devices/remove")
    fun removeDevice(@Query("uuid") uuid: String): Call<ResponseBody>

    companion object {
        val gson: Gson = GsonBuilder().setLenient().create()
    }
}
