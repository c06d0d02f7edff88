// Stand-in for the maker's hotfix runtime hook. The runtime that would patch methods is absent,
// so every m__m slot stays null and the original bodies run.
package com.mihoyo.hotfix.runtime.patch

interface RuntimeDirector {
    fun isRedirect(index: Int): Boolean

    fun invocationDispatch(index: Int, receiver: Any?, vararg args: Any?): Any?
}
