// Stand-in for the Gprinter SDK's GpCom (not served anywhere): result codes of the print service.
package com.gprinter.command;

public class GpCom {

	public enum ERROR_CODE {
		SUCCESS, DEVICE_ALREADY_OPEN, INVALID_DEVICE_PARAMETERS, PORT_IS_NOT_OPEN, FAILED
	}

	public static String getErrorText(ERROR_CODE code) {
		switch (code) {
		case SUCCESS:
			return "成功";
		case DEVICE_ALREADY_OPEN:
			return "端口已经打开";
		case INVALID_DEVICE_PARAMETERS:
			return "无效的端口参数";
		case PORT_IS_NOT_OPEN:
			return "端口没有打开";
		default:
			return "操作失败";
		}
	}
}
