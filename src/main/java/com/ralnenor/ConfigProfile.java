/*
 * Holds compatibility codes for three reader families and the shuttle audio settings as a JSON
 * string. The Context constructor loads the rambler and shuttle codes from shared preferences and,
 * when the shuttle code is 2, rebuilds the JSON from ConfigStore. The JSONObject constructor reads
 * the codes and settings from a response object. saveProfiles writes the two codes back and, for
 * shuttle code 2 with settings present, parses the JSON into an AudioConfig and stores it.
 * serializeConfig and buildAudioConfig use the same key for each field, so a config written by one
 * is read back by the other.
 */
package com.ralnenor;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnenor.util.Logging;

import org.json.JSONObject;

public class ConfigProfile {
    /**
     * Static, so the codes are logged only by the first Context-built instance in the process.
     */
    private static boolean profilesLogged = false;
    /**
     * 0 is also the value when a profile or key is missing, and isShuttleCompatible counts 0 as
     * compatible.
     */
    private int ramblerCompatibility = 0;
    private int walkerCompatibility = 0;
    private int shuttleCompatibility = 0;

    private String walkerConfigSettings = null;
    private String shuttleConfigSettings = null;

    private final String logTag = "[" + this.getClass().getSimpleName() + "] - ";

    public ConfigProfile(Context context) {
        loadProfiles(context);
        if (!profilesLogged) {
            profilesLogged = true;
            Logging.logDebug(logTag + "ramblerCompatibility: " + ramblerCompatibility);
            Logging.logDebug(logTag + "walkerCompatibility: " + walkerCompatibility);
            Logging.logDebug(logTag + "shuttleCompatibility: " + shuttleCompatibility);
        }
    }

    /**
     * A missing profile object keeps the defaults; optInt gives 0 for a missing compatibility, and
     * optString gives an empty string for missing config_settings.
     */
    public ConfigProfile(JSONObject jsonDeviceProfiles) {
        JSONObject ramblerProfile = jsonDeviceProfiles.optJSONObject("rambler_profile");
        JSONObject walkerProfile = jsonDeviceProfiles.optJSONObject("walker_profile");
        JSONObject shuttleProfile = jsonDeviceProfiles.optJSONObject("shuttle_profile");

        if (ramblerProfile != null) {
            ramblerCompatibility = ramblerProfile.optInt("compatibility", 0);
        }
        if (walkerProfile != null) {
            walkerCompatibility = walkerProfile.optInt("compatibility", 0);
            walkerConfigSettings = walkerProfile.optString("config_settings");
        }
        if (shuttleProfile != null) {
            shuttleCompatibility = shuttleProfile.optInt("compatibility", 0);
            shuttleConfigSettings = shuttleProfile.optString("config_settings");
        }

    }

    /**
     * Only code 3 makes the shuttle unavailable.
     */
    public boolean isShuttleAvailable() {
        return shuttleCompatibility != 3;
    }

    /**
     * Code 1 is available but not compatible; code 3 is neither.
     */
    public boolean isShuttleCompatible() {
        return shuttleCompatibility == 2 || shuttleCompatibility == 0;
    }

    public void saveProfiles(Context context) {
        Logging.logDebug(logTag + "ConfigProfile saving profiles");
        SharedPreferences.Editor preferences = context.getSharedPreferences("com.cardflight.sdk", Context.MODE_PRIVATE).edit();
        // Only the rambler and shuttle codes are written; walker values exist only in instances
        // built from JSON.
        preferences.putInt("rambler_compatibility", ramblerCompatibility)
                .putInt("shuttle_compatibility", shuttleCompatibility).apply();

        // ConfigStore is opened, written once and closed in that order, and only for code 2 with
        // non-empty settings.
        if (shuttleCompatibility == 2 && shuttleConfigSettings != null && !shuttleConfigSettings.isEmpty()) {

            ConfigStore configStore = new ConfigStore(context);
            configStore.open();
            AudioConfig audioConfig = buildAudioConfig();
            configStore.write(audioConfig);
            configStore.close();
        }
    }

    private void loadProfiles(Context context) {

        SharedPreferences preferences = context.getSharedPreferences("com.cardflight.sdk", Context.MODE_PRIVATE);
        ramblerCompatibility = preferences.getInt("rambler_compatibility", 0);
        shuttleCompatibility = preferences.getInt("shuttle_compatibility", 0);
        // Other codes get an empty string, which saveProfiles treats as no settings.
        if (shuttleCompatibility == 2) {
            shuttleConfigSettings = serializeConfig(context);

        } else {
            shuttleConfigSettings = "";
        }

    }

