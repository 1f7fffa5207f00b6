// Stand-in for the Gprinter SDK's PortParameters (not served anywhere): the port a printer is reached through.
package com.gprinter.io;

public class PortParameters {
	public static final int BLUETOOTH = 4;

	private int portType = 0;
	private String bluetoothAddr = null;
	private boolean portOpenState = false;

	public void setPortType(int type) {
		portType = type;
	}

	public int getPortType() {
		return portType;
	}

	public void setBluetoothAddr(String addr) {
		bluetoothAddr = addr;
	}

	public String getBluetoothAddr() {
		return bluetoothAddr;
	}

	public void setPortOpenState(boolean state) {
		portOpenState = state;
	}

	public boolean getPortOpenState() {
		return portOpenState;
	}
}
