/*
 * Starts LogoActivity against the in-process SwyServer and waits until the startup prompt text is
 * set, which marks the end of the startup server check. Tests change the server's notice, version
 * and raw connection reply. resetServer puts them back after each test because the server instance
 * is shared. The cases cover a normal connection, the notice dialog, the upgrade offer with a
 * numeric version comparison, and a reply the app rejects.
 */
package com.drariza.cnswybao;

import static com.drariza.TestData.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import swy.SwyServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private static LogoActivity startAndWait() throws Exception {
		// Calls shared() so the server is up before the activity tries to connect.
		SwyServer.shared();
		LogoActivity activity = Robolectric.buildActivity(LogoActivity.class).setup().get();
		TextView promit = (TextView) activity.findViewById(R.id.tv_logopromit);
		// The check finishes off the main thread, so waitFor polls until the prompt is no longer
		// empty.
		waitFor(() -> promit.getText().length() > 0);
		return activity;
	}

	@After
	public void resetServer() throws Exception {
		SwyServer.shared().info = "";
		SwyServer.shared().version = "1.0";
		SwyServer.shared().connectionreply = null;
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
		// The second start happens in the same test, so the latest dialog is now the upgrade
		// offer.
		startAndWait();
		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("有升级，最新版本：1.1", shadowOf(upgrade).getMessage().toString());

		// 版本号按数字比较：1.10 新于 1.9
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.9";
		SwyServer.shared().version = "1.10";
		startAndWait();
		assertEquals("有升级，最新版本：1.10", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void startShowsMalformedConnectionReply() throws Exception {
		// A reply the app cannot accept has to produce the read/write error prompt and hide the
		// wait layout.
		SwyServer.shared().connectionreply = "{\"state\":\"connected\",\"type\":0,\"version\":\"1.0\"}";
		LogoActivity activity = startAndWait();
		assertEquals("从服务器读写数据发生异常！", ((TextView) activity.findViewById(R.id.tv_logopromit)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.layout_wait).getVisibility());
	}
}
