/*
 * Computes the Modbus-style CRC-16 (start value 0xFFFF, reflected polynomial 0xA001) over raw
 * bytes or hex text. crc16 strips spaces, runs GetModBusCRC through hexStringToInts and returns
 * four lowercase hex digits, low byte first. get_crc16 does the same arithmetic on a byte array.
 */
package com.valteto.ammeter;

public class CRC16 {

    /**
     * Writes the CRC into array[0] (low byte) and array[1] (high byte) and always returns 0; when
     * len is 0 the array is left untouched.
     */
    public static int get_crc16(byte[] ptr,int len, byte[]array) {  
        int i;  
        int j;  
        int crc = 0xFFFF;  
        if (len == 0) {  
            return 0;  
        }  
     
        for (i = 0; i < len; i++) {  
            // Each data byte is XORed into the low eight bits, then eight shift steps apply 0xA001
            // whenever the bit shifted out was 1.
            crc ^= (ptr[i] & 0xff);  
            for (j = 0; j < 8; j++) {  
                if ((crc & 0x01) == 1) {  
                    crc = (crc >> 1) ^ 0xA001;  
                } else {  
                    crc = crc >> 1;  
                }  
            }  
        }  
        
        System.out.println(Integer.toHexString(crc));
        array[0]=(byte)(crc&0xff);  
        array[1]=(byte)(crc>>8);  
        return 0;  
    }  
    
    //电表侧 CRC16校验算法
    public static String crc16(String content){
    	// Spaces are removed so framed text works; for "01 03 00 00 00 01" the CRC is 0x0A84, so
    	// ra is 0x0A, rb is 0x84 and the result is "840a".
    	content=content.replace(" ", "");
    	long crc16_long=GetModBusCRC(content);
    	int ra=(int)crc16_long/256;
    	int rb=(int)crc16_long%256;
    	String hex="";
    	// Low byte comes first, each padded to two digits, which matches the order the bytes are
    	// sent in.
    	if(Integer.toHexString(rb).length()<2){
    		hex="0"+Integer.toHexString(rb);
    	}else{
    		hex=Integer.toHexString(rb);
    	}
    	if(Integer.toHexString(ra).length()<2){
    		hex=hex+"0"+Integer.toHexString(ra);
    	}else{
    		hex=hex+Integer.toHexString(ra);
    	}

    	System.out.println(hex);
    	
    	return hex;
    }
    
    public static byte[] strToHexBytes(String s)
    {
        s=s.replace(" ","");
        if (s.length()%2 != 0)
            {s += " ";}

        byte[] buff = new byte[s.length()/2];

        for (int i=0; i< buff.length; i++)
        {
            // Each pair of hex digits becomes one byte; values above 0x7F come out negative as
            // Java bytes.
            buff[i] = (byte)( 0xFF & Integer.parseInt(s.substring(i*2, (i+1)*2), 16));
        }

        return buff;
    }

    private static int[] hexStringToInts(String hexString)
    {
        hexString = hexString.replace(" ", "");
        if (hexString.length()%2 != 0)
            {hexString += " ";}

        int[] ints = new int[hexString.length()/2];

        for (int i=0; i< ints.length; i++)
        {
            ints[i] = 0xFF & Integer.parseInt(hexString.substring(i*2, (i + 1)*2), 16);
        }

        return ints;
    }

    public static long GetModBusCRC(String hexString)
    {
        int[] arryInts = hexStringToInts(hexString);
        //前面预先定义一个变量值为65535
        //这里CRC是双字节65535相当于2的16次方减1
        long crcvalue = 0xFFFF;
        // Each value is at most 0xFF, so the low-byte XOR below equals crcvalue ^ intvalue and
        // leaves the high byte unchanged.
        for (long i = 0; i <= arryInts.length - 1; i++)
        {
            int intvalue = arryInts[(int)i];
            //这里需要对CRC的低八位和数据进一次异或操作
            crcvalue = (crcvalue / 256) * 256 + ((crcvalue % 256) ^ intvalue);
            for (long j = 0; j <= 7; j++)
            {
                //获得crcvalue的最低有效位
                long b = crcvalue & 1;
                // 右移一位
                crcvalue = crcvalue / 2;
                // 如果最低有效位为1，则执行XOR处理
                if (b == 1)
                { crcvalue ^= 0xA001; }
            }
        }
        //余65536，只保留低16位
        return crcvalue % 65536;
    }
}
