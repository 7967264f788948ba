/*
 * Static helpers around SMSSDK phone verification. initSMSSDK must run before the other SDK calls,
 * and linstenVerification registers a handler that routes submit and get events. getDialog builds
 * a confirmation dialog whose OK button starts the shared countdown and requests a code for
 * country code 86. The countdown timer, remaining seconds and dialog live in static fields, so
 * there is one of each per process and each new call replaces the previous one.
 */
package com.seldefen.app.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import selnotia.seldefen.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 短信验证工具类
 *
 */
public class SMSTools {
	private static EventHandler handler;
	private static Dialog dialog;
	public static CountDownTimer countDownTimer;
	public static long countTime = 0;
	
	/**
	 * 初始化短信API，各种关联ID和链接由这里进行设置
	 * @param context
	 */
	public static void initSMSSDK(Context context) {
		SMSSDK.initSDK(context, "YOUR_SMS_APP_KEY",
				"YOUR_SMS_APP_SECRET");
	}

	public static void linstenVerification(final Context context) {
		// Each call replaces the stored handler and registers a new one with the SDK.
		handler = new EventHandler() {
			@Override
			public void afterEvent(int event, int result, Object data) {
				// 3：提交验证码，2：获取验证码
				if (event == 3) {
					afterSubmit(context, result, data);
				} else if (event == 2) {
					afterGet(context, result, data);
				}
			}
		};
		SMSSDK.registerEventHandler(handler); // 注册短信回调
	}

	/**
	 * 检验手机号码是否合理。
	 *
	 * @param phoneNum
	 * @return true代表合理，false代表不合理
	 */
	public static boolean checkPhoneNum(Context context, String phoneNum) {
		boolean phoneNumBoolean = false;
		// Accepts exactly 11 digits: a leading 1, then 3, 4, 5, 7 or 8, then nine more, because
		// matches() must cover the whole string; null or empty input returns false.
		String rule = "^[1](3|5|7|8|4)\\d{9}";
		if (!TextUtils.isEmpty(phoneNum)) {
			Pattern p = Pattern.compile(rule);
			Matcher m = p.matcher(phoneNum);
			if (m.matches()) {
				phoneNumBoolean = true;
			}
		}
		return phoneNumBoolean;
	}
	
	public static boolean afterSubmit(final Context context, int result, Object data) {
		boolean isVerified= false;
		// -1 表示验证成功
		if (result == -1) {
			// The cast requires context to be an Activity; any other Context type throws
			// ClassCastException.
			Log.e("-----验证正确-----", "-----验证正确-----" + (Activity)context);
			
			isVerified = true;
		} else {
			Log.e("-----验证失败-----", "-----验证失败-----" + (Activity)context);
			
			isVerified = false;
		}
		return isVerified;
	}
	/**
	 * 已经获取验证码
	 * @param context
	 * @param result
	 * @param data
	 */
	private static void afterGet(final Context context, int result, Object data) {
	}
	/**
	 * 获取倒计时剩余的时间
	 * 
	 * @return 剩余时间 秒
	 */
	public static long getCountTime() {
		return countTime;
	}
	/**
	 * <p>传入倒计时剩余的秒数</p>
	 * @param countTime
	 */
	public static void setCountTime(long countTime) {
		SMSTools.countTime = countTime;
	}
	/**
	 * 获取计时器的用法
	 * @param timeView
	 * @param time
	 */
	public static void getCountDownTimer( final Button btn,final TextView timeView, long time) {
		// time is in milliseconds, and 0 selects the default of 60 000 ms.
		if(time==0){
			//传过来0值的话就修改成六十秒默认
			time = 60* 1000;
		}
		if(timeView != null)
			timeView.setVisibility(View.VISIBLE);
		// Cancelling first keeps only one timer writing to the shared views and to countTime.
		if(countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
		if (null == countDownTimer) {
			countDownTimer = new CountDownTimer(time, 1000) {
				public void onTick(long millisUntilFinished) {
					// Seconds left come from integer division, so 59 500 ms gives 59, shown as
					// "59秒".
					long nowT = (millisUntilFinished / 1000);
					//设置现在是在那个时间
					setCountTime(nowT);
					// btn is only touched when timeView is non-null, so a null timeView also
					// leaves btn alone.
					if(timeView != null){
						btn.setBackgroundResource(R.drawable.corners_green_un_chose_bg);
						timeView.setText(nowT + "秒");
					}
				}
				public void onFinish()
				{
					//如果倒计时完成，就将当前时间数变为0并设置背景到默认，然后设置文字内容为“重新获取”
					setCountTime(0);
					if(timeView != null){
						btn.setBackgroundResource(R.drawable.corners_green_btn_selector);
						timeView.setText("重新获取");
					}
				}
			};
		}
		countDownTimer.start();
	}
	/**
	 *
	 * @param context
	 * @return
	 */
	public static Dialog getDialog(final Context context,final String phone, final Button btn,final TextView time) {
		// The hint text is the confirmation string followed by the number from splitPhoneNum,
		// rendered as HTML.
		View view = LayoutInflater.from(context).inflate(R.layout.activity_sms_dialog, null);
		TextView viewText = (TextView) view.findViewById(R.id.tv_dialog_hint);
		String info = context.getString(R.string.sms_make_sure_mobile_detail)
				+ splitPhoneNum(phone);
		viewText.setText(Html.fromHtml(info));
		
		Button smsOk = (Button) view.findViewById(R.id.sms_ok_btn);
		smsOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons read the static dialog at click time, which is the most recently
				// built dialog.
				if(dialog!=null&&dialog.isShowing()){
					dialog.cancel();
				}
				// Passing 0 gives the 60 second default before the code request is sent.
				getCountDownTimer(btn,time,0);
				SMSSDK.getVerificationCode("86", phone);

			}
		});

		Button smsNo = (Button) view.findViewById(R.id.sms_no_btn);
		smsNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(dialog!=null&&dialog.isShowing()){
					dialog.cancel();
				}
			}
		});

		// Replaces the shared dialog field; the caller shows the returned instance.
		dialog = null;
		dialog = new Dialog(context);
		dialog.setContentView(view);
		String title = context.getString(R.string.sms_make_sure_mobile_title);
		dialog.setTitle(Html.fromHtml(title));
		return dialog;

	}

	/**
	 * 将手机号码从末尾起每四位以空格分隔，并加上 +86 前缀。
	 *
	 * @param phoneNum
	 * @return 格式化后的号码，号码为null时返回空字符串
	 */

	private static String splitPhoneNum(String phoneNum) {
		String phoneData;
		if(phoneNum==null){
			phoneData="";
		}else{
			StringBuilder builder = new StringBuilder(phoneNum);
			builder.reverse();
			int len = builder.length();
			// Groups digits from the end by reversing first: "13812345678" reversed gets spaces at
			// 4 and 9, reversing back gives "138 1234 5678", and the result is "+86 138 1234
			// 5678". The bound uses the original length while each insert adds one character, and
			// the step of 5 skips the space just added.
			for (int i = 4; i < len; i += 5) {
				builder.insert(i, ' ');
			}
			builder.reverse();
			phoneData="+86 "+ builder.toString();
		}
		return phoneData;
	}
}
