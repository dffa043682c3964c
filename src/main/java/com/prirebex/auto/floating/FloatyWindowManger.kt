package com.prirebex.auto.floating

/**
 * The floating circular menu. Nothing in this app shows one, so there is none to hide.
 */
object FloatyWindowManger {
    fun hideCircularMenu() {
    }
}
