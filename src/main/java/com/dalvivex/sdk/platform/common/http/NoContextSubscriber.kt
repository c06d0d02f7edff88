/*
 * Adapts an RxJava Subscriber so subclasses handle each item in call and each error in
 * handleOnError. By default handleOnError only logs a warning with the class name and message;
 * completion does nothing.
 */
package com.dalvivex.sdk.platform.common.http

import com.combosdk.framework.utils.ComboLog
import rx.Subscriber

/**
 * 不持有 Context 的订阅者：onNext 交给 [call]，onError 交给 [handleOnError]
 */
abstract class NoContextSubscriber<T> : Subscriber<T>() {

    abstract fun call(t: T)

    override fun onNext(t: T) {
        call(t)
    }

    override fun onError(e: Throwable) {
        handleOnError(e)
    }

    override fun onCompleted() {
    }

    open fun handleOnError(throwable: Throwable) {
        ComboLog.w("${javaClass.name} error: ${throwable.message}")
    }
}
