/*
 * Holds a device profile's audio settings as plain fields, each with a one-argument setter and a
 * no-argument getter of the same name. Setters store values as given, with no range checks and no
 * links between fields. A field that was never set reads as Java's zero. The class is
 * Serializable, so an instance can be written whole through Java serialization.
 */
package com.ralnenor;

import java.io.Serializable;

/**
 * The Shuttle reader's audio settings, as a device profile gives them. Setters and getters share
 * the field's name.
 */
public class AudioConfig implements Serializable {
    private short directionOutputWave;
    private int inputFrequency;
    private int outputFrequency;
    /**
     * Buffer sizes are ints stored as given; nothing here checks that they are positive.
     */
    private int recordBufferSize;
    private int readBufferSize;
    private int waveDirection;
    private short highLevelAlt;
    private short lowLevelAlt;
    private short highLevel;
    private short lowLevel;
    private short highThreshold;
    private short lowThreshold;
    /**
     * The only floating-point setting; every other value is a whole number.
     */
    private double deviceApmBase;
    private short minLevel;
    private short maxLevel;
    private int baudRate;
    private short preambleFactor;
    /**
     * A byte, so only -128 to 127 fit.
     */
    private byte shuttleChannel;
    /**
     * Kept as a short rather than a boolean, so any value, not only 0 or 1, is stored as given;
     * useVoiceRecognition works the same way.
     */
    private short headsetForcePlug;
    private short useVoiceRecognition;
    private short volumeLevelAdjust;

    /**
     * A setter and its getter are overloads told apart only by their parameter, so tools that look
     * for getX and setX methods find no properties on this class.
     */
    public void directionOutputWave(short directionOutputWave) {
        this.directionOutputWave = directionOutputWave;
    }

    public short directionOutputWave() {
        return directionOutputWave;
    }

    public void inputFrequency(int inputFrequency) {
        this.inputFrequency = inputFrequency;
    }

    public int inputFrequency() {
        return inputFrequency;
    }

    public void outputFrequency(int outputFrequency) {
        this.outputFrequency = outputFrequency;
    }

    public int outputFrequency() {
        return outputFrequency;
    }

    public void recordBufferSize(int recordBufferSize) {
        this.recordBufferSize = recordBufferSize;
    }

    public int recordBufferSize() {
        return recordBufferSize;
    }

    public void readBufferSize(int readBufferSize) {
        this.readBufferSize = readBufferSize;
    }

    public int readBufferSize() {
        return readBufferSize;
    }

    public void waveDirection(int waveDirection) {
        this.waveDirection = waveDirection;
    }

    public int waveDirection() {
        return waveDirection;
    }

    /**
     * Takes a short, so a caller holding an int must cast it, which keeps only the low 16 bits:
     * (short) 40000 is stored as -25536. Every short setter here behaves the same way.
     */
    public void highLevelAlt(short highLevelAlt) {
        this.highLevelAlt = highLevelAlt;
    }

    public short highLevelAlt() {
        return highLevelAlt;
    }

    public void lowLevelAlt(short lowLevelAlt) {
        this.lowLevelAlt = lowLevelAlt;
    }

    public short lowLevelAlt() {
        return lowLevelAlt;
    }

    public void highLevel(short highLevel) {
        this.highLevel = highLevel;
    }

    public short highLevel() {
        return highLevel;
    }

    public void lowLevel(short lowLevel) {
        this.lowLevel = lowLevel;
    }

    public short lowLevel() {
        return lowLevel;
    }

    public void highThreshold(short highThreshold) {
        this.highThreshold = highThreshold;
    }

    public short highThreshold() {
        return highThreshold;
    }

    public void lowThreshold(short lowThreshold) {
        this.lowThreshold = lowThreshold;
    }

    public short lowThreshold() {
        return lowThreshold;
    }

    public void deviceApmBase(double deviceApmBase) {
        this.deviceApmBase = deviceApmBase;
    }

    public double deviceApmBase() {
        return deviceApmBase;
    }

    public void minLevel(short minLevel) {
        this.minLevel = minLevel;
    }

    public short minLevel() {
        return minLevel;
    }

    public void maxLevel(short maxLevel) {
        this.maxLevel = maxLevel;
    }

    public short maxLevel() {
        return maxLevel;
    }

    public void baudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public int baudRate() {
        return baudRate;
    }

    /**
     * Unlike the double preamble factors in AudioConstants, this one holds only a whole number.
     */
    public void preambleFactor(short preambleFactor) {
        this.preambleFactor = preambleFactor;
    }

    public short preambleFactor() {
        return preambleFactor;
    }

    /**
     * A cast from int keeps only the low 8 bits: (byte) 200 is stored as -56.
     */
    public void shuttleChannel(byte shuttleChannel) {
        this.shuttleChannel = shuttleChannel;
    }

    public byte shuttleChannel() {
        return shuttleChannel;
    }

    public void headsetForcePlug(short headsetForcePlug) {
        this.headsetForcePlug = headsetForcePlug;
    }

    public short headsetForcePlug() {
        return headsetForcePlug;
    }

    public void useVoiceRecognition(short useVoiceRecognition) {
        this.useVoiceRecognition = useVoiceRecognition;
    }

    public short useVoiceRecognition() {
        return useVoiceRecognition;
    }

    public void volumeLevelAdjust(short volumeLevelAdjust) {
        this.volumeLevelAdjust = volumeLevelAdjust;
    }

    public short volumeLevelAdjust() {
        return volumeLevelAdjust;
    }
}
