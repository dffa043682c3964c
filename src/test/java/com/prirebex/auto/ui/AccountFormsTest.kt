/*
 * Drives the register and password-reset screens against a local test server. It checks the toast
 * each validation step raises, the SMS request, and the form posted on success. submit clicks a
 * view, waits for a toast, returns its text and clears the toast record. succeeds also checks that
 * the screen finishes and starts LoginActivity. The server's answer depends on refuse, which the
 * tests set around a single submission.
 */
package com.prirebex.auto.ui

import android.app.Activity
import android.text.method.HideReturnsTransformationMethod
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.prirebex.auto.R
import com.prirebex.auto.TestServer
import com.prirebex.auto.TestServer.envelope
import com.prirebex.auto.TestServer.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountFormsTest {
    private var refuse = false // the server refuses the register or reset with the code's message
    /**
     * The form both screens are expected to post on success; comparing maps makes field order
     * irrelevant.
     */
    private val sent = mapOf("mobile" to "13800138000", "code" to "123456", "password" to "secret1", "password_confirmation" to "secret1")

    private fun Activity.text(id: Int) = findViewById<TextView>(id)

    /**
     * Resetting the toast record after reading means each submit waits for a toast raised by its
     * own click, not an earlier one.
     */
    private fun Activity.submit(id: Int): String? {
        text(id).performClick()
        idleUntil { ShadowToast.shownToastCount() > 0 }
        return ShadowToast.getTextOfLatestToast().also { ShadowToast.reset() }
    }

    /** Submits the good form: the toast, login opened, this screen closed. */
    private fun Activity.succeeds(id: Int, toast: String) {
        assertEquals(toast, submit(id))
        assertTrue(isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(this).nextStartedActivity.component!!.className)
    }

    @Test
    fun registerChecksInOrderSendsSmsAndRegisters() {
        TestServer.start { if (refuse) envelope(422, "验证码错误") else envelope(200, "ok") }.use { server ->
            val a = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
            // Each step fills one more field before a submit, so the toasts show the order of
            // checks: agreement, phone number, code, then a 6-20 character password.
            val steps = listOf<() -> Unit>(
                {}, { a.findViewById<CheckBox>(R.id.checkbox).isChecked = true },
                { a.text(R.id.accountET).text = "13800138000" }, { a.text(R.id.codeET).text = "123456" })
            val toasts = listOf("请先同意用户协议", "请输入正确的手机号", "请输入正确的验证码", "请设置6-20位密码")
            steps.zip(toasts).forEach { (fill, toast) -> fill(); assertEquals(toast, a.submit(R.id.registerTV)) }
            // None of the failed validations reached the server.
            assertEquals(0, server.requestCount)

            a.text(R.id.smsTV).performClick()
            // The SMS request goes out asynchronously, so the test idles until the server has
            // recorded it.
            idleUntil { server.requestCount == 1 }
            assertEquals(mapOf("mobile" to "13800138000"), TestServer.form(server.takeRequest()))
            // After sending, the SMS button is disabled and its text starts with the resend
            // prompt.
            assertFalse(a.text(R.id.smsTV).isEnabled)
            assertTrue(a.text(R.id.smsTV).text.startsWith("重新获取"))

            a.findViewById<View>(R.id.showIV).performClick()
            assertTrue(a.text(R.id.passwordET).transformationMethod is HideReturnsTransformationMethod)
            a.text(R.id.passwordET).text = "secret1"
            // With refuse set, the server answers 422 and the screen toasts the server's message.
            // refuse is cleared right after so the next submission succeeds.
            refuse = true
            assertEquals("验证码错误", a.submit(R.id.registerTV))
            refuse = false
            // Drops the refused register request, so the next takeRequest returns the successful
            // one.
            server.takeRequest()
            a.succeeds(R.id.registerTV, "注册成功,请登录")
            assertEquals(sent, TestServer.form(server.takeRequest()))
        }
    }

    @Test
    fun resetRefusesSmsAndMismatchThenResets() {
        TestServer.start {
            // The SMS path always fails with 422 here. Other paths fail only while refuse is set,
            // and otherwise return 200 with a string data field.
            if (it.path == "/api/v1/sms") envelope(422, "账号不存在") else if (refuse) envelope(422, "验证码错误") else envelope(200, "重置成功", "\"ok\"")
        }.use { server ->
            val a = Robolectric.buildActivity(ResetActivity::class.java).setup().get()
            a.findViewById<CheckBox>(R.id.checkbox).isChecked = true
            a.text(R.id.accountET).text = "13800138000"
            assertEquals("账号不存在", a.submit(R.id.smsTV))
            a.text(R.id.codeET).text = "123456"
            a.text(R.id.passwordETA).text = "secret1"
            a.text(R.id.passwordETB).text = "secret"
            assertEquals("两次密码输入不一样", a.submit(R.id.sureTV))
            a.text(R.id.passwordETB).text = "secret1"
            refuse = true
            assertEquals("验证码错误", a.submit(R.id.sureTV))
            refuse = false
            a.succeeds(R.id.sureTV, "重置成功,请登录")
            // The first two recorded requests are the refused SMS and the refused reset. The
            // password mismatch was rejected before any request, so the third request is the
            // successful reset.
            server.takeRequest()
            server.takeRequest()
            assertEquals(sent, TestServer.form(server.takeRequest()))
        }
    }
}
