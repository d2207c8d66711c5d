/*
 * The first log line runs before chain.proceed and the second after it returns, so the time covers
 * the rest of the chain and the network. A call that throws leaves only the first line.
 */
package app.network

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs each request's method and URL, and the answer's status code and time taken.
 */
class LoggingInterceptor : Interceptor {

    private val tag = LoggingInterceptor::class.simpleName

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val start = System.nanoTime()
        Log.d(tag, "${request.method()} ${request.url()}")
        val response = chain.proceed(request)
        Log.d(tag, "${response.code()} ${request.url()} in ${(System.nanoTime() - start) / 1_000_000} ms")
        return response
    }
}
