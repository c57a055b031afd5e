/*
 * Static helpers for the reader: the XOR frame checksum, the character check used by the input
 * prompt, and hex formatting of bytes.
 */
package com.ralnenor;

public final class ReaderUtils{
    /**
     * XORs every byte of the array. Null or empty input gives 0, and a single byte returns itself.
     * The first two bytes are combined in one step, with ++i skipping past the second.
     */
    public static byte computeChecksum(byte [] bytes) {
        byte check = 0;
        int size = bytes != null ? bytes.length : 0;
        if (size < 2 && size > 0) {
        	check = (byte)(bytes[0] ^ check);
        	return check;
        }
        
        for (int i = 0; i < size; i++) {
            if (i > 1) {
                check = (byte)(check ^ bytes[i]);
            } else {
                check = (byte)(bytes[i] ^ bytes[++i]);
            }
        }
        
        return check;
    }
    
    /**
     * Matches only uppercase E, along with the four symbols.
     */
    public static boolean hasSpecialChar(String input) {
    	boolean has = false;
    	if (input != null 
    			&& (input.contains("?") || input.contains("E") 
    					|| input.contains("%") || input.contains(";") || input.contains("+"))) {
    		has = true;
    	}

    	return has;
    }
    
    /**
     * Renders each byte as two uppercase hex digits followed by a space, so {0x0A, 0xFF} gives "0A
     * FF ". Null input throws.
     */
    public static String toHexString(byte[] bytes){
    	int size = bytes.length;
    	StringBuffer stringBuffer = new StringBuffer (size);
    	for (int i = 0; i < size; i++) {
    		String byteString = Integer.toHexString(bytes[i] & 0xFF);
	        if (byteString.length () < 2) {
	        	stringBuffer.append (0);
	        }
	        
	        byteString = byteString.toUpperCase();
			stringBuffer.append (byteString);
			stringBuffer.append(" ");
		}
    	
    	return stringBuffer.toString();
    }
}
