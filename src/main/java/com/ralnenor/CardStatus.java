/*
 * Serializable set of six card-reader flags with getters and setters, plus query methods that
 * reuse those flags under other names. isInserted, isChipReady, isSwiped and hasTrackData each
 * return one stored flag, and isEmpty combines the three track flags.
 */
package com.ralnenor;

import java.io.Serializable;

public class CardStatus implements Serializable {
  private boolean cardPresent;
  private boolean emvCompatible;
  private boolean msrDataAvailable;
  private boolean track1DataAvailable;
  private boolean track2DataAvailable;
  /**
   * The track 3 flag has no getter; only isEmpty and toString read it.
   */
  private boolean track3DataAvailable;

  public boolean getCardPresent() {
    return cardPresent;
  }

  public void setCardPresent(boolean cardPresent) {
    this.cardPresent = cardPresent;
  }

  public boolean getEmvCompatible() {
    return emvCompatible;
  }

  public void setEmvCompatible(boolean emvCompatible) {
    this.emvCompatible = emvCompatible;
  }

  public boolean getMsrDataAvailable() {
    return msrDataAvailable;
  }

  public void setMsrDataAvailable(boolean msrDataAvailable) {
    this.msrDataAvailable = msrDataAvailable;
  }

  public boolean getTrack1DataAvailable() {
    return track1DataAvailable;
  }

  public void setTrack1DataAvailable(boolean setTrack1DataAvailable) {
    this.track1DataAvailable = setTrack1DataAvailable;
  }

  public boolean getTrack2DataAvailable() {
    return track2DataAvailable;
  }

  public void setTrack2DataAvailable(boolean track2DataAvailable) {
    this.track2DataAvailable = track2DataAvailable;
  }

  public void setTrack3DataAvailable(boolean track3DataAvailable) {
    this.track3DataAvailable = track3DataAvailable;
  }

  /**
   * Returns the same flag as getCardPresent.
   */
  public boolean isInserted() { return cardPresent; }

  public boolean isChipReady() { return emvCompatible; }

  public boolean isSwiped() { return msrDataAvailable; }

  /**
   * Only the track 2 flag counts, so a card that has only track 1 or track 3 read returns false.
   */
  public boolean hasTrackData() { return track2DataAvailable; }

  /** True when no track was read. */
  public boolean isEmpty() { return !track1DataAvailable && !track2DataAvailable && !track3DataAvailable; }

  @Override
  public String toString() {
    return "CardStatus{" +
        "cardPresent=" + cardPresent +
        ", EMVCompatible=" + emvCompatible +
        ", MSRDataAvailable=" + msrDataAvailable +
        ", track1DataAvailable=" + track1DataAvailable +
        ", track2DataAvailable=" + track2DataAvailable +
        ", track3DataAvailable=" + track3DataAvailable +
        '}';
  }
}
