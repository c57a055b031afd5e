package com.ralnenor;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.LinkedList;

/**
 * The A200 engine's transmit queue. Commands and status records are played one at a time, in the
 * order they came, by a worker thread: each is encoded (its frame, modulated) and played on the
 * music stream, and the thread waits until it has played. The last command sent is the current
 * one until it is answered, removed or cleared; the response timer times each command from its
 * playing. The status records the reader gives are played back to it as acknowledgements.
 */
final class CommandQueue {
    private final CardReaderController controller;
    private final Context context;
    private final LinkedList<Command> pending = new LinkedList<Command>();
    private SecureFrame current;
    private Thread player;

    CommandQueue(CardReaderController controller, Context context) {
        this.controller = controller;
        this.context = context;
    }

    /**
     * Makes the frame the current command and queues it. False means the queue is stopped.
     */
    synchronized boolean send(SecureFrame frame) {
        if (player == null) {
            return false;
        }
        current = frame;
        pending.add(frame);
        notifyAll();
        return true;
    }

    synchronized void add(ResponseCommand response) {
        if (player != null) {
            pending.add(response);
            notifyAll();
        }
    }

    /**
     * The code of the current command, -1 when none.
     */
    synchronized int currentType() {
        return current == null ? -1 : current.getCode();
    }

    synchronized void removeCurrent() {
        current = null;
    }

    /**
     * Drops the current command and everything not yet played.
     */
    synchronized void clear() {
        current = null;
        pending.clear();
    }

    void reset() {
        clear();
    }

    synchronized void start() {
        if (player == null) {
            player = new Thread(new Runnable() {
                public void run() {
                    play();
                }
            }, "A200 command queue");
            player.setDaemon(true);
            player.start();
        }
    }

    void stop() {
        Thread stopped;
        synchronized (this) {
            clear();
            stopped = player;
            player = null;
            notifyAll();
        }
        if (stopped != null) {
            stopped.interrupt();
        }
        if (ControllerState.timer != null) {
            ControllerState.timer.stop();
        }
    }

    private void play() {
        Thread self = Thread.currentThread();
        while (true) {
            Command command;
            synchronized (this) {
                while (player == self && pending.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // stop() interrupts; the loop condition decides.
                    }
                }
                if (player != self) {
                    return;
                }
                command = pending.removeFirst();
            }
            byte[] signal = command.encode();
            if (command instanceof SecureFrame) {
                ControllerState.timer.start();
            }
            // 8-bit stereo: two bytes a sample.
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, PreambleEncoder.SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT,
                    Math.max(AudioTrack.getMinBufferSize(PreambleEncoder.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
                            AudioFormat.ENCODING_PCM_8BIT), signal.length), AudioTrack.MODE_STATIC);
            try {
                track.write(signal, 0, signal.length);
                track.play();
                Thread.sleep(signal.length * 1000L / (2 * PreambleEncoder.SAMPLE_RATE) + 1);
            } catch (Exception e) {
                // Stopped while playing, or the track failed; the next command gets a new one.
            } finally {
                track.release();
            }
        }
    }
}
