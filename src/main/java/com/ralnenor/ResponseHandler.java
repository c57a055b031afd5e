/*
 * Decodes the TLV payload of one response frame and reports what it finds to an SdkEventListener.
 * handleResponse looks for battery, status, keyboard, card and scanned-data tags at the top level,
 * in that order, and calls a helper or the listener for each one present, so one payload can raise
 * several callbacks. Card data is built only when both Card_Status and Response_Data are present,
 * and it is then read from the children of Response_Data.
 */
package com.ralnenor;

import java.util.List;

public class ResponseHandler {
  private ResponseFrame response;
  private SdkEventListener listener;

  public ResponseHandler(ResponseFrame response, SdkEventListener listener) {
    this.response = response;
    this.listener = listener;
  }

  public void handleResponse() {
    byte[] payload = response.getPayload();
    List<TlvNode> parsedTlv = TlvCodec.parseTlv(payload);
    // Battery Info
    TlvNode batteryNode = SdkUtils.findByTag(parsedTlv, TlvTagType.Battery_Data);
    if (batteryNode != null) {
      handleBattery(batteryNode);
    }

    // Status freeform
    TlvNode statusCodeNode = SdkUtils.findByTag(parsedTlv, TlvTagType.Status_Code);
    TlvNode statusTextNode = SdkUtils.findByTag(parsedTlv, TlvTagType.Status_Text);
    // The status callback needs both tags, so a code without text, or text without a code, is
    // ignored.
    if (statusCodeNode != null && statusTextNode != null) {
      handleStatus(statusCodeNode, statusTextNode);
    }

    // Keyboard
    TlvNode keyboardNode = SdkUtils.findByTag(parsedTlv, TlvTagType.Keyboard_Data);
    if (keyboardNode != null) {
      handleKeyboard(keyboardNode);
    }

    // Card
    TlvNode cardStatusNode = SdkUtils.findByTag(parsedTlv, TlvTagType.Card_Status);
    if (cardStatusNode != null) {
      // The top-level Card_Status only triggers this step; the status bits that are decoded come
      // from the Card_Status child inside Response_Data.
      TlvNode responseData = SdkUtils.findByTag(parsedTlv, TlvTagType.Response_Data);
      if (responseData != null) {
        handleCardResponse(responseData);
      }
    }

    // Scanned
    TlvNode scannedData = SdkUtils.findByTag(parsedTlv, TlvTagType.Scanned_Data);
    if (scannedData != null) {
      listener.onBarcodeScan(scannedData.getStringValue());
    }
  }

  private void handleBattery(TlvNode batteryNode) {
    byte[] value = batteryNode.getValue();
    if (value == null || value.length < 1) {
      return;
    }
    // When fromCode returns null, no callback is raised.
    BatteryStatus batteryLevel = BatteryStatus.fromCode(value[0]);
    if (batteryLevel != null) {
      listener.onBatteryStatus(batteryLevel);
    }
  }

  private void handleStatus(TlvNode statusCodeNode, TlvNode statusTextNode) {
    byte[] code = statusCodeNode.getValue();
    if (code == null || code.length < 1) {
      return;
    }
    DeviceStatus hardwareStatus = DeviceStatus.fromCode(code[0]);
    if (hardwareStatus != null) {
      listener.onDeviceStatus(hardwareStatus, HexConverter.bytesToText(statusTextNode.getValue()));
    }
  }

  private void handleKeyboard(TlvNode keyboardNode) {
    byte[] value = keyboardNode.getValue();
    if (value == null || value.length < 1) {
      return;
    }
    byte keystroke = value[0];
    listener.onKeyPressed(keystroke);
  }

