/*
 * Collects an MPI version, an OS version and a map of config versions, which may arrive in any
 * order, and calls the listener with itself once all three are non-empty. Each version string
 * keeps its first value, while each setVersionMap call that stores configs replaces the config map
 * with lowercased values.
 */
package com.ralnenor;

import com.ralnenor.util.Logging;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigVersions {

    private String mpiVersion = null, osVersion = null;
    private HashMap<String, String> configVersions = null;

    private JSONArray mpiConfigs = null, osConfigs = null, keyConfigs = null;

    public interface ConfigVersionsListener {
        void onVersionsReady(ConfigVersions versions);
    }

    private ConfigVersionsListener listener;

    public ConfigVersions(ConfigVersionsListener listener) {
        this.listener = listener;
    }

    public void setMpiVersion(String mpiVersion) {
        if(this.mpiVersion != null) return;
        this.mpiVersion = mpiVersion;
        notifyIfComplete();
    }

    public void setOsVersion(String osVersion) {
        if(this.osVersion != null) return;
        this.osVersion = osVersion;
        notifyIfComplete();
    }

    public void setVersionMap(HashMap<String, String> versionMap) {
        boolean shouldSkipConfig = false;
        for(String key : versionMap.keySet()) {
            // Keys ending in .cfg, .bdf or .txt are never taken as versions. A key containing
            // "mpi" or "os" sets that version and stops the map from being stored, so
            // {"os":"1","a.cfg":"x"} yields only the OS version.
            if(key.toLowerCase().endsWith(".cfg") || key.toLowerCase().endsWith(".bdf") || key.toLowerCase().endsWith(".txt")) continue;
            if(key.toLowerCase().contains("mpi")) { setMpiVersion(versionMap.get(key)); shouldSkipConfig = true; }
            if(key.toLowerCase().contains("os")) { setOsVersion(versionMap.get(key)); shouldSkipConfig = true; }
        }
        Logging.logDebug("shouldSkipConfig=" + shouldSkipConfig);
        if(!shouldSkipConfig) {
            configVersions = normalizeConfigs(versionMap);
            notifyIfComplete();
        }
    }

    private void notifyIfComplete() {
        try {
            Logging.logDebug(String.format("mpiVersion=%s osVersion=%s configVersions=%s", mpiVersion == null ? "null" : mpiVersion, osVersion == null ? "null" : osVersion , configVersions == null ? "null" : new JSONObject(configVersions).toString(4)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Each call that finds all three values set notifies again, so a later config map can
        // bring another onVersionsReady.
        if(mpiVersion == null || mpiVersion.length() <= 0 || osVersion == null || osVersion.length() <= 0 || configVersions == null || configVersions.size() <= 0)  return;
        listener.onVersionsReady(this);
    }

    private HashMap<String, String> normalizeConfigs(HashMap<String, String> sourceConfigs) {
        HashMap<String, String> normalizedConfigs = new HashMap<>();
        for(String key : sourceConfigs.keySet()) {
            String value = sourceConfigs.get(key);
            // Keys are kept as they are; only the values are lowercased.
            normalizedConfigs.put(key, value.toLowerCase());
        }

        try{
            Logging.logDebug("map=" + new JSONObject(normalizedConfigs).toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return normalizedConfigs;
    }
}
