/*
 * Mutable holder for the result of one card read: decoded status flags, parsed track 2 fields, and
 * the SRED data, SRED KSN and answer-to-reset kept as strings. toString prints every field, with
 * the raw bytes through Arrays.toString.
 */
package com.ralnenor;

import java.util.Arrays;

public class CardData {
  private CardStatus cardStatus;
  private Track2Data track2Data;
  /**
   * ResponseHandler fills this from the SRED_Data tag only when that tag is present, so otherwise
   * it stays null and toString shows "null".
   */
  private String sredData;
  private String sredKsn;
  private String answerToReset;
  private byte[] raw;

  public void setAnswerToReset(String answerToReset) {
    this.answerToReset = answerToReset;
  }

  public String getSredData() {
    return sredData;
  }

  public void setSredData(String sredData) {
    this.sredData = sredData;
  }

  public String getSredKsn() {
    return sredKsn;
  }

  public void setSredKsn(String sredKsn) {
    this.sredKsn = sredKsn;
  }

  public Track2Data getTrack2Data() {
    return track2Data;
  }

  public void setTrack2Data(Track2Data track2Data) {
    this.track2Data = track2Data;
  }

  public void setCardStatus(CardStatus cardStatus) {
    this.cardStatus = cardStatus;
  }

  public CardStatus getCardStatus() {
    return cardStatus;
  }

  @Override
  public String toString() {
    return "CardData{" +
        "cardStatus=" + cardStatus +
        ", track2Data=" + track2Data +
        ", sredKSN='" + sredKsn + '\'' +
        ", sredData='" + sredData + '\'' +
        ", answerToReset='" + answerToReset + '\'' +
        ", raw=" + Arrays.toString(raw) +
        '}';
  }
}
