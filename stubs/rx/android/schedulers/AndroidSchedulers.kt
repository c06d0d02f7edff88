// Stand-in for RxAndroid's AndroidSchedulers (served only as an AAR): a scheduler that posts its
// work to the main Looper.
package rx.android.schedulers

import android.os.Handler
import android.os.Looper
import rx.Scheduler
import rx.schedulers.Schedulers

object AndroidSchedulers {
    @JvmStatic
    fun mainThread(): Scheduler {
        // Makes a new Handler and Scheduler on each call; RxAndroid returns one shared main-thread
        // scheduler.
        val handler = Handler(Looper.getMainLooper())
        return Schedulers.from { runnable -> handler.post(runnable) }
    }
}
