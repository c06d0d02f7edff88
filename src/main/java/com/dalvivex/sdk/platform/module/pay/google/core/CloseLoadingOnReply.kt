/*
 * Closes the loading toast once the pay platform list reply arrives. The reply is never read here,
 * so an empty list and a full list behave the same. Only a redirect for index 0 replaces this.
 */
package com.dalvivex.sdk.platform.module.pay.google.core

import com.mihoyo.combo.plugin.ui.ReplaceableUIManager
import com.mihoyo.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.entity.ListAppPayPlatReply

import kotlin.jvm.functions.Function1

internal object CloseLoadingOnReply : Function1<ListAppPayPlatReply, Unit> {
    @JvmField
    var m__m: RuntimeDirector? = null

    override fun invoke(reply: ListAppPayPlatReply) {
        val runtimeDirector = m__m
        if (runtimeDirector != null) {
            if (runtimeDirector.isRedirect(0)) {
            runtimeDirector.invocationDispatch(
                0,
                this,
                reply
            )
            return
        }
        }
        ReplaceableUIManager.closeToastWithLoading()
    }
}
