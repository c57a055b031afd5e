/*
 * Fetches configuration profiles for this device and stores them. fetchProfiles sends the
 * manufacturer and model as device_model in a GET to the config_profile URL, builds a
 * ConfigProfile from the reply and saves it through the stored Context. Failures are only logged,
 * and reset does nothing.
 */
package com.ralnenor;

import android.content.Context;
import android.os.Build;

import com.ralnenor.interfaces.CardFlightRequestHandler;
import com.ralnenor.models.APIResource;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileResource {
    /**
     * Fixed when the object is built, from the root API URL alone, with no SharedPreferences
     * override.
     */
    private final String profileUrl = APIResource.getRootApiUrl() + "/config_profile";
    private Context context;

    public ProfileResource(Context context) {
        this.context = context;
    }

    public void fetchProfiles() {
        Logging.logVerbose("ProfileResource fetching profiles");
        // Manufacturer and model are joined by one space.
        String deviceModel = String.format("%s %s", android.os.Build.MANUFACTURER, android.os.Build.MODEL);

        JSONObject rootJSON = new JSONObject();
        try {
            rootJSON.put("device_model", deviceModel);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        APIResource.get(profileUrl, rootJSON, new CardFlightRequestHandler() {
                    @Override
                    public void requestSuccessful(JSONObject response) {
                        // A JSON error while logging or parsing the reply skips the save and is
                        // only printed.
                        try {
                            Logging.logVerbose("ProfileResource fetched: " + response.toString(4));
                            ConfigProfile configProfile = new ConfigProfile(response);
                            configProfile.saveProfiles(context);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void requestFailed(CardFlightError error, JSONObject response) {
                        Logging.logVerbose("ProfileResource error in getting profiles : " + error.toString());
                    }
                }

        );
    }

    public void reset() {

    }
}
