/*
 * Closes the loading toast when a step fails; the throwable goes only to the redirect and is never
 * inspected, and nothing is rethrown.
 */
package com.dalvivex.sdk.platform.module.pay.google.core

import com.mihoyo.combo.plugin.ui.ReplaceableUIManager
import com.mihoyo.hotfix.runtime.patch.RuntimeDirector

import kotlin.jvm.functions.Function1

internal object CloseLoadingOnError : Function1<Throwable, Unit> {
    @JvmField
    var m__m: RuntimeDirector? = null

    /**
     * With no active redirect for index 0, the only effect is the toast close.
     */
    override fun invoke(throwable: Throwable) {
        val runtimeDirector = m__m
        if (runtimeDirector != null) {
            if (runtimeDirector.isRedirect(0)) {
            runtimeDirector.invocationDispatch(
                0,
                this,
                throwable
            )
            return
        }
        }
        ReplaceableUIManager.closeToastWithLoading()
    }
}
