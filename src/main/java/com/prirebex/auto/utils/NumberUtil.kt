/*
 * Checks a mobile number by matching the whole string against one precompiled regex; null never
 * matches.
 */
package com.prirebex.auto.utils

object NumberUtil {
    private val PHONE = Regex("1[3-9]\\d{9}")

    /**
     * 中国大陆手机号：11 位，1 开头，第二位 3-9
     */
    @JvmStatic
    fun isPhoneNumber(number: String?): Boolean = number != null && PHONE.matches(number)
}
