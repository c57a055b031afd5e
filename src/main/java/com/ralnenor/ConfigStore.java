/*
 * Saves and loads a single AudioConfig by Java object serialization in one file under the app's
 * files directory. read and write each open and close their own stream, so no call order is
 * needed, and open and close have nothing to do.
 */
package com.ralnenor;

import android.content.Context;

import com.ralnenor.util.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps one AudioConfig on the device, in a file of the app's private storage.
 */
public class ConfigStore {
    private final File file;

    public ConfigStore(Context context) {
        // The fixed name means every instance in the app shares the same file.
        file = new File(context.getFilesDir(), "shuttle_audio_config");
    }

    public void open() {
    }

    public void close() {
    }

    public boolean hasConfig() {
        // Only the file's presence counts, so a file that fails to deserialize still gives true
        // here while read returns null.
        return file.exists();
    }

    public boolean hasProfiles() {
        return hasConfig();
    }

    public AudioConfig read() {
        // A missing file, a bad cast or an unreadable stream all land in the catch, and the caller
        // gets null.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (AudioConfig) in.readObject();
        } catch (Exception e) {
            Logging.logDebug("ConfigStore read: " + e);
            return null;
        }
    }

    public AudioConfig getProfile() {
        return read();
    }

    public void write(AudioConfig config) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(config);
        } catch (Exception e) {
            Logging.logDebug("ConfigStore write: " + e);
        }
    }
}
