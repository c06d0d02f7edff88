// Stand-in for the maker's Rx adapter: runs the call on the io scheduler.
package com.mihoyo.combo.net.rxadapter

import com.mihoyo.combo.common.ComboNetClient
import rx.Observable
import rx.schedulers.Schedulers

object RxJavaObservableAdapter {
    @JvmStatic
    fun <T> adapt(call: ComboNetClient.Call<T>): Observable<T> =
        Observable.fromCallable { call.execute() }.subscribeOn(Schedulers.io())
}
