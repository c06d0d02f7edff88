/*
 * Names the scene an order is finished in; GoogleOrderFinish sends the enum name.
 */
package com.dalvivex.sdk.platform.constants

/**
 * 完成订单的场景
 */
enum class Scene {
    Pay,
}
