// Stand-in for the maker's account module interface: only the call the pay client makes.
package com.mihoyo.combo.interf

interface IAccountModuleInternal {
    fun invalidLoginState()
}
