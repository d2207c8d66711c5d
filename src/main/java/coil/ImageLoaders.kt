@file:JvmName("ImageLoaders")

package coil

import coil.request.ImageRequest
import kotlinx.coroutines.runBlocking

/**
 * Executes [request] and blocks the current thread until the result is available.
 */
public fun ImageLoader.executeBlocking(request: ImageRequest) = runBlocking { execute(request) }
