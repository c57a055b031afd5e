/*
 * Coarse reader categories: unknown, audio jack, or Bluetooth.
 */
package com.ralnenor.models;

public enum BroadReaderType {
  UNKNOWN,
  AUDIOJACK,
  @SuppressWarnings("unused")
  BLUETOOTH
}
