/*
 * Tests the printer screen: choosing a Bluetooth printer through BluetoothDeviceList, pairing it
 * through the bound print service, clearing it, and opening the printer and paper buy links from
 * SwyServer. start() makes bindService resolve to GpPrintService's binder before the activity is
 * built, then waits until the screen's wait dialog closes. The chosen printer and its paired state
 * are read back through PreferenceUtils. Static switches on GpPrintService and SwyServer select
 * the failure paths, and reset() puts them back after every test, so later tests again get a
 * reachable service and working links.
 */
package com.drariza.manager;

import static com.drariza.TestData.text;
import static com.drariza.TestData.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import com.drariza.cnswybao.R;
import com.drariza.utils.PreferenceUtils;
import com.gprinter.service.GpPrintService;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import swy.SwyServer;

@RunWith(RobolectricTestRunner.class)
public class PrinterActivityTest {

	/**
	 * Uses Robolectric's shadow device; only the address and name are set, which the assertions
	 * read back.
	 */
	private static BluetoothDevice device(String address, String name) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		return device;
	}

	/** Binds the print service stand-in as the host would, opens the screen and waits for the buy links. */
	private static PrinterActivity start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Registered for the print service action in this app's package, so the screen's
		// bindService receives GpPrintService's binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.gprinter.aidl.GpPrintService").setPackage(app.getPackageName()),
				new ComponentName(app, GpPrintService.class),
				Robolectric.buildService(GpPrintService.class).create().get().onBind(null));
		// Makes sure the shared server instance exists before the screen is built.
		SwyServer.shared();
		PrinterActivity activity = Robolectric.buildActivity(PrinterActivity.class).setup().get();
		// Once the wait dialog is gone the buy links are loaded, so the buy buttons can be clicked
		// without racing the server.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return activity;
	}

	@After
	public void reset() throws Exception {
		// These are static and outlive a test, so a failing setting from pairingFailsAndNoBuyLinks
		// would otherwise leak into the next test.
		GpPrintService.reachable = true;
		SwyServer.shared().printerurl = SwyServer.shared().url() + "/shop/printer";
		SwyServer.shared().paperurl = SwyServer.shared().url() + "/shop/paper";
	}

	@Test
	public void addFromBluetoothListPairClearAndBuyLinks() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// One bonded device, so the paired list in BluetoothDeviceList has exactly one row.
		shadowOf(adapter).setBondedDevices(Collections.singleton(device("00:11:22:33:44:55", "收银打印机")));
		PrinterActivity activity = start();
		// No address is saved yet, so the name label shows the empty-state text.
		assertEquals("还没有添加蓝牙打印机", text(activity, R.id.tv_printername));

		activity.findViewById(R.id.bt_addprinter).performClick();
		// The add button uses startActivityForResult; the intent is kept so the picker's result
		// can be routed back.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		BluetoothDeviceList list = Robolectric.buildActivity(BluetoothDeviceList.class, pick).setup().get();
		ListView paired = (ListView) list.findViewById(R.id.lvPairedDevices);
		assertEquals("收银打印机\n00:11:22:33:44:55", paired.getAdapter().getItem(0));
		list.findViewById(R.id.btBluetoothScan).performClick();
		// A found device arrives as an ACTION_FOUND broadcast after the scan; idling the looper
		// delivers it to the list's receiver.
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device("66:77:88:99:AA:BB", "GP-58")));
		ShadowLooper.idleMainLooper();
		ListView found = (ListView) list.findViewById(R.id.lvNewDevices);
		found.performItemClick(null, 0, 0);
		// Hands the picker's result to the screen by hand; the screen then shows the name and
		// address and saves the address.
		shadowOf(activity).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals("打印机名称：GP-58\n打印机地址：66:77:88:99:AA:BB", text(activity, R.id.tv_printername));
		assertEquals("66:77:88:99:AA:BB", new PreferenceUtils(activity).readBlutToothAddress());

		activity.findViewById(R.id.bt_connectprinter).performClick();
		ShadowLooper.idleMainLooper();
		// With the service reachable by default, pairing succeeds and the paired flag is saved as
		// true.
		assertEquals("打印机配对成功!", text(activity, R.id.tv_printerstatus));
		assertTrue(new PreferenceUtils(activity).readBlutToothState());

		activity.findViewById(R.id.bt_buyprinter).performClick();
		// Each buy button opens an intent whose data is the URL read from the server.
		assertEquals(SwyServer.shared().printerurl, shadowOf(activity).getNextStartedActivity().getDataString());
		activity.findViewById(R.id.bt_buypaper).performClick();
		assertEquals(SwyServer.shared().paperurl, shadowOf(activity).getNextStartedActivity().getDataString());

		// 换一台打印机：旧端口先关闭，新打印机能连上
		activity.findViewById(R.id.bt_addprinter).performClick();
		pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		list = Robolectric.buildActivity(BluetoothDeviceList.class, pick).setup().get();
		((ListView) list.findViewById(R.id.lvPairedDevices)).performItemClick(null, 0, 0);
		shadowOf(activity).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		ShadowLooper.idleMainLooper();
		activity.findViewById(R.id.bt_connectprinter).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(new PreferenceUtils(activity).readBlutToothState());
		// The connect button is enabled again after the second pairing, so another connect can
		// follow.
		assertTrue(activity.findViewById(R.id.bt_connectprinter).isEnabled());

		activity.findViewById(R.id.bt_clearprinter).performClick();
		assertEquals("还没有添加蓝牙打印机", text(activity, R.id.tv_printername));
		// Clearing removes the saved address, not just the label.
		assertNull(new PreferenceUtils(activity).readBlutToothAddress());

		// 离开时关闭购买链接的等待框
		synchronized (SwyServer.shared()) {
			// A fresh screen is taken through its whole lifecycle while this thread holds the
			// server object's monitor; after destroy its wait dialog must be closed.
			Robolectric.buildActivity(PrinterActivity.class).setup().pause().stop().destroy();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void pairingFailsAndNoBuyLinks() throws Exception {
		// The service reports unreachable and both links are empty, so pairing fails and the buy
		// button has no link to open.
		GpPrintService.reachable = false;
		SwyServer.shared().printerurl = "";
		SwyServer.shared().paperurl = "";
		PreferenceUtils p = new PreferenceUtils(RuntimeEnvironment.getApplication());
		// A printer saved beforehand is shown on start, but with no saved paired state the status
		// reads unpaired.
		p.saveBlutToothName("GP-58");
		p.saveBlutToothAddress("66:77:88:99:AA:BB");
		PrinterActivity activity = start();
		assertEquals("打印机未配对?", text(activity, R.id.tv_printerstatus));

		activity.findViewById(R.id.bt_connectprinter).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("打印机配对失败?", text(activity, R.id.tv_printerstatus));
		// After a failed pairing the connect button is enabled again for a retry.
		assertTrue(activity.findViewById(R.id.bt_connectprinter).isEnabled());

		activity.findViewById(R.id.bt_buyprinter).performClick();
		assertEquals("地址无效?", ShadowToast.getTextOfLatestToast());

		// 打印服务没有连上：连接按钮仍可再按
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.gprinter.aidl.GpPrintService");
		PrinterActivity unbound = Robolectric.buildActivity(PrinterActivity.class).setup().get();
		unbound.findViewById(R.id.bt_connectprinter).performClick();
		assertTrue(unbound.findViewById(R.id.bt_connectprinter).isEnabled());
	}
}
