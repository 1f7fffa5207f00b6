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

	@After
	public void unpaid() {
		WXPayActivity.paid = false;
	}

	private static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void toast(String expected) throws Exception {
		waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void dialog(String expected) throws Exception {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && (d.findViewById(R.id.tv_okaydlgtitle) != null
					? expected.equals(((TextView) d.findViewById(R.id.tv_okaydlgtitle)).getText().toString())
					: expected.equals(String.valueOf(shadowOf(d).getMessage())));
		});
	}

	private static void register(String phone, String password) throws Exception {
		SwyServer.shared();
		WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_registeruser,
				"code=register-user&phone=" + phone + "&password=" + password);
	}

	private static ActivityController<LogoActivity> logo() throws Exception {
		SwyServer.shared();
		ActivityController<LogoActivity> c = Robolectric.buildActivity(LogoActivity.class).setup();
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
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Sends the SMS code from the screen and returns what the phone received. */
	private static String sendCode(Activity a, String phone) throws Exception {
		type(a, R.id.edit_phone, phone);
		click(a, R.id.bt_sendyanzhengma);
		toast("发送成功!");
		Matcher m = Pattern.compile("【(\\d{6})】").matcher(SwyServer.shared().lastSms(phone));
		assertTrue(m.find());
		return m.group(1);
	}

	private static void fill(Activity a, String phone, String code, String p1, String p2) {
		type(a, R.id.edit_phone, phone);
		type(a, R.id.edit_yanzhengma, code);
		type(a, R.id.edit_password1, p1);
		type(a, R.id.edit_password2, p2);
		click(a, R.id.bt_registernewuser);
	}

	@Test
	public void loginChecksThenMeetsLicenceGateAndKeepsPhone() throws Exception {
		register("13912340001", "123456");
		ActivityController<LogoActivity> c = logo();
		LogoActivity a = c.get();
		type(a, R.id.et_user, "");
		click(a, R.id.ib_enter);
		assertEquals("账号不能为空！", ShadowToast.getTextOfLatestToast());
		login(a, "13912349999", "123456", "此帐号不存在！");
		login(a, "13912340001", "654321", "登录密码不正确！");
		login(a, "13912340001", "123456", "用户权限通过！");
		assertEquals(0, GlobalVar.left_used_days);
		next(a, RenewActivity.class);
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		c.pause().stop().destroy();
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
		fill(a, "13912340002", code.equals("111111") ? "222222" : "111111", "123456", "123456");
		assertEquals("验证码错误!", ShadowToast.getTextOfLatestToast());
		fill(a, "13912340002", code, "12345", "12345");
		assertEquals("密码至少6位数!", ShadowToast.getTextOfLatestToast());
		fill(a, "13912340002", code, "123456", "1234567");
		assertEquals("两次输入的密码不一致!", ShadowToast.getTextOfLatestToast());
		fill(a, "13912340002", code, "123456", "123456");
		dialog("注册成功");
		assertEquals("123456", SwyServer.shared().password("13912340002"));
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bt_okaydlgok).performClick();
		assertTrue(a.isFinishing());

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
		fill(a, "13912340004", sendCode(a, "13912340004"), "888888", "888888");
		dialog("处理成功!\n请用新密码登录");
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bt_okaydlgok).performClick();
		login(logo, "13912340004", "888888", "用户权限通过！");
	}

	@Test
	public void changePasswordFromOldOne() throws Exception {
		register("13912340005", "123456");
		GlobalVar.current_phone = "13912340005";
		ChangePassActivity a = Robolectric.buildActivity(ChangePassActivity.class).setup().get();
		assertEquals("13912340005", text(a, R.id.edit_phone));
		type(a, R.id.edit_oldpassword, "000000");
		type(a, R.id.edit_password1, "777777");
		type(a, R.id.edit_password2, "777777");
		click(a, R.id.bt_registernewuser);
		dialog("密码更改失败? - 用户旧密码不正确");
		type(a, R.id.edit_oldpassword, "123456");
		click(a, R.id.bt_registernewuser);
		dialog("密码更改成功");
		assertEquals("777777", SwyServer.shared().password("13912340005"));
	}

	private static void pay(RenewActivity a) {
		click(a, R.id.bt_paybyweixin);
		Intent pay = shadowOf(a).getNextStartedActivity();
		assertEquals("30000", pay.getStringExtra("paymoney"));
		WXPayActivity wx = Robolectric.buildActivity(WXPayActivity.class, pay).setup().get();
		click(wx, R.id.bt_quitpay);
		shadowOf(a).receiveResult(pay, shadowOf(wx).getResultCode(), null);
	}

	@Test
	public void renewShowsPricesAndWechatPayFails() throws Exception {
		register("13912340006", "123456");
		LogoActivity logo = logo().get();
		login(logo, "13912340006", "123456", "用户权限通过！");
		RenewActivity a = next(logo, RenewActivity.class);
		String day = GlobalVar.used_to_dtstring.substring(0, 11);
		assertEquals("当前的到期时间：" + day, text(a, R.id.tv_usedtodt));
		waitFor(() -> text(a, R.id.tv_willpaymoney).equals("共计：30.0 元"));
		GridView months = (GridView) a.findViewById(R.id.gv_months);
		months.performItemClick(null, 9, 9);
		int year = Integer.parseInt(day.substring(0, 4)) + 1;
		assertEquals("续费后到期时间：" + year + day.substring(4), text(a, R.id.tv_willusedtodt));
		assertEquals("共计：300.0 元", text(a, R.id.tv_willpaymoney));

		pay(a);
		toast("支付失败???");
		WXPayActivity.paid = true; // 只有测试能让支付替身答已支付：续费请求被许可服务器拒绝
		pay(a);
		dialog("你的支付成功.但数据没有更新到服务器,请联系我们的客服人员!");
		assertEquals(day, GlobalVar.used_to_dtstring.substring(0, 11));
	}

	@Test
	public void helpShowsText() throws Exception {
		LogoActivity logo = logo().get();
		click(logo, R.id.tv_gethelp);
		HelpActivity a = next(logo, HelpActivity.class);
		ViewGroup scroll = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		TextView help = (TextView) scroll.getChildAt(0);
		assertEquals(a.getString(R.string.helpcontents), help.getText().toString());
	}
}
