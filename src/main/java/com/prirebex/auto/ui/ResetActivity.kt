/*
 * Runs a password reset screen in which the user enters a phone number, requests an SMS code, then
 * enters that code and a new password twice. The SMS button starts a shared 60-second countdown
 * before the request goes out. The confirm button checks its fields in a fixed order and, only if
 * all pass, sends them through resetPwd. On success the screen opens LoginActivity and closes
 * itself. onDestroy cancels the shared timer.
 */
package com.prirebex.auto.ui

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.base.xy.network.NetLaunchManager
import com.prirebex.auto.R
import com.prirebex.auto.network.Constants
import com.prirebex.auto.network.NetManager
import com.prirebex.auto.utils.NumberUtil
import com.prirebex.auto.utils.ToastUtils
import com.ruffian.library.widget.RTextView
import java.util.HashMap

class ResetActivity : BaseActivity() {
    /**
     * Created in initView, started by the SMS button and cancelled in onDestroy; null until
     * initView runs.
     */
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset)
        initView()
    }

    fun initView() {
        findViewById<TextView>(R.id.smsTV).setOnClickListener {
            val phoneStr = findViewById<EditText>(R.id.accountET).text.toString()
            if (!findViewById<CheckBox>(R.id.checkbox).isChecked) {
                ToastUtils.showShort("请先同意用户协议")
                return@setOnClickListener
            }
            if (!isPhone(phoneStr)) {
                ToastUtils.showShort("请输入正确的手机号")
                return@setOnClickListener
            }
            // The countdown starts before the request is sent, so the button stays disabled for
            // the full minute even if smsSend reports an error.
            countDownTimer?.start()
            smsSend(phoneStr)
        }
        Constants.assembleAgreement(this, findViewById<CheckBox>(R.id.checkbox))
        // Runs 60000 ms and ticks every 1000 ms. For example, millisUntilFinished 9400 becomes 9,
        // shown zero-padded as "(09)".
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val time = (millisUntilFinished / 1000).toInt()
                findViewById<TextView>(R.id.smsTV).text = String.format("重新获取(%02d)", time)
                findViewById<TextView>(R.id.smsTV).isEnabled =
                    false
            }

            override fun onFinish() {
                findViewById<TextView>(R.id.smsTV).isEnabled =
                    true
                findViewById<TextView>(R.id.smsTV).text = "获取验证码"
            }
        }
        // The lambda captures this local, so each eye icon keeps its own toggle state. The first
        // tap passes true, which shows the text in plain form and sets icon_open.
        var isHide = false
        findViewById<ImageView>(R.id.showIVA).setOnClickListener {
            isHide = !isHide
            switchPassword(findViewById<ImageView>(R.id.showIVA), findViewById<EditText>(R.id.passwordETA), isHide)
        }
        var isHideB = false
        findViewById<ImageView>(R.id.showIVB).setOnClickListener {
            isHideB = !isHideB
            switchPassword(
                findViewById<ImageView>(R.id.showIVB),
                findViewById<EditText>(R.id.passwordETB),
                isHideB
            )
        }
        findViewById<RTextView>(R.id.sureTV).setOnClickListener {
            val phoneStr = findViewById<EditText>(R.id.accountET).text.toString()
            val codeStr = findViewById<EditText>(R.id.codeET).text.toString()
            val pwdStr = findViewById<EditText>(R.id.passwordETA).text.toString()
            val pwdStrB = findViewById<EditText>(R.id.passwordETB).text.toString()
            // Checks run in this order: agreement, phone, code, first password, second password,
            // then match. The first failure shows its toast and stops the click.
            if (!findViewById<CheckBox>(R.id.checkbox).isChecked) {
                ToastUtils.showShort("请先同意用户协议")
                return@setOnClickListener
            }
            if (!isPhone(phoneStr)) {
                ToastUtils.showShort("请输入正确的手机号")
                return@setOnClickListener
            }
            if (!isCodeValid(codeStr)) {
                ToastUtils.showShort("请输入正确的验证码")
                return@setOnClickListener
            }
            if (!isPasswordValid(pwdStr)) {
                ToastUtils.showShort("请设置6-20位密码")
                return@setOnClickListener
            }
            if (!isPasswordValid(pwdStrB)) {
                ToastUtils.showShort("请设置6-20位密码")
                return@setOnClickListener
            }
            // This equality test runs only after both lengths have passed, so a mismatch message
            // always refers to two passwords of valid length.
            if (pwdStr != pwdStrB) {
                ToastUtils.showShort("两次密码输入不一样")
                return@setOnClickListener
            }
            resetPwd(phoneStr, codeStr, pwdStr, pwdStrB)
        }
    }

    fun isPasswordValid(password: String): Boolean {
        // The range is inclusive: 6 and 20 characters pass, 5 and 21 fail. Length counts UTF-16
        // chars, not bytes.
        return password.length in 6..20
    }

    fun isPhone(phoneString: String): Boolean {
        return NumberUtil.isPhoneNumber(phoneString)
    }

    fun isCodeValid(code: String): Boolean {
        // Only the length is checked, so any six characters, digits or not, are accepted.
        return code.length == 6
    }

    fun switchPassword(imageView: ImageView, editText: EditText, isHide: Boolean) {
        if (isHide) {
            imageView.setImageResource(R.drawable.icon_open)
            editText.transformationMethod = HideReturnsTransformationMethod.getInstance()
        } else {
            imageView.setImageResource(R.drawable.icon_close)
            editText.transformationMethod = PasswordTransformationMethod.getInstance()
        }
        // Places the cursor after the last character once the display mode changes. A null text
        // gives position 0.
        editText.setSelection(editText.text?.length ?: 0)
    }

    fun smsSend(phoneStr:String){
        // The success callback is empty, so only failures reach the user, as a toast of the error
        // message.
        NetLaunchManager.launchRequest({
            NetManager.smsSend(phoneStr)
        }, {
            }, {
            ToastUtils.showShort(it.message)
        })
    }

    fun resetPwd(phoneStr:String,codeStr:String,pwdStr:String,pwdStrB:String){
        // Both password fields go to the server under separate keys, although the confirm handler
        // has already required them to be equal.
        val map = HashMap<String, String>()
        map["mobile"] = phoneStr
        map["code"] = codeStr
        map["password"] = pwdStr
        map["password_confirmation"] = pwdStrB
        NetLaunchManager.launchRequest({
            NetManager.resetPwd(map)
        }, {
            ToastUtils.showShort("重置成功,请登录")
            // The login screen is opened and this one finished, so Back does not return to the
            // reset form.
            startActivity(Intent(this@ResetActivity, LoginActivity::class.java))
            finish()
        }, {
            ToastUtils.showShort(it.message)
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops ticks that would otherwise keep updating smsTV after the activity is
        // destroyed.
        countDownTimer?.cancel()
    }
}
