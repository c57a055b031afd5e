/*
 * Holds one fixed, ordered list of TLV tag types and hands it out through getEmvTags. The list
 * covers SRED data and KSN, application, cardholder, terminal and transaction fields, and ends
 * with the mobile support indicator.
 */
package com.ralnenor;

public class EmvTags {
    /**
     * Callers receive the tags in this order, and a tag must exist as a TlvTagType constant to
     * appear here.
     */
    private final static TlvTagType[] emvTagList = {
            TlvTagType.SRED_Data,
            TlvTagType.SRED_KSN,
            TlvTagType.AID,
            TlvTagType.Application_Label,
            TlvTagType.Application_Preferred_Name,
            TlvTagType.Track_2_Equivalent_Data,
            TlvTagType.Application_Primary_Account_Number_PAN,
            TlvTagType.Application_Interchange_Profile,
            TlvTagType.DF_Name,
            TlvTagType.Cardholder_Verification_Method_CVM_List,
            TlvTagType.Terminal_Verification_Results,
            TlvTagType.Date,
            TlvTagType.Transaction_Status_Information,
            TlvTagType.Transaction_Type,
            TlvTagType.Cardholder_Name,
            TlvTagType.Application_Expiration_Date,
            TlvTagType.Application_Effective_Date,
            TlvTagType.Transaction_Currency_Code,
            TlvTagType.Service_Code,
            TlvTagType.Application_Primary_Account_Number_PAN_Sequence_Number,
            TlvTagType.Acquirer_Identifier,
            TlvTagType.Amount_Authorised_Numeric,
            TlvTagType.Amount_Other_Numeric,
            TlvTagType.Application_Usage_Control,
            TlvTagType.ICC_Application_Version_Number,
            TlvTagType.Issuer_Action_Code_Default,
            TlvTagType.Issuer_Action_Code_Denial,
            TlvTagType.Issuer_Action_Code_Online,
            TlvTagType.Issuer_Application_Data,
            TlvTagType.Terminal_Country_Code,
            TlvTagType.Terminal_ID,
            TlvTagType.Interface_Device_Serial_Number,
            TlvTagType.Time,
            TlvTagType.Application_Cryptogram,
            TlvTagType.Cryptogram_Information_Data,
            TlvTagType.Terminal_Capabilities,
            TlvTagType.Cardholder_Verification_Method_CVM_Results,
            TlvTagType.Terminal_Type,
            TlvTagType.Application_Transaction_Counter_ATC,
            TlvTagType.Unpredictable_Number,
            TlvTagType.Transaction_Sequence_Counter,
            TlvTagType.Contactless_Kernel_and_Mode,
            TlvTagType.Custom_Issuer_Data,
            TlvTagType.Application_Identifier_AID_terminal,
            TlvTagType.Term_Application_Version_Number,
            TlvTagType.Terminal_Transaction_Qualifier,
            TlvTagType.POS_Entry_Mode,
            TlvTagType.Mobile_Support_Indicator
    };

    /**
     * Returns the array itself rather than a copy, so a caller that writes into it changes the
     * list that every later caller sees.
     */
    public static TlvTagType[] getEmvTags() {
        return emvTagList;
    }
}