    private AudioConfig buildAudioConfig() {
        AudioConfig config = new AudioConfig();
        try {
            // Any exception, including invalid JSON, is logged and stops parsing; the config is
            // returned with the fields set before the failure.
            JSONObject configJSON = new JSONObject(shuttleConfigSettings);
            // parseShort gives null for a missing or unreadable value, optInt gives 0 and
            // optDouble gives NaN, so missing keys still reach the setters.
            config.directionOutputWave(parseShort(configJSON.opt("direction_output_wave")));
            config.inputFrequency(configJSON.optInt("input_frequency"));
            config.outputFrequency(configJSON.optInt("output_frequency"));
            config.recordBufferSize(configJSON.optInt("record_buffer_size"));
            config.readBufferSize(configJSON.optInt("read_buffer_size"));
            config.waveDirection(configJSON.optInt("wave_direction"));

            // __high and __low feed the alt levels, and _high and _low feed the main levels,
            // matching serializeConfig.
            config.highLevelAlt(parseShort(configJSON.opt("__high")));
            config.lowLevelAlt(parseShort(configJSON.opt("__low")));

            config.highLevel(parseShort(configJSON.opt("_high")));
            config.lowLevel(parseShort(configJSON.opt("_low")));

            config.highThreshold(parseShort(configJSON.opt("high_threshold")));
            config.lowThreshold(parseShort(configJSON.opt("low_threshold")));

            config.deviceApmBase(configJSON.optDouble("device_apm_base"));

            config.minLevel(parseShort(configJSON.opt("min")));
            config.maxLevel(parseShort(configJSON.opt("max")));

            config.baudRate(configJSON.optInt("baud_rate"));
            config.preambleFactor(parseShort(configJSON.opt("preamble_factor")));
            // Narrowed to a byte by dropping the high bits, so 300 becomes 44.
            config.shuttleChannel(Integer.valueOf(configJSON.optInt("shuttle_channel")).byteValue());
            config.headsetForcePlug(parseShort(configJSON.opt("headset_force_plug")));
            // This key string must match the one serializeConfig writes, or the value is lost on a
            // round trip.
            config.useVoiceRecognition(parseShort(configJSON.opt("use_voice_recognizition")));
            config.volumeLevelAdjust(parseShort(configJSON.opt("volumeLevelAdjust")));

        } catch (Exception e) {
            Logging.logDebug(logTag + "error: " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        return config;
    }

    /**
     * Returns an empty string when the store holds no config or a put fails, which leaves
     * saveProfiles nothing to write.
     */
    private String serializeConfig(Context context) {
        String serializedConfig = "";
        ConfigStore configStore = new ConfigStore(context);
        configStore.open();
        JSONObject configObject = new JSONObject();
        if (configStore.hasConfig()) {
            AudioConfig audioConfig = configStore.read();
            try {
                configObject.put("direction_output_wave", audioConfig.directionOutputWave());
                configObject.put("input_frequency", audioConfig.inputFrequency());
                configObject.put("output_frequency", audioConfig.outputFrequency());
                configObject.put("record_buffer_size", audioConfig.recordBufferSize());
                configObject.put("read_buffer_size", audioConfig.readBufferSize());
                configObject.put("wave_direction", audioConfig.waveDirection());

                configObject.put("_low", audioConfig.lowLevel());
                configObject.put("_high", audioConfig.highLevel());
                configObject.put("__low", audioConfig.lowLevelAlt());
                configObject.put("__high", audioConfig.highLevelAlt());

                configObject.put("high_threshold", audioConfig.highThreshold());
                configObject.put("low_threshold", audioConfig.lowThreshold());
                configObject.put("device_apm_base", audioConfig.deviceApmBase());

                configObject.put("min", audioConfig.minLevel());
                configObject.put("max", audioConfig.maxLevel());

                configObject.put("baud_rate", audioConfig.baudRate());
                configObject.put("preamble_factor", audioConfig.preambleFactor());
                configObject.put("shuttle_channel", audioConfig.shuttleChannel());
                configObject.put("headset_force_plug", audioConfig.headsetForcePlug());
                configObject.put("use_voice_recognizition", audioConfig.useVoiceRecognition());
                configObject.put("volumeLevelAdjust", audioConfig.volumeLevelAdjust());

                serializedConfig = configObject.toString();

            } catch (Exception e) {
                Logging.logDebug(logTag + "error: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
        // Put failures are caught above, so they do not skip closing the store.
        configStore.close();

        return serializedConfig;
    }

    /**
     * A Short passes through and another Number is narrowed to 16 bits, so 40000 becomes -25536. A
     * String is parsed as a double and cast, so "12.7" gives 12, and null, other types and
     * unparseable text give null.
     */
    private Short parseShort(Object value) {
        Short parsedValue = null;

        try {
            if (value instanceof Short) {
                parsedValue = (Short) value;
            } else if (value instanceof Number) {
                parsedValue = ((Number) value).shortValue();
            } else if (value instanceof String) {
                parsedValue = (short) Double.parseDouble((String) value);
            }
        } catch (Exception ignored) {

        }

        return parsedValue;
    }
}
