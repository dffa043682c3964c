package com.xy.tthelper.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXCallbackActivity;

/**
 * 微信登录界面。  
 * 处理微信登录和分享时的回调，此类必须继承AbsWXCallbackActivity，此类直接在包名后创建
 */
public class WXEntryActivity extends AbsWXCallbackActivity {

}
