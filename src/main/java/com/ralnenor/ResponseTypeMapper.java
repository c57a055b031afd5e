/*
 * Maps the tag type of the first TLV node in a response to a ResponseType value.
 */
package com.ralnenor;

import java.util.List;

public class ResponseTypeMapper {

    public static ResponseType mapResponseType(List<TlvNode> tlvs) {
        // Only element 0 is read, so later nodes never change the result and an empty list throws
        // from get(0).
        switch (tlvs.get(0).getTag().type) {
            case Response_Data:
                return ResponseType.RESPONSE_DATA;

            case Decision_Required:
                return ResponseType.DECISION_REQUIRED;

            case Transaction_Approved:
                return ResponseType.TRANSACTION_APPROVED;

            case Online_Authorisation_Required:
                return ResponseType.ONLINE_AUTHORIZATION_REQUIRED;

            case Transaction_Declined:
                return ResponseType.TRANSACTION_DECLINED;

            case Terminal_Status_Changed:
                return ResponseType.TERMINAL_STATUS_CHANGED;

            // Any tag type without its own case, including one added later, maps to UNKNOWN.
            default:
                return ResponseType.UNKNOWN;
        }
    }

    public enum ResponseType {
        RESPONSE_DATA,
        DECISION_REQUIRED,
        TRANSACTION_APPROVED,
        ONLINE_AUTHORIZATION_REQUIRED,
        TRANSACTION_DECLINED,
        TERMINAL_STATUS_CHANGED,
        UNKNOWN
    }
}
