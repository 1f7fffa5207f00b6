// Stand-in for the Gprinter print service and its Bluetooth printer (not here): keeps what is printed for a test or person to read.
package com.gprinter.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;

import com.gprinter.aidl.GpService;
import com.gprinter.command.GpCom;
import com.gprinter.io.PortParameters;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GpPrintService extends Service {
	public static final String ACTION_CONNECT_STATUS = "action.connect.status";
	public static final String EXTRA_CONNECT_STATUS = "connect.status";
	/** Connection states sent in the broadcast. */
	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	public static final int STATE_INVALID_PRINTER = 4;
	public static final int STATE_VALID_PRINTER = 5;

	/** Whether the printer answers a connection; a test sets false to make connecting fail. */
	public static volatile boolean reachable = true;
	/** What the printer reports when queried: 0 ok, bit 1 offline, 2 out of paper, 4 cover open, 8 error. */
	public static volatile int printerStatus = 0;
	/** Every ESC/POS byte printed since start (also appended to files/printer-out.bin). */
	public static final ByteArrayOutputStream received = new ByteArrayOutputStream();

	private final Set<Integer> openPorts = new HashSet<Integer>();

	private final GpService.Stub binder = new GpService.Stub() {

		public int openPort(int printerId, int portType, String address, int port) {
			if (openPorts.contains(printerId)) {
				return GpCom.ERROR_CODE.DEVICE_ALREADY_OPEN.ordinal();
			}
			if (portType != PortParameters.BLUETOOTH || !BluetoothAdapter.checkBluetoothAddress(address)) {
				return GpCom.ERROR_CODE.INVALID_DEVICE_PARAMETERS.ordinal();
			}
			sendStatus(STATE_CONNECTING);
			if (reachable && (printerStatus & 3) != 0) {
				// an offline printer or one out of paper fails the check on connecting; the link is dropped
				sendStatus(STATE_INVALID_PRINTER);
			} else if (reachable) {
				openPorts.add(printerId);
				sendStatus(STATE_VALID_PRINTER);
			} else {
				// the connection is tried three times; each failed try reports no connection
				for (int i = 0; i < 3; i++) {
					sendStatus(STATE_NONE);
				}
			}
			return GpCom.ERROR_CODE.SUCCESS.ordinal();
		}

		public void closePort(int printerId) {
			if (openPorts.remove(printerId)) {
				sendStatus(STATE_NONE);
			}
		}

		public int getPrinterConnectStatus(int printerId) {
			return openPorts.contains(printerId) ? STATE_CONNECTED : STATE_NONE;
		}

		/** An unconnected printer does not answer: 0x10 is a query timeout. */
		public int queryPrinterStatus(int printerId, int timeout) {
			return openPorts.contains(printerId) ? printerStatus : 0x10;
		}

		/** 0: the printer takes ESC/POS commands. */
		public int getPrinterCommandType(int printerId) {
			return 0;
		}

		public int sendEscCommand(int printerId, String b64) {
			if (!openPorts.contains(printerId)) {
				return GpCom.ERROR_CODE.PORT_IS_NOT_OPEN.ordinal();
			}
			byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
			synchronized (received) {
				received.write(bytes, 0, bytes.length);
			}
			try {
				FileOutputStream out = openFileOutput("printer-out.bin", MODE_APPEND);
				out.write(bytes);
				out.close();
			} catch (IOException e) {
				return GpCom.ERROR_CODE.FAILED.ordinal();
			}
			return GpCom.ERROR_CODE.SUCCESS.ordinal();
		}
	};

	private void sendStatus(int state) {
		Intent intent = new Intent(ACTION_CONNECT_STATUS);
		intent.putExtra(EXTRA_CONNECT_STATUS, state);
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
