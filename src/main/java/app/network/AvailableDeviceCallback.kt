/*
 * Retrofit calls onResponse for any HTTP answer, 4xx and 5xx included, and onFailure when no
 * usable answer came, such as on a network error or cancellation. So onResult gets false in both
 * of those failure cases.
 */
package app.network

import android.util.Log
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Logs the answer to an [AvailableDeviceApi] call and passes whether it succeeded (a 2xx answer)
 * to [onResult], when one is given.
 */
class AvailableDeviceCallback(private val onResult: ((Boolean) -> Unit)?) : Callback<ResponseBody> {

    private val tag = AvailableDeviceCallback::class.simpleName

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        Log.d(tag, "${call.request().url()}: ${response.code()}")
        onResult?.invoke(response.isSuccessful)
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        Log.d(tag, "${call.request().url()} failed: $t")
        onResult?.invoke(false)
    }
}
