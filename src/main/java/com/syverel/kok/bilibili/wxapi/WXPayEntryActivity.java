package com.syverel.kok.bilibili.wxapi;

import com.gsc.cashier_h5.BaseWXEntryActivity;

//微信支付回调页
public class WXPayEntryActivity extends BaseWXEntryActivity {
}
