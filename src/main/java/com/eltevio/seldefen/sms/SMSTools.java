/*
 * Wraps the SMS SDK for phone verification. initSMSSDK passes the key pair from resources to the
 * SDK. linstenVerification installs a static EventHandler that turns submit results into
 * SMS_VERIFY_SUCCEED or SMS_VERIFY_FAILURE messages. getDialog shows a confirmation dialog whose
 * OK button starts a resend countdown and asks the SDK to send a code to a +86 number. All state
 * is static and shared by every caller: the handler, the countdown timer, the dialog and the
 * remaining seconds in countTime.
 */
package com.eltevio.seldefen.sms;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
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
 * 短信验证
 */
public class SMSTools {

	private static EventHandler handler;
	private static String APPKEY = "";
	private static String APPSECRET = "";
	public final static int SMS_VERIFY_SUCCEED = 88;
	public final static int SMS_VERIFY_FAILURE = 11;
	/**
	 * Seconds left in the running countdown; onTick updates it each second and onFinish sets it
	 * back to 0.
	 */
	public static long countTime = 0;

	/**************** 短信 ********************/

	/**
	 * 初始化短信服务
	 */
	public static void initSMSSDK(Context context) {
		APPKEY = context.getString(R.string.sms_app_key);
		APPSECRET = context.getString(R.string.sms_app_secret);
		SMSSDK.initSDK(context, APPKEY, APPSECRET);// 注册由Mob提供
	}

	/**
	 * 短信验证开始. The result of a submitted code is sent to resultHandler as SMS_VERIFY_SUCCEED
	 * or SMS_VERIFY_FAILURE.
	 */
	public static void linstenVerification(final Context context, final Handler resultHandler) {
		// Replaces the static handler on each call. Events other than submit and get are ignored,
		// and get results go to afterGet, which does nothing.
		handler = new EventHandler() {
			public void afterEvent(int event, int result, Object data) {
				if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
					// 提交验证码
					resultHandler.sendEmptyMessage(afterSubmit(context, result, data) ? SMS_VERIFY_SUCCEED : SMS_VERIFY_FAILURE);
				} else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
					// 获取验证码
					afterGet(context, result, data);
				}
			}
		};
		// 注册回调监听接口
		SMSSDK.registerEventHandler(handler);
	}

	/**
	 * 手机号码验证
	 */
	public static boolean checkPhoneNum(Context context, String phoneNum) {
		// Eleven digits: a leading 1, then 3, 4, 5, 7 or 8, then nine more digits. "13800000000"
		// matches, while "12800000000" and any ten-digit string do not, because matches() requires
		// the whole string to fit.
		String rule = "^[1](3|5|7|8|4)\\d{9}";
		/**
		 * 判断字符串是否符合正则表达式中的规则
		 */
		if (!TextUtils.isEmpty(phoneNum)) {
			Pattern p = Pattern.compile(rule);
			Matcher m = p.matcher(phoneNum);
			if (m.matches()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * 验证码提交结果
	 */
	public static boolean afterSubmit(Context context, int result, Object data) {
		// context must be an Activity, because both log lines cast it; data is not read.
		if (result == SMSSDK.RESULT_COMPLETE) {
			// 短信验证码验证成功
			Log.e("-----验证正确-----", "-----验证正确-----" + ((Activity) context));
			return true;
		} else {
			Log.e("-----验证失败-----", "-----验证失败-----" + ((Activity) context));
			return false;
		}
	}

	/**
	 * 获取验证码成功
	 */
	private static void afterGet(Context context, int result, Object data) {
	}

	public static long getCountTime() {
		return countTime;
	}

	public static void setCountTime(long countTime) {
		SMSTools.countTime = countTime;
	}

	public static CountDownTimer countDownTimer;

	/**
	 * 开始重新获取验证码的倒计时，time为0时默认60秒
	 */
	public static void getCountDownTimer(final Button btn, final TextView timeView, long time) {
		if (time == 0) {
			// time is in milliseconds, so 0 becomes 60000, which counts down in whole seconds at
			// the 1000 ms tick interval.
			time = 60 * 1000;
		}
		if (timeView != null) {
			timeView.setVisibility(View.VISIBLE);
		}
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
		// Each call cancels any running timer and creates a new one with this call's
		// duration, btn and timeView.
		if (countDownTimer == null) {
			countDownTimer = new CountDownTimer(time, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					// Integer division drops the fraction, so 4999 ms left is shown and saved as
					// 4.
					SMSTools.setCountTime(millisUntilFinished / 1000);
					if (timeView != null) {
						// The button is restyled only when timeView is given, so btn must be
						// non-null whenever timeView is non-null.
						btn.setBackgroundResource(R.drawable.corners_green_un_chose_bg);
						timeView.setText(millisUntilFinished / 1000 + "秒");
					}
				}

				@Override
				public void onFinish() {
					SMSTools.setCountTime(0);
					if (timeView != null) {
						// Restores the clickable button style and shows the resend label once the
						// countdown ends.
						btn.setBackgroundResource(R.drawable.corners_green_btn_selector);
						timeView.setText("重新获取");
					}
				}
			};
		}
		countDownTimer.start();
	}

	/** 定义Dialog */
	private static Dialog dialog;

	/**
	 * 确认手机号的对话框，确定后开始计时并请求验证码
	 */
	public static Dialog getDialog(Context context, final String phone, final Button btn, final TextView time) {
		LayoutInflater dialogManager = LayoutInflater.from(context);
		View dialogView = dialogManager.inflate(R.layout.activity_sms_dialog, null);
		TextView content = (TextView) dialogView.findViewById(R.id.tv_dialog_hint);
		String msgbl = context.getString(R.string.sms_make_sure_mobile_detail) + splitPhoneNum(phone);
		// 字符串转为成有效的拨号格式,确定后进行自动计时
		content.setText(Html.fromHtml(msgbl));
		Button smsOk = (Button) dialogView.findViewById(R.id.sms_ok_btn);
		smsOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listeners read the static dialog field at click time, so they close
				// whichever dialog getDialog built most recently.
				if (dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				// 重新计时
				SMSTools.getCountDownTimer(btn, time, 0);
				// The country code is fixed to "86", matching the +86 prefix shown in the dialog
				// text.
				SMSSDK.getVerificationCode("86", phone);
			}
		});
		Button smsNo = (Button) dialogView.findViewById(R.id.sms_no_btn);
		smsNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
			}
		});
		// 取出对话框
		dialog = null;
		dialog = new Dialog(context);
		dialog.setContentView(dialogView);
		String title = context.getString(R.string.sms_make_sure_mobile_title);
		dialog.setTitle(Html.fromHtml(title));
		return dialog;
	}

	/**
	 * 取出每隔划分的手机号码
	 */
	private static String splitPhoneNum(String phone) {
		if (phone == null) {
			return "";
		}
		// Groups digits from the right in fours. Reversing the number lets the spaces go at fixed
		// offsets 4, 9, 14 and so on, while len keeps the original length and the step of 5 skips
		// each inserted space. For example, "13812345678" reverses to "87654321831", becomes "8765
		// 4321 831" and reverses back, giving "+86 138 1234 5678".
		StringBuilder builder = new StringBuilder(phone);
		builder.reverse();
		for (int i = 4, len = builder.length(); i < len; i += 5) {
			builder.insert(i, ' ');
		}
		builder.reverse();
		return "+86 " + builder.toString();
	}
}
