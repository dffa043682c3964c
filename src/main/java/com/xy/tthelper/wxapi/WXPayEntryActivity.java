package com.xy.tthelper.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

/**
 * 支付完成界面。  
 * 处理微信支付返回，此类必须继承AbsWXPayCallbackActivity，此类直接在包名后创建
 */
public class WXPayEntryActivity extends AbsWXPayCallbackActivity {

}
