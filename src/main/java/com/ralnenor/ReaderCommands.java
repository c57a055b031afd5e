/*
 * Fixed byte payloads that BluetoothCardReader sends unchanged: A to D in order under request code
 * 11, K to M through sendPlain, and N to P through sendDefault. As interface constants, they are
 * available without qualification in the implementing class.
 */
package com.ralnenor;

public interface ReaderCommands {
    public static final byte [] PAYLOAD_A = new byte [] {};
    public static final byte [] PAYLOAD_B = new byte [] {};
    public static final byte [] PAYLOAD_C = new byte [] {};
    public static final byte [] PAYLOAD_D = new byte [] {};
    public static final byte [] PAYLOAD_E = new byte [] {};
    public static final byte [] PAYLOAD_F = new byte [] {};
    public static final byte [] PAYLOAD_G = new byte [] {};
    public static final byte [] PAYLOAD_H = new byte [] {};
    public static final byte [] PAYLOAD_I = new byte [] {};
    public static final byte [] PAYLOAD_J = new byte [] {};
    public static final byte [] PAYLOAD_K = new byte [] {};
    public static final byte [] PAYLOAD_L = new byte [] {};
    public static final byte [] PAYLOAD_M = new byte [] {};
    public static final byte [] PAYLOAD_N = new byte [] {};
    public static final byte [] PAYLOAD_O = new byte [] {};
    public static final byte [] PAYLOAD_P = new byte [] {};
}
