/*
 * Static entry points that Unity calls for Xiaomi privacy consent and payment, each working on
 * UnityPlayerActivity.myActivity. Agree records the privacy acceptance, DisAgree ends the process,
 * and Pay buys one unit of a product. Only a successful payment reports back, to the XiaoMiSDKTool
 * Unity object.
 */
package com.syverel.xiaomi;

import android.util.Log;

import com.syverel.archer.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;
import com.xiaomi.adc.MiAdc;
import com.xiaomi.adc.MiAdcError;
import com.xiaomi.adc.MiAdcPayResultListener;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

/**
 * 小米SDK工具对象
 */
public class xiaomisdktool {

	public static void Agree(){

		MiAdc.acceptUserPrivacy(UnityPlayerActivity.myActivity);
	}

	public static void DisAgree(){
		android.os.Process.killProcess(android.os.Process.myPid());
	}


	public static void Pay(String cpOrderId,String productCode){

		MiBuyInfo miBuyInfo = new MiBuyInfo();
		//游戏传入的订单号
		miBuyInfo.setCpOrderId(cpOrderId);
//计费点分类，商品的ID
		miBuyInfo.setProductCode(productCode);
//需要购买的计费点数量
		miBuyInfo.setCount(1);
			MiAdc.pay(UnityPlayerActivity.myActivity, miBuyInfo, new MiAdcPayResultListener() {
			@Override
			public void onPayFailed(MiAdcError err) {
				Log.i("MI_XIAOMI_PAYM","_________________MI_XIAOMI_PAYMENT_SUCCESS");


			}

			@Override
			public void onPaySucceed(String resultInfo) {
				Log.i("MI_XIAOMI_PAYM","_________________MI_XIAOMI_PAYMENT_SUCCESS");

				// The argument is a single space, so Unity learns only that a payment succeeded,
				// not which order it was.
				UnityPlayer.UnitySendMessage("XiaoMiSDKTool","PaySuccess"," "); //发送方法

			}
		});
	}
}
