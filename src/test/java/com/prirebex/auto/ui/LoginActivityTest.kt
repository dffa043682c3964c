/*
 * Runs LoginActivity against a local server whose answer depends on the posted password. secret1
 * logs in with a token built from the mobile, "down" gives a bare HTTP 500, and any other password
 * gives 401. login sets the password, clicks, waits for the button to be enabled and a toast to
 * show, then returns the toast and clears it. The test walks through empty input, the visibility
 * and clear toggles, the refused and failed logins, and finally success.
 */
package com.prirebex.auto.ui

import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.Button
import android.widget.EditText
import android.widget.ToggleButton
import com.prirebex.auto.R
import com.prirebex.auto.TestServer
import com.prirebex.auto.TestServer.envelope
import com.prirebex.auto.TestServer.idleUntil
import com.prirebex.auto.api.Api
import com.prirebex.auto.model.UserModel
import com.prirebex.auto.utils.BaseSharePreference
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Test
    fun checksTogglesRefusesAndLogsIn() {
        TestServer.start {
            val f = TestServer.form(it)
            when (f["password"]) {
                "secret1" -> envelope(200, "登录成功", """{"type":"Bearer","authorization":"tk-${f["mobile"]}"}""")
                "down" -> MockResponse().setResponseCode(500)
                else -> envelope(401, "账号或密码错误")
            }
        }.use {
            val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            val user = activity.findViewById<EditText>(R.id.login_user)
            val pwd = activity.findViewById<EditText>(R.id.login_passwd)
            val button = activity.findViewById<Button>(R.id.Login_btn_Login)
            val login = { text: String ->
                pwd.setText(text)
                button.performClick()
                idleUntil { button.isEnabled && ShadowToast.shownToastCount() > 0 }
                ShadowToast.getTextOfLatestToast().also { ShadowToast.reset() }
            }
            assertEquals("账号密码不能为空", login(""))

            user.setText("13800138000")
            pwd.setText("abc")
            val toggle = activity.findViewById<ToggleButton>(R.id.togglePwd)
            toggle.performClick()
            assertTrue(pwd.transformationMethod is HideReturnsTransformationMethod)
            toggle.performClick()
            assertTrue(pwd.transformationMethod is PasswordTransformationMethod)
            // The clear toggle starts checked; clicking it empties both the user and the password
            // fields.
            activity.findViewById<ToggleButton>(R.id.clearUser).apply { assertTrue(isChecked) }.performClick()
            assertEquals("", user.text.toString() + pwd.text)

            user.setText("13800138000")
            assertEquals("账号或密码错误", login("wrong1"))
            // A 500 without the JSON envelope surfaces to the user as the HTTP status line.
            assertEquals("HTTP 500 Server Error", login("down"))
            pwd.setText("secret1")
            button.performClick()
            // Success raises no awaited toast; the screen finishing is the signal that login
            // completed.
            idleUntil { activity.isFinishing }
            assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
            assertEquals("tk-13800138000", Api.token)
            // The token is both set on Api and saved with the user model under key_user.
            assertEquals("tk-13800138000", (BaseSharePreference.spObject.getBean("key_user") as UserModel).authorization)
        }
    }
}
