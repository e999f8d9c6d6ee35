/*
 * Builds and checks hex-text frames for a meter: each outgoing frame is 68, a body, the body's CRC
 * from CRC16.crc16, and 16. The two Set methods join fixed byte strings with caller values,
 * left-padded to fixed widths by addCharForStr and charsToHexPadded. CheckCmdFormat validates a
 * received frame's head, tail and CRC, and CheckReturnCmd builds on it to test the byte after the
 * head.
 */
package com.valteto.ammeter;

public class Protocol {
	public static byte[] strToHexBytes(String hex) {
		return CRC16.strToHexBytes(hex);
	}

	// 设置wifi 名称和密码
	public static String SetWifiNamePassword(String hexWifiNameAscLen, String AscWifiName, String AscWifiPassword) {
		// Name and password each fill exactly 30 bytes, zero-padded; a string longer than 30
		// throws ArrayIndexOutOfBoundsException in charsToHexPadded.
		String strwifiNameAsc30Hex = charsToHexPadded(AscWifiName, 30);
		String strwifiPasswordAsc30Hex = charsToHexPadded(AscWifiPassword, 30);

		// The length is one byte: two hex digits, so "9" becomes "09".
		hexWifiNameAscLen = addCharForStr(hexWifiNameAscLen, 2, "0", "L");

		// The body mixes spaced and unspaced hex; crc16 strips spaces before computing, while the
		// returned frame keeps them.
		String sstrSetWifiNamePswd = "1E 61 01 0652" + hexWifiNameAscLen + "06 41 50 53 80 90 A0"
				+ "85 E0" + strwifiNameAsc30Hex + "00 00" + "85 E1" + strwifiPasswordAsc30Hex + "00 00";
		String crc16_hex = CRC16.crc16(sstrSetWifiNamePswd);

		return "68" + sstrSetWifiNamePswd + crc16_hex + "16";

	}

	//立即生效
	public static String SetTakesEffectImmediately(String wifiqudao) {//wifi 信道

		// Only one zero is prepended, so channel "6" becomes the byte "06"; wider input is not
		// trimmed.
		wifiqudao = "0" + wifiqudao;

		String strSetTakesEffectImmediately = "12 61 01 0611" + wifiqudao + "06 41 50 53 80 90 A0" + "01 0f 5a";
		String crc16_hex = CRC16.crc16(strSetTakesEffectImmediately);

		return "68" + strSetTakesEffectImmediately + crc16_hex + "16";

	}

	/**
	 * True only for a frame that passes CheckCmdFormat and whose byte after 68 has top bits 10,
	 * i.e. 0x80 to 0xBF; "A1" is 161, binary 10100001, so true, while "21" gives 00100001 and
	 * false.
	 */
	public static boolean CheckReturnCmd(String RvString) {
		boolean flg = false;
		String res_tempSub = "";
		if (CheckCmdFormat(RvString)) {
			res_tempSub = RvString.replaceAll(" ", "").toUpperCase();
			res_tempSub = res_tempSub.substring(2, 4);

			// The byte goes through decimal text so toBinaryString gets its value; padding to 8
			// digits puts the top bits at index 0 and 1.
			res_tempSub = Integer.parseInt(res_tempSub, 16) + "";
			res_tempSub = Integer.toBinaryString(Integer.parseInt(res_tempSub)); //各种进制字符串的相互转换
			res_tempSub = addCharForStr(res_tempSub, 8, "0", "L");

			if (res_tempSub.charAt(0) == '1' && res_tempSub.charAt(1) == '0') {
				flg = true;
			}
		}
		return flg;
	}

	// 检查帧头68、帧尾16和CRC校验
	public static boolean CheckCmdFormat(String rvstr) {
		boolean flg = false;
		// Any exception, such as non-hex digits reaching the CRC, leaves the result false.
		try {
			if (rvstr != null && rvstr.length() >= 8) //至少8个字符 不然容易数组越界错误
			{
				String RvDL645_buffer = rvstr.replaceAll(" ", "").toUpperCase();
				if (RvDL645_buffer.substring(0, 2).equals("68")) {
					if (RvDL645_buffer.substring(RvDL645_buffer.length() - 2).equals("16")) {
						// The CRC covers everything between the 68 head and the last six
						// characters (four CRC digits plus 16); crc16's lowercase result is
						// upper-cased to match the upper-cased frame.
						if (CRC16.crc16(RvDL645_buffer.substring(2, RvDL645_buffer.length() - 6)).toUpperCase()
								.equals(RvDL645_buffer.substring(RvDL645_buffer.length() - 6, RvDL645_buffer.length() - 2))) {
							flg = true;
						}

					}
				}
			}

		} catch (Exception e) {
		}
		return flg;

	}

	//字符串按字符转换成定长的十六进制字节串 不足部分补00
	private static String charsToHexPadded(String strInput, int len) {
		int[] data = new int[len];
		for (int i = 0; i < len; i++) {
			data[i] = 0x00;
		}
		// Each character's code is stored, so a character above 0xFF yields more than two hex
		// digits and widens the output.
		for (int i = 0; i < strInput.length(); i++) {
			data[i] = strInput.charAt(i);
		}

		String HexData = "";
		for (int loop = 0; loop < data.length; loop++) {
			// Every byte is followed by a space, including the last, so 30 bytes give 90
			// characters.
			HexData = HexData + addCharForStr(Integer.toString(data[loop], 16), 2, "0", "L") + " ";
		}

		return HexData;
	}

	/**
	 * 字符串的左右填充字符
	 * 
	 * @param str     字符创
	 * @param size    字符串的固定长度
	 * @param addStr  填充的字符
	 * @param addType 填充类型，L(左) R（右）
	 * @return 填充后的字符串
	 */
	public static String addCharForStr(String str, int size, String addStr, String addType) {
		StringBuffer strReturn = null;
		int strLenth = str.length();

		// One addStr is added per pass until the length reaches size; strings already at or past
		// size return unchanged, and a multi-character addStr can overshoot.
		while (strLenth < size) {
			strReturn = new StringBuffer();
			if (addType == "L") {
				strReturn.append(addStr).append(str);

			} else {
				strReturn.append(str).append(addStr);
			}

			str = strReturn.toString();
			strLenth = str.length();
		}

		return str;
	}

}
