// Stand-in for the maker's framework entry: its account module only keeps whether the login is
// still valid.
package com.mihoyo.combo

import com.mihoyo.combo.interf.IAccountModuleInternal

object MHYCombo {
    object AccountModule : IAccountModuleInternal {
        @Volatile
        var isLoginValid = true

        override fun invalidLoginState() {
            isLoginValid = false
        }
    }

    @JvmStatic
    fun accountModule(): Any = AccountModule
}
