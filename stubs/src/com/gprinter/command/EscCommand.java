// Stand-in for the Gprinter SDK's EscCommand (not served anywhere): builds ESC/POS command bytes.
package com.gprinter.command;

import java.nio.charset.Charset;
import java.util.Vector;

public class EscCommand {

	public enum JUSTIFICATION {
		LEFT(0);

		private final int value;

		JUSTIFICATION(int value) {
			this.value = value;
		}
	}

	public enum FONT {
		FONTA(0);

		private final int value;

		FONT(int value) {
			this.value = value;
		}
	}

	public enum ENABLE {
		OFF, ON
	}

	private final Vector<Byte> command = new Vector<Byte>();

	private void add(int... bytes) {
		for (int b : bytes) {
			command.add((byte) b);
		}
	}

	/** The text in GBK, as the printer's Chinese font expects. */
	public void addText(String text) {
		for (byte b : text.getBytes(Charset.forName("GBK"))) {
			command.add(b);
		}
	}

	/** ESC a n */
	public void addSelectJustification(JUSTIFICATION just) {
		add(0x1B, 0x61, just.value);
	}

	/** ESC ! n: bit 0 font, 3 emphasized, 4 double height, 5 double width, 7 underline. */
	public void addSelectPrintModes(FONT font, ENABLE bold, ENABLE doubleHeight, ENABLE doubleWidth, ENABLE underline) {
		int n = font.value;
		if (bold == ENABLE.ON) {
			n |= 0x08;
		}
		if (doubleHeight == ENABLE.ON) {
			n |= 0x10;
		}
		if (doubleWidth == ENABLE.ON) {
			n |= 0x20;
		}
		if (underline == ENABLE.ON) {
			n |= 0x80;
		}
		add(0x1B, 0x21, n);
	}

	/** LF */
	public void addPrintAndLineFeed() {
		add(0x0A);
	}

	/** ESC d n */
	public void addPrintAndFeedLines(byte n) {
		add(0x1B, 0x64, n);
	}

	public Vector<Byte> getCommand() {
		return command;
	}
}
