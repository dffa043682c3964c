/* Stand-in for DCloud's WeChat pay callback screen (see AbsWXCallbackActivity): the same hand-on. */
package io.dcloud.feature.payment.weixin;

public class AbsWXPayCallbackActivity extends AbsWXCallbackActivity {
}
