/*
 * Login screen that resets the app's running state on open: it hides the floating circular menu,
 * clears the current script, stops the foreground service and wipes stored credentials. It sets up
 * field icons and a clear toggle that tracks whether the user field has text. It also adds a
 * toggle that shows or hides the password. onLogin checks the input and calls Api.Login. On
 * success it saves the credentials and replaces itself with MainActivity. Every result path
 * re-enables the login button on the main thread.
 */
package com.prirebex.auto.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import android.widget.ToggleButton
import com.prirebex.auto.Pref
import com.prirebex.auto.R
import com.prirebex.auto.api.Api
import com.prirebex.auto.conf
import com.prirebex.auto.floating.FloatyWindowManger
import com.prirebex.auto.service.ForegroundService
import com.stardust.app.GlobalAppContext
import java.util.Locale

open class LoginActivity : BaseActivity() {
    private val LOG_TAG = "LoginActivity"
    /**
     * Bound to the main looper so Api.Login callbacks can post UI work back to the main thread.
     */
    val handler: Handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)


        FloatyWindowManger.hideCircularMenu()
        conf.ClearCurrentScript();
        ForegroundService.stop(GlobalAppContext.get())

        // Stored credentials are blanked each time this screen is created and are written again
        // only after a successful login in onLogin.
        Pref.setLoginUser("")
        Pref.setLoginPasswd("")

        findViewById<TextView>(R.id.app_version).text = getVersionName()

        // 用户名
        var icon : android.graphics.drawable.Drawable = resources.getDrawable(R.drawable.ic_username, null)
        // setCompoundDrawables draws nothing unless bounds are set, so each icon gets a 70 by 70
        // pixel box.
        icon.setBounds( 0, 0, 70, 70)
        findViewById<EditText>(R.id.login_user).setCompoundDrawables(icon,null,null,null)
        //密码
        icon = resources.getDrawable(R.drawable.ic_password, null)
        icon.setBounds( 0, 0, 70, 70)
        findViewById<EditText>(R.id.login_passwd).setCompoundDrawables(icon,null,null,null)

        //清除用户
        findViewById<EditText>(R.id.login_user).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Checked means the field holds text: typing one character checks it, and deleting
                // the last one unchecks it.
                findViewById<ToggleButton>(R.id.clearUser).setChecked(!TextUtils.isEmpty(s))
            }
        })

        findViewById<ToggleButton>(R.id.clearUser)
                .setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
                    if (!isChecked) {
                        findViewById<EditText>(R.id.login_user).setText(null)
                        findViewById<EditText>(R.id.login_passwd).setText(null)
                    }
                }

        //显示密码
        findViewById<ToggleButton>(R.id.togglePwd)
                .setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
                    if (isChecked) {
                        // HideReturnsTransformationMethod shows the password as plain text;
                        // PasswordTransformationMethod masks it again.
                        findViewById<EditText>(R.id.login_passwd).transformationMethod = HideReturnsTransformationMethod.getInstance()
                    } else {
                        findViewById<EditText>(R.id.login_passwd).transformationMethod = PasswordTransformationMethod.getInstance()
                    }
                }

        findViewById<Button>(R.id.Login_btn_Login).setOnClickListener { onLogin(it) }
    }

    protected open fun onLogin(v: View) {
        // The button stays disabled while the request is pending, so a second tap cannot send a
        // duplicate login.
        findViewById<Button>(R.id.Login_btn_Login).setEnabled(false)

        // The user name is trimmed and lowercased in the default locale, so " Alice " becomes
        // "alice"; the password is only trimmed and keeps its case.
        val user : String = findViewById<EditText>(R.id.login_user).getText().trim().toString().lowercase(Locale.getDefault())
        val passwd = findViewById<EditText>(R.id.login_passwd).getText().trim().toString()
        if (user.isEmpty() || passwd.isEmpty() ) {
            GlobalAppContext.toast("账号密码不能为空");
            findViewById<Button>(R.id.Login_btn_Login).setEnabled(true)

            return;
        }

        // The callback's first value is ignored; only a non-null err counts as failure.
        Api.Login(user, passwd) { _, err ->
            Log.e("xxxxLoginActivity00", "token set = " + (Api.token != null));
            Log.e("xxxxLoginActivity00", "err = " + err);
            if (err != null) {
                // UI work goes through handler because the callback is not assumed to run on the
                // main thread.
                handler.post{
                    GlobalAppContext.toast(err)
                    findViewById<Button>(R.id.Login_btn_Login).setEnabled(true)
                }
                return@Login
            }

            // On success the normalised user name and password are saved, then MainActivity opens
            // and this activity finishes, so Back does not return here.
            handler.post{
                Pref.setLoginUser(user)
                Pref.setLoginPasswd(passwd)
                findViewById<Button>(R.id.Login_btn_Login).setEnabled(true)
                var intent: Intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * Back moves the whole task to the background instead of finishing this activity.
     */
    override fun onBackPressed() {
        moveTaskToBack(true)
    }
}
