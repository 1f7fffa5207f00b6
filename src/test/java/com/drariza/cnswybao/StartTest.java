package com.drariza.cnswybao;

import static com.drariza.TestData.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import swy.SwyServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private static LogoActivity startAndWait() throws Exception {
		SwyServer.shared();
		LogoActivity activity = Robolectric.buildActivity(LogoActivity.class).setup().get();
		TextView promit = (TextView) activity.findViewById(R.id.tv_logopromit);
		waitFor(() -> promit.getText().length() > 0);
		return activity;
	}

	@After
	public void resetServer() throws Exception {
		SwyServer.shared().info = "";
		SwyServer.shared().version = "1.0";
	}

	@Test
	public void startShowsServerConnected() throws Exception {
		LogoActivity activity = startAndWait();
		assertEquals("服务器连接正常！", ((TextView) activity.findViewById(R.id.tv_logopromit)).getText().toString());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void startShowsNoticeAndUpgradeOffer() throws Exception {
		SwyServer.shared().info = "今晚十点停机维护";
		startAndWait();
		assertEquals("今晚十点停机维护", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		SwyServer.shared().version = "1.1";
		startAndWait();
		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("有升级，最新版本：1.1", shadowOf(upgrade).getMessage().toString());
	}
}
