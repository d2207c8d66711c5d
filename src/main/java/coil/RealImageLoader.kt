@file:JvmName("RealImageLoader")

package coil

import coil.intercept.RealInterceptorChain
import coil.request.ImageRequest
import kotlinx.coroutines.coroutineScope

/**
 * Passes [request] through [chain] inside a child coroutine scope.
 */
internal suspend fun executeChain(chain: RealInterceptorChain, request: ImageRequest) =
    coroutineScope { chain.proceed(request) }
