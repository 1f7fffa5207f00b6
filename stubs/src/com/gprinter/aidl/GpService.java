// Stand-in for the Gprinter SDK's GpService AIDL interface (not served anywhere); only same-process binding.
package com.gprinter.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface GpService extends IInterface {

	int openPort(int printerId, int portType, String address, int port) throws RemoteException;

	void closePort(int printerId) throws RemoteException;

	int getPrinterConnectStatus(int printerId) throws RemoteException;

	int queryPrinterStatus(int printerId, int timeout) throws RemoteException;

	int getPrinterCommandType(int printerId) throws RemoteException;

	int sendEscCommand(int printerId, String b64) throws RemoteException;

	public static abstract class Stub extends Binder implements GpService {
		private static final String DESCRIPTOR = "com.gprinter.aidl.GpService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static GpService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			return (GpService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
