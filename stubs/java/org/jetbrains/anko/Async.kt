// Stand-in for the Anko library's doAsync and uiThread (org.jetbrains.anko), used because the
// package registry does not serve Anko. It holds only what InitialProfileActivity and Splash call.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Receiver of a doAsync task. It holds the caller weakly, so a task does not keep a closed
 * screen alive.
 */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

/** Shared background threads for every doAsync task; daemon threads do not hold the process. */
private val backgroundExecutor: ExecutorService = Executors.newCachedThreadPool { runnable ->
    val thread = Thread(runnable, "doAsync")
    thread.isDaemon = true
    thread
}

/**
 * Runs task on a background thread. A throwable from the task is logged and handed to
 * exceptionHandler when one is given.
 */
fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = null,
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundExecutor.submit(Callable<Unit> {
        try {
            context.task()
        } catch (throwable: Throwable) {
            Log.e("doAsync", "Background task failed", throwable)
            exceptionHandler?.invoke(throwable)
        }
    })
}

/**
 * Posts f(caller) to the main thread. Returns false, and runs nothing, when the caller is gone.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    // This always posts, even when already on the main thread; Anko's uiThread runs f at once
    // there.
    Handler(Looper.getMainLooper()).post { f(ref) }
    return true
}