  private void handleCardResponse(TlvNode responseNode) {
    List<TlvNode> responseList = responseNode.getChildren();
    TlvNode cardStatusNode = SdkUtils.findByTag(responseList, TlvTagType.Card_Status);
    TlvNode atrNode = SdkUtils.findByTag(responseList, TlvTagType.ICC_Answer_To_Reset);
    TlvNode sredDataNode = SdkUtils.findByTag(responseList, TlvTagType.SRED_Data);
    TlvNode sredKSNNode = SdkUtils.findByTag(responseList, TlvTagType.SRED_KSN);
    TlvNode maskedTrack2Node = SdkUtils.findByTag(responseList, TlvTagType.Masked_Track_2);

    CardStatus cardStatus;
    // Two status bytes are required; otherwise the card is reported with an all-false CardStatus.
    if (cardStatusNode != null && cardStatusNode.getValue() != null && cardStatusNode.getValue().length >= 2) {
      cardStatus = parseCardStatus(cardStatusNode.getValue()[0], cardStatusNode.getValue()[1]);
    } else {
      cardStatus = new CardStatus();
    }
    Track2Data track2Data = parseMaskedTrack2(maskedTrack2Node);

    CardData card = new CardData();
    card.setCardStatus(cardStatus);
    card.setTrack2Data(track2Data);
    if (atrNode != null) {
      card.setAnswerToReset(atrNode.getStringValue());
    }
    if (sredDataNode != null) {
      card.setSredData(sredDataNode.getStringValue());
    }
    if (sredKSNNode != null) {
      card.setSredKsn(sredKSNNode.getStringValue());
    }
    listener.onCardData(card);
  }

  private Track2Data parseMaskedTrack2(TlvNode maskedTrack2Node) {
    Track2Data track2Data = new Track2Data();
    if (maskedTrack2Node != null) {
      // For example, with ";1234=2512101?" the '=' is at index 5, which gives pan "1234", expiry
      // "2512" from indices 6 to 9, and service code "101" from indices 10 to 12.
      String maskedTrack2 = new String(maskedTrack2Node.getValue());
      String pan = "";
      String exp = "";
      String sv =  "";
      int equalsPosition = maskedTrack2.indexOf("=");
      int trackLength = maskedTrack2.length();
      // The pan skips the first character. When there is no '=' or it sits at index 0, all three
      // fields stay empty.
      if (equalsPosition >= 1) {
        pan = maskedTrack2.substring(1, equalsPosition);
        // The service code follows the expiration date, or the empty-field marker when there is none
        int serviceCodeStart = equalsPosition+2;
        // A second '=' right after the first means there is no expiry, and the service code then
        // starts one character after that marker.
        if (trackLength < equalsPosition+2 || maskedTrack2.substring(equalsPosition+1, equalsPosition+2).equals("="))
          exp = "";
        else {
          serviceCodeStart = equalsPosition+5;
          exp = trackLength >= serviceCodeStart ? maskedTrack2.substring(equalsPosition+1, serviceCodeStart) : "";
        }
        // If fewer than three characters remain, or an '=' stands where the service code should
        // be, the service code is empty.
        if (trackLength < serviceCodeStart+3 || maskedTrack2.substring(serviceCodeStart, serviceCodeStart+1).equals("="))
          sv = "";
        else
          sv = maskedTrack2.substring(serviceCodeStart, serviceCodeStart+3);
      }
      track2Data.setPan(pan);
      track2Data.setExpirationDate(exp);
      track2Data.setServiceCode(new ServiceCode(sv));
      // The discretionary data gets the whole value, not just the part after the service code.
      track2Data.setDiscretionaryData(maskedTrack2Node.getValue());
    }
    return track2Data;
  }

  private CardStatus parseCardStatus(byte cardStatusOne, byte cardStatusTwo) {
    CardStatus cardStatus = new CardStatus();
    // Bit 0 of byte one means card present and bit 1 means EMV; bits 0 to 3 of byte two mean MSR
    // and tracks 1, 2 and 3. For example, 0x03 and 0x05 give present, EMV, MSR and track 2.
    cardStatus.setCardPresent((cardStatusOne & 0x01) > 0);
    cardStatus.setEmvCompatible((cardStatusOne & 0x02) > 0);
    cardStatus.setMsrDataAvailable((cardStatusTwo & 0x01) > 0);
    cardStatus.setTrack1DataAvailable((cardStatusTwo & 0x02) > 0);
    cardStatus.setTrack2DataAvailable((cardStatusTwo & 0x04) > 0);
    cardStatus.setTrack3DataAvailable((cardStatusTwo & 0x08) > 0);
    return cardStatus;
  }
}
