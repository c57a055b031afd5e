package com.ralnenor;

import java.util.HashMap;
import java.util.Map;

/**
 * The TLV tags the readers use. Public EMV tags keep their standard values. Device-defined tags
 * are BER tags of the private class: DFxx for primitive values and Ex for constructed templates,
 * so that templates parse into children.
 */
public enum TlvTagType {
    UNKNOWN(0x00),

    // EMV tags
    AID(0x4F),
    Application_Label(0x50),
    Track_2_Equivalent_Data(0x57),
    Application_Primary_Account_Number_PAN(0x5A),
    Application_Interchange_Profile(0x82),
    DF_Name(0x84),
    Cardholder_Verification_Method_CVM_List(0x8E),
    Terminal_Verification_Results(0x95),
    Date(0x9A),
    Transaction_Status_Information(0x9B),
    Transaction_Type(0x9C),
    Cardholder_Name(0x5F20),
    Application_Expiration_Date(0x5F24),
    Application_Effective_Date(0x5F25),
    Transaction_Currency_Code(0x5F2A),
    Service_Code(0x5F30),
    Application_Primary_Account_Number_PAN_Sequence_Number(0x5F34),
    Acquirer_Identifier(0x9F01),
    Amount_Authorised_Numeric(0x9F02),
    Amount_Other_Numeric(0x9F03),
    Application_Identifier_AID_terminal(0x9F06),
    Application_Usage_Control(0x9F07),
    ICC_Application_Version_Number(0x9F08),
    Term_Application_Version_Number(0x9F09),
    Issuer_Action_Code_Default(0x9F0D),
    Issuer_Action_Code_Denial(0x9F0E),
    Issuer_Action_Code_Online(0x9F0F),
    Issuer_Application_Data(0x9F10),
    Application_Preferred_Name(0x9F12),
    Terminal_Country_Code(0x9F1A),
    Terminal_ID(0x9F1C),
    Interface_Device_Serial_Number(0x9F1E),
    Time(0x9F21),
    Application_Cryptogram(0x9F26),
    Cryptogram_Information_Data(0x9F27),
    Terminal_Capabilities(0x9F33),
    Cardholder_Verification_Method_CVM_Results(0x9F34),
    Terminal_Type(0x9F35),
    Application_Transaction_Counter_ATC(0x9F36),
    Unpredictable_Number(0x9F37),
    POS_Entry_Mode(0x9F39),
    Transaction_Sequence_Counter(0x9F41),
    Terminal_Transaction_Qualifier(0x9F66),
    Mobile_Support_Indicator(0x9F7E),

    // Device-defined templates (constructed)
    Command_Data(0xE0),
    Response_Data(0xE1),
    Decision_Required(0xE2),
    Transaction_Approved(0xE3),
    Online_Authorisation_Required(0xE4),
    Transaction_Declined(0xE5),
    Terminal_Status_Changed(0xE6),

    // Device-defined values (primitive)
    Card_Status(0xDF01),
    Battery_Data(0xDF02),
    Status_Code(0xDF03),
    Status_Text(0xDF04),
    Keyboard_Data(0xDF05),
    Scanned_Data(0xDF06),
    ICC_Answer_To_Reset(0xDF07),
    SRED_Data(0xDF08),
    SRED_KSN(0xDF09),
    Masked_Track_2(0xDF0A),
    Masked_PAN(0xDF0B),
    ICC_Masked_Track_2(0xDF0C),
    Alternative_Masked_Track_2(0xDF0D),
    Contactless_Kernel_and_Mode(0xDF0E),
    Custom_Issuer_Data(0xDF0F);

    private static final Map<Integer, TlvTagType> byValue = new HashMap<>();

    static {
        for (TlvTagType type : values()) {
            byValue.put(type.value, type);
        }
    }

    private final int value;

    TlvTagType(int value) {
        this.value = value;
    }

    /**
     * The whole tag as one number, so 9F 02 gives 0x9F02.
     */
    public int getValue() {
        return value;
    }

    /**
     * Never null: a tag not listed here gives UNKNOWN.
     */
    public static TlvTagType fromValue(int value) {
        TlvTagType type = byValue.get(value);
        return type == null ? UNKNOWN : type;
    }
}
