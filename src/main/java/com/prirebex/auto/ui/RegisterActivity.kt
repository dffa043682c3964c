/*
 * Runs the sign-up screen. It builds a clickable "log in now" link, hooks up the agreement
 * checkbox, a password visibility toggle, a verification-code button with a 60-second countdown,
 * and a register button. Each button first checks its input, in a fixed order, and only then
 * starts a request through NetLaunchManager. The countdown timer is stored in a field so that the
 * code button can start it and onDestroy can cancel it.
 */
package com.prirebex.auto.ui

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.HideReturnsTransformationMethod
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.base.xy.network.NetLaunchManager
import com.prirebex.auto.R
import com.prirebex.auto.network.Constants
import com.prirebex.auto.network.NetManager
import com.prirebex.auto.utils.NumberUtil
import com.prirebex.auto.utils.ToastUtils
import com.ruffian.library.widget.RTextView

/**
 * 注册
 */
class RegisterActivity : BaseActivity() {

    // 倒计时
    private var countDownTimer: CountDownTimer? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        // The layout must be set before initView, because every view lookup in it depends on that
        // layout.
        initView()
    }

    fun initView() {
        val s = "立即登录"
        val spannableString = SpannableString(s)
        spannableString.setSpan(
            // 设置可点击文本
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // 跳转登录页
                    startActivity(Intent(this@RegisterActivity, LoginActivity::class.java))
                    finish()
                }

                // The super call applies the default link styling first, so the color, underline
                // and background set after it replace those defaults.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    //将文字颜色改成主题色
                    ds.color = ContextCompat.getColor(this@RegisterActivity,R.color.colorPrimary)
                    //去除下划线
                    ds.isUnderlineText = false
                    ds.bgColor = ContextCompat.getColor(this@RegisterActivity, android.R.color.transparent)
                }
            }, 0, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE // 覆盖整段文字
        )

        val builder = SpannableStringBuilder("已有账号？")
        builder.append(spannableString) // 拼接可点击文本

        findViewById<TextView>(R.id.loginTV).movementMethod = LinkMovementMethod.getInstance() //无这步连接不可点击
        findViewById<TextView>(R.id.loginTV).text = builder // 将builder放入TextView


        // 协议打勾
        val checkBox = findViewById<CheckBox>(R.id.checkbox)
        Constants.assembleAgreement(this@RegisterActivity, checkBox)

        // 密码显隐
        var isHide = false
        findViewById<ImageView>(R.id.showIV).setOnClickListener {
            isHide = !isHide
            val iv = findViewById<ImageView>(R.id.showIV)
            val et = findViewById<EditText>(R.id.passwordET)
            switchPassword(iv, et, isHide)
        }

        // 发送验证码
        findViewById<TextView>(R.id.smsTV).setOnClickListener{
            val phoneStr = findViewById<EditText>(R.id.accountET).text.toString()
            if (!findViewById<CheckBox>(R.id.checkbox).isChecked){
                ToastUtils.showShort("请先同意用户协议")
            }else if (!isPhone(phoneStr)){
                ToastUtils.showShort("请输入正确的手机号")
            }else{
                // The countdown starts before the SMS request is sent, so it keeps running even if
                // the request fails. The timer field is assigned at the end of initView, before
                // any tap can happen.
                countDownTimer?.start()
                smsSend(phoneStr)
            }
        }

        // 注册
        findViewById<RTextView>(R.id.registerTV).setOnClickListener{
            val phoneStr = findViewById<EditText>(R.id.accountET).text.toString()
            val codeString = findViewById<EditText>(R.id.codeET).text.toString()
            val pwdString = findViewById<EditText>(R.id.passwordET).text.toString()

            // Only the first failed check shows a toast. The order is agreement, phone number,
            // code length, then password length.
            if (!findViewById<CheckBox>(R.id.checkbox).isChecked){
                ToastUtils.showShort("请先同意用户协议")
            }else if (!isPhone(phoneStr)){
                ToastUtils.showShort("请输入正确的手机号")
            }else if (!isCodeValid(codeString)){
                ToastUtils.showShort("请输入正确的验证码")
            }else if (!isPasswordValid(pwdString)){
                ToastUtils.showShort("请设置6-20位密码")
            }else{
                registerHttp(phoneStr, pwdString, codeString)
            }
        }

        // 倒计时
        countDownTimer = object : CountDownTimer(60 * 1000, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // 倒计时中
                val text = String.format("重新获取(%02d)",(millisUntilFinished / 1000).toInt())
                findViewById<TextView>(R.id.smsTV).text = text
                // The button stays disabled for the whole countdown, so repeated taps cannot send
                // the code again until onFinish turns it back on.
                findViewById<TextView>(R.id.smsTV).isEnabled = false
            }

            override fun onFinish() {
                // 倒计时结束
                findViewById<TextView>(R.id.smsTV).isEnabled = true
                findViewById<TextView>(R.id.smsTV).text = "获取验证码"
            }
        }
    }


    /**
     * Swapping the transformation method changes only how the text is displayed, not its content.
     * The icon is switched to match the new state.
     */
    fun switchPassword(imageView: ImageView, editText: EditText, isHide: Boolean) {//动态设置密码可见或不可见
        if (isHide) {
            //若选中,设置密码可见
            imageView.setImageResource(R.drawable.icon_open)
            editText.transformationMethod = HideReturnsTransformationMethod.getInstance()
        } else {
            imageView.setImageResource(R.drawable.icon_close)
            editText.transformationMethod = PasswordTransformationMethod.getInstance()
        }
        val text = editText.text
        // 将光标移动到最后即可。
        editText.setSelection(text?.length ?: 0)
    }


    /**
     * 密码长度验证
     */
    fun isPasswordValid(password: String): Boolean {
        // The range is inclusive: 5 characters fail, while both 6 and 20 pass.
        return password.length in 6..20
    }

    /**
     * 手机号验证
     */
    fun isPhone(phoneString: String): Boolean {
        return NumberUtil.isPhoneNumber(phoneString)
    }

    /**
     * 验证码长度验证
     */
    fun isCodeValid(code: String): Boolean {
        // Only the length is checked, so any six characters pass, digits or not.
        return code.length == 6
    }

    // 注册
    fun registerHttp(phoneStr: String, pwdString: String, code: String) {
        // The three lambdas are the request, the success handler and the error handler. On
        // success, the screen moves to login and closes itself; on error, it shows the error
        // message.
        NetLaunchManager.launchRequest({
            NetManager.registerHttp(phoneStr, pwdString, code)
        }, {
            ToastUtils.showShort("注册成功,请登录")
            startActivity(Intent(this@RegisterActivity, LoginActivity::class.java))
            finish()
        }, {
            ToastUtils.showShort(it.message)
        })
    }

    // 发送验证码
    fun smsSend(phoneStr: String) {
        // The success handler is empty, because the countdown already gives the user feedback.
        // Only errors produce a toast.
        NetLaunchManager.launchRequest({
            NetManager.smsSend(phoneStr)
        }, {
        }, {
            ToastUtils.showShort(it.message)
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops further onTick and onFinish calls from updating the views after the
        // screen is destroyed.
        countDownTimer?.cancel()
    }
}
