/*
 * Maps random UUID strings to sessions so the page's bridge can find its session by id. Entries
 * stay in the ConcurrentHashMap until remove is called, and get returns null after that.
 */
package com.dalvivex.sdk.platform.module.pay.webcheckout

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object WebCheckoutSessionRegistry {
    private val sessions = ConcurrentHashMap<String, WebCheckoutSession>()

    @JvmStatic
    fun register(session: WebCheckoutSession): String {
        val sessionId = UUID.randomUUID().toString()
        sessions[sessionId] = session
        return sessionId
    }

    @JvmStatic
    fun get(sessionId: String): WebCheckoutSession? = sessions[sessionId]

    @JvmStatic
    fun remove(sessionId: String) {
        sessions.remove(sessionId)
    }
}
