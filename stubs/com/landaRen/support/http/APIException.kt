// Stand-in for the maker's HTTP error type: a server retcode with its description. The flags are
// read from the code; 115 is an invalid token, the other codes are this stand-in's own.
package com.landaRen.support.http

class APIException(val code: Int, val describe: String?) : RuntimeException(describe) {
    val isTokenInvalidWhenPay: Boolean get() = code == TOKEN_INVALID
    val isPayLimit4Janpan: Boolean get() = code == PAY_LIMIT_JAPAN
    val isPayRisk: Boolean get() = code == PAY_RISK
    val isSpecificRisk: Boolean get() = code == SPECIFIC_RISK
    val isAi: Boolean get() = code == AI_RISK
    val isAgeGateNeedVPC: Boolean get() = code == AGE_GATE_NEED_VPC
    val isAgeGateRestrict: Boolean get() = code == AGE_GATE_RESTRICT

    companion object {
        const val TOKEN_INVALID = 115
        const val PAY_LIMIT_JAPAN = 20001
        const val PAY_RISK = 20002
        const val SPECIFIC_RISK = 20003
        const val AI_RISK = 20004
        const val AGE_GATE_NEED_VPC = 20005
        const val AGE_GATE_RESTRICT = 20006
    }
}
