/*
 * Drives the account screens under Robolectric against SwyServer.shared(): login checks, SMS-code
 * registration, password recovery and change, licence renewal with WeChat payment, and help.
 * Helpers type text, click and idle the main looper, wait for a toast or dialog, and follow
 * started intents into new activities. Accounts are created straight through WebPostAndroidWorker
 * so a test can start registered, and each test uses its own phone number.
 */
package com.drariza.cnswybao;

import static com.drariza.TestData.text;
import static com.drariza.TestData.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.drariza.manager.ChangePassActivity;
import com.drariza.manager.RenewActivity;
import com.drariza.wxpay.WXPayActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import swy.SwyServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Runs even when a test fails, so a later test never sees WXPayActivity answering paid or a
	 * changed prices[0].
	 */
	@After
	public void unpaid() throws Exception {
		WXPayActivity.paid = false;
		SwyServer.shared().prices[0] = 30;
	}

	/**
	 * Sets the text directly; no key events or focus changes are sent.
	 */
	private static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling runs what the click posted to the main thread before the caller checks the
		// screen.
		ShadowLooper.idleMainLooper();
	}

	private static void toast(String expected) throws Exception {
		// Polls, since some toasts appear only after a server reply.
		waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void dialog(String expected) throws Exception {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Dialogs built on the app's okay layout carry their text in tv_okaydlgtitle; plain
			// AlertDialogs are compared by message instead.
			return d != null && d.isShowing() && (d.findViewById(R.id.tv_okaydlgtitle) != null
					? expected.equals(((TextView) d.findViewById(R.id.tv_okaydlgtitle)).getText().toString())
					: expected.equals(String.valueOf(shadowOf(d).getMessage())));
		});
	}

	private static void register(String phone, String password) throws Exception {
		SwyServer.shared();
		// Posts the registration form straight to doInBackground on the test thread, skipping the
		// register screen.
		WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_registeruser,
				"code=register-user&phone=" + phone + "&password=" + password);
	}

	private static ActivityController<LogoActivity> logo() throws Exception {
		SwyServer.shared();
		ActivityController<LogoActivity> c = Robolectric.buildActivity(LogoActivity.class).setup();
		// Returns only after the logo screen reports the server reachable, so later logins don't
		// race that check.
		waitFor(() -> text(c.get(), R.id.tv_logopromit).equals("服务器连接正常！"));
		return c;
	}

	private static void login(LogoActivity a, String phone, String password, String expected) throws Exception {
		type(a, R.id.et_user, phone);
		type(a, R.id.et_mima, password);
		click(a, R.id.ib_enter);
		waitFor(() -> text(a, R.id.tv_logopromit).equals(expected));
	}

	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		// Takes the intent the activity just started and builds the target from it, so its extras
		// reach the new screen.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Sends the SMS code from the screen and returns what the phone received. */
	private static String sendCode(Activity a, String phone) throws Exception {
		type(a, R.id.edit_phone, phone);
		click(a, R.id.bt_sendyanzhengma);
		toast("发送成功!");
		// The code is the six digits inside 【】 in the last SMS the server sent to this phone.
		Matcher m = Pattern.compile("【(\\d{6})】").matcher(SwyServer.shared().lastSms(phone));
		assertTrue(m.find());
		return m.group(1);
	}

	private static void fill(Activity a, String phone, String code, String p1, String p2) {
		type(a, R.id.edit_phone, phone);
		type(a, R.id.edit_yanzhengma, code);
		type(a, R.id.edit_password1, p1);
		type(a, R.id.edit_password2, p2);
		// The register and recover-password screens share these field ids and the
		// bt_registernewuser button.
		click(a, R.id.bt_registernewuser);
	}

	@Test
	public void loginChecksThenMeetsLicenceGateAndKeepsPhone() throws Exception {
		register("13912340001", "123456");
		ActivityController<LogoActivity> c = logo();
		LogoActivity a = c.get();
		type(a, R.id.et_user, "");
		click(a, R.id.ib_enter);
		// The empty-account check answers at once with a toast, so no wait is needed.
		assertEquals("账号不能为空！", ShadowToast.getTextOfLatestToast());
		login(a, "13912349999", "123456", "此帐号不存在！");
		login(a, "13912340001", "654321", "登录密码不正确！");
		login(a, "13912340001", "123456", "用户权限通过！");
		// Zero days left sends a valid login to RenewActivity and nothing else.
		assertEquals(0, GlobalVar.left_used_days);
		next(a, RenewActivity.class);
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		c.pause().stop().destroy();
		// A fresh logo screen shows the last phone that logged in.
		assertEquals("13912340001", text(logo().get(), R.id.et_user));
	}

	@Test
	public void registerWithSmsCode() throws Exception {
		LogoActivity logo = logo().get();
		click(logo, R.id.tv_registeruser);
		RegisterActivity a = next(logo, RegisterActivity.class);
		fill(a, "13912340002", "", "", "");
		assertEquals("请发送验证码!", ShadowToast.getTextOfLatestToast());
		String code = sendCode(a, "13912340002");
		fill(a, "13912340003", code, "123456", "123456");
		assertEquals("电话号码与接收验证码的不一样!", ShadowToast.getTextOfLatestToast());
		// Picks whichever of two codes differs from the real one, so this input is always wrong.
		fill(a, "13912340002", code.equals("111111") ? "222222" : "111111", "123456", "123456");
		assertEquals("验证码错误!", ShadowToast.getTextOfLatestToast());
		// Five characters fail the six-character minimum; the checks run in the order these toasts
		// show.
		fill(a, "13912340002", code, "12345", "12345");
		assertEquals("密码至少6位数!", ShadowToast.getTextOfLatestToast());
		fill(a, "13912340002", code, "123456", "1234567");
		assertEquals("两次输入的密码不一致!", ShadowToast.getTextOfLatestToast());
		fill(a, "13912340002", code, "Plum+2025", "Plum+2025");
		dialog("注册成功");
		assertEquals("Plum+2025", SwyServer.shared().password("13912340002"));
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bt_okaydlgok).performClick();
		assertTrue(a.isFinishing());

		// The same phone registered again with a new valid code is refused as an existing user.
		RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		fill(again, "13912340002", sendCode(again, "13912340002"), "abcdef", "abcdef");
		dialog("注册失败? - 此用户已经存在");
	}

	@Test
	public void recoverPasswordThenLogin() throws Exception {
		register("13912340004", "123456");
		LogoActivity logo = logo().get();
		click(logo, R.id.tv_fogetpassword);
		FoundPassActivity a = next(logo, FoundPassActivity.class);
		fill(a, "13912340004", sendCode(a, "13912340004"), "Plum+888", "Plum+888");
		dialog("处理成功!\n请用新密码登录");
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bt_okaydlgok).performClick();
		// The recovered password works on the logo screen that started recovery.
		login(logo, "13912340004", "Plum+888", "用户权限通过！");
	}

	@Test
	public void changePasswordFromOldOne() throws Exception {
		register("13912340005", "123456");
		GlobalVar.current_phone = "13912340005";
		ChangePassActivity a = Robolectric.buildActivity(ChangePassActivity.class).setup().get();
		// ChangePassActivity fills the phone field from GlobalVar.current_phone.
		assertEquals("13912340005", text(a, R.id.edit_phone));
		type(a, R.id.edit_oldpassword, "000000");
		type(a, R.id.edit_password1, "Plum+2025");
		type(a, R.id.edit_password2, "Plum+2025");
		click(a, R.id.bt_registernewuser);
		dialog("密码更改失败? - 用户旧密码不正确");
		// Only the old password is retyped; the new-password fields still hold the earlier text.
		type(a, R.id.edit_oldpassword, "123456");
		click(a, R.id.bt_registernewuser);
		dialog("密码更改成功");
		assertEquals("Plum+2025", SwyServer.shared().password("13912340005"));
		login(logo().get(), "13912340005", "Plum+2025", "用户权限通过！");
	}

	private static void pay(RenewActivity a, String fen) {
		click(a, R.id.bt_paybyweixin);
		Intent pay = shadowOf(a).getNextStartedActivity();
		// Amounts travel in fen as text: 9.9 yuan becomes "990".
		assertEquals(fen, pay.getStringExtra("paymoney"));
		WXPayActivity wx = Robolectric.buildActivity(WXPayActivity.class, pay).setup().get();
		click(wx, R.id.bt_quitpay);
		// Hands WXPayActivity's result code back to RenewActivity with no data intent.
		shadowOf(a).receiveResult(pay, shadowOf(wx).getResultCode(), null);
	}

	@Test
	public void renewShowsPricesAndWechatPayFails() throws Exception {
		register("13912340006", "123456");
		LogoActivity logo = logo().get();
		login(logo, "13912340006", "123456", "用户权限通过！");
		// Set before RenewActivity starts; the screen shows the total only after the wait below.
		SwyServer.shared().prices[0] = 9.9;
		RenewActivity a = next(logo, RenewActivity.class);
		// The first 11 characters of the end date, which the screen shows after its label.
		String day = GlobalVar.used_to_dtstring.substring(0, 11);
		assertEquals("当前的到期时间：" + day, text(a, R.id.tv_usedtodt));
		waitFor(() -> text(a, R.id.tv_willpaymoney).equals("共计：9.9 元"));
		pay(a, "990");
		toast("支付失败???");
		GridView months = (GridView) a.findViewById(R.id.gv_months);
		// Position 2 totals 29.7, three times 9.9, sent as "2970".
		months.performItemClick(null, 2, 2);
		assertEquals("共计：29.7 元", text(a, R.id.tv_willpaymoney));
		pay(a, "2970");
		months.performItemClick(null, 9, 9);
		// Position 9 moves the end date one year on, with the rest of the day text unchanged.
		int year = Integer.parseInt(day.substring(0, 4)) + 1;
		assertEquals("续费后到期时间：" + year + day.substring(4), text(a, R.id.tv_willusedtodt));
		assertEquals("共计：300.0 元", text(a, R.id.tv_willpaymoney));

		WXPayActivity.paid = true; // 只有测试能让支付替身答已支付：续费请求被许可服务器拒绝
		pay(a, "30000");
		dialog("你的支付成功.但数据没有更新到服务器,请联系我们的客服人员!");
		// The end date stays as it was because the server did not take the renewal.
		assertEquals(day, GlobalVar.used_to_dtstring.substring(0, 11));
	}

	@Test
	public void helpShowsText() throws Exception {
		LogoActivity logo = logo().get();
		click(logo, R.id.tv_gethelp);
		HelpActivity a = next(logo, HelpActivity.class);
		// The content view's first child is a scroll container whose first child is the help
		// TextView.
		ViewGroup scroll = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		TextView help = (TextView) scroll.getChildAt(0);
		assertEquals(a.getString(R.string.helpcontents), help.getText().toString());
	}
}
