/*
 * Converts between bytes, ints and hex text: a hex-digit lookup table filled once in the static
 * block drives hexStringToByteArray, and a shared uppercase digit table drives both hex
 * formatters. decode reads a little-endian base-128 integer whose group count size reports.
 * intToBytes and joinBytes build buffers that randBytes strings together. No method keeps state
 * besides the two static tables.
 */
package com.connectsdk.etc.helper;

import java.util.Random;

public class BytesUtil {

	/**
	 * Indexed by ASCII code: '0'-'9' hold 0-9 and 'A'-'F' and 'a'-'f' hold 10-15.
	 */
	final static byte[] BYTES = new byte[128];
    private static final char[] CHARS_TABLES = "0123456789ABCDEF".toCharArray();      
    
    static {
    	for (int i = 0; i < 10; i++) {
    		BYTES[i+48]=((byte)i);
    		BYTES[i+65]=((byte)(i+10));
    		BYTES[i+97]=((byte)(i+10));
    	}
    }
	
	public static int decode(byte[] bytes)
	{
		int result = 0;
		int position = 0;

		do
		{
			// An empty array throws here, since the first byte is read before any length check.
			long next = bytes[position];

			next &= 0xff;
			// Low 7 bits of byte n land at bit 7n, e.g. {0x96, 0x01} gives 0x16 + (1 << 7) = 150;
			// bits past 32 are lost in the int cast.
			result = (int) (result | ((next & 0x7f) << position*7));

			// A clear high bit marks the last group; otherwise reading continues until the array
			// ends.
			if ((next & 0x80) == 0) {
				break;
			} 
			position++;
		} while (position < bytes.length);

		return result;
	}
	
	public static byte[] hexStringToByteArray(String s) 
	{    
		if (s == null || s.length() == 0) 
		{
			return null;
		}

		String str = s.replace("\n", ""); 
		str = str.replace(" ", "");
		char[] cs = str.toUpperCase().toCharArray();

		// An odd count drops the final digit, e.g. "ABC" yields one byte.
		byte[] b = new byte[cs.length / 2];

		for (int i = 0, j = 0; i < b.length; i++) 
		{
			// Masking with 0x7f keeps the index inside the 128-entry table, e.g. "0a 1B" becomes
			// "0A1B" and then {0x0A, 0x1B}.
			b[i] = (byte) ((BYTES[cs[j++]&0x7f] << 4) + BYTES[cs[j++]&0x7f]);    
		}    

		return b;
	}
  //黏包
	public static byte[] joinBytes(byte[] ... arr) 
	{
		int size = 0;
		for (int i = 0; i < arr.length; i++) 
		{
			// A null element throws here; no arguments give an empty array.
			size+=arr[i].length;
		}
		
		byte[] output = new byte[size];  
		int position = 0;
		for (int i = 0; i < arr.length; i++) 
		{
			System.arraycopy(arr[i], 0, output, position, arr[i].length);  
			position+=arr[i].length;
		}
		return output;		 
	}                                 
	
	/**
	 * Builds a string of the decimal values of lenght random big-endian ints in 1..8.
	 */
	public static String randBytes(int lenght) 
	{
		Random rm = new Random();
		byte[] bs = new byte[0];
		for (int i = 0; i < lenght; i++) 
		{
			// 获得随机数
		    int l = rm.nextInt(8)+1;
			bs = BytesUtil.joinBytes(bs,BytesUtil.intToBytes(l));	
		}
		
		StringBuilder sb = new StringBuilder();
		for (byte s : bs) 
		{
			// Each byte is appended in decimal, so a draw of 5 contributes "0005" and the result
			// is always 4 * lenght digits.
			sb.append(s);
		}
		return sb.toString();
	}
	
	//去除公钥首部00
	public static byte[] removeLeadingNullBytes(byte[] key)
	{
		int i=0;
		while(i<key.length&&key[i]==0)
		{
			i++;
		}
		// Strips the zero sign byte that BigInteger.toByteArray adds when the top bit is set.
		byte[] b = new byte[key.length-i];
		for(int j=i;j<key.length;j++)
		{
			b[j-i]=key[j];
		}
		return b;
	}
	
    public static String toFormattedHexString(byte[] buff, int offset, int byteSize) {      
    	StringBuilder result = new StringBuilder();      
    	result.append("[").append(byteSize).append("] :");
    	int j = 0;
    	for (int i = offset; i < offset + byteSize; i++, j++) {  
    		byte b = buff[i];      
    		// Every fourth byte starts a new group after two spaces, e.g. 01..05 gives "[5] :  01
    		// 02 03 04  05".
    		if (j % 4 == 0) {
    			result.append("  ").append(CHARS_TABLES[(b & 0XF0) >>> 4]).append(CHARS_TABLES[b & 0X0F]);
    		}
    		else
    		{
    			result.append(' ').append(CHARS_TABLES[(b & 0XF0) >>> 4]).append(CHARS_TABLES[b & 0X0F]);
    		}
    	}      
    	return result.toString();      
    }
   
	public static String toHexString(byte[] bytes)
	{
		if(bytes == null ||bytes.length == 0)
			return null;
		return toHexString(bytes, 0, bytes.length);
	}
	public static String toHexString(byte[] bytes, int start, int lenght) 
	{
		if(bytes == null ||bytes.length == 0)
			return null;
		// No bounds check: start + lenght beyond the array throws.
		char[] buf = new char[lenght*2];  
		int index = 0;  
		for (int i = start; i < start+lenght; i++) 
		{
			byte b = bytes[i];  
			buf[index++] = CHARS_TABLES[(b & 0XF0) >>> 4];  
			buf[index++] = CHARS_TABLES[b & 0X0F];  
		}  
		return new String(buf);      
	}
    
	/**
	 * int至byte[]的转换
	 * 网络序,高位在前
	 */
	public static byte[] intToBytes(int value)
	{
		byte b3 = (byte) ((value >> 24) & 0xff);
		byte b2 = (byte) ((value >> 16) & 0xff);
		byte b1 = (byte) ((value >> 8) & 0xff);
		byte b0 = (byte) (value & 0xff);
		// Most significant byte first, e.g. 258 gives {0, 0, 1, 2}.
		return new byte[]{b3,b2,b1,b0};
	}
	
	/**
	 * Number of 7-bit groups needed to hold the value.
	 */
	public static int size(long n) 
	{
		int size = 1;
		// For example 300 needs two groups, since 300 >> 7 is 2; zero and negatives stay at 1.
		while (n > 127) {
			size++;
			n >>>= 7;
		}
		return size;
	}
}
