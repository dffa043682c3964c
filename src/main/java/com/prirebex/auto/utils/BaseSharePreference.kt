package com.prirebex.auto.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.stardust.app.GlobalAppContext
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * The app's one key-value store. Beans are kept as Base64 of their Java serialization.
 */
class BaseSharePreference private constructor(context: Context) {
    private val sp: SharedPreferences =
        context.getSharedPreferences("base_share_preference", Context.MODE_PRIVATE)

    companion object {
        @JvmField
        var mInstance: BaseSharePreference? = null

        /** The same store as getSpObject(), for callers that read it as a property. */
        val spObject: BaseSharePreference
            @JvmName("spObject") get() = getSpObject()

        @JvmStatic
        @Synchronized
        fun getSpObject(): BaseSharePreference =
            mInstance ?: BaseSharePreference(GlobalAppContext.get()).also { mInstance = it }
    }

    fun getBoolean(key: String, defValue: Boolean) = sp.getBoolean(key, defValue)

    fun putBoolean(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()

    fun getInt(key: String, defValue: Int) = sp.getInt(key, defValue)

    fun putInt(key: String, value: Int) = sp.edit().putInt(key, value).apply()

    fun putBean(key: String, bean: Serializable) {
        try {
            val bytes = ByteArrayOutputStream()
            ObjectOutputStream(bytes).use { it.writeObject(bean) }
            sp.edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The stored bean, or null when there is none or it can't be read.
     */
    fun getBean(key: String): Any? {
        val value = sp.getString(key, null) ?: return null
        return try {
            ObjectInputStream(ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP))).use { it.readObject() }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
