/*
 * Holds a semaphore created with no permits, so a thread that acquires it blocks until another
 * thread releases one. Construction also creates a permission handler that is not kept.
 */
package app.screenrecord;

import com.valrevex.streaming.screenmirror.ScreenRecordPermissionHandler;

import java.util.concurrent.Semaphore;

import kotlin.jvm.internal.Intrinsics;

public final class PermissionWaiter {

    public final Semaphore semaphore;

    public PermissionWaiter() {
        Intrinsics.checkExpressionValueIsNotNull(ScreenRecordPermissionHandler.class.getSimpleName(),
                "ScreenRecordPermissionHa\u2026er::class.java.simpleName");
        new ScreenRecordPermissionHandler();
        this.semaphore = new Semaphore(0);
    }
}
