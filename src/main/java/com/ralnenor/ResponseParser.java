package com.ralnenor;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.ResponseBody;

/**
 * Reads a reply body as a JSON object, or saves it to a file.
 */
public class ResponseParser {

    /**
     * An empty body gives an empty object; unreadable or non-object bodies throw.
     */
    public static JSONObject parseJson(ResponseBody body) throws ResponseException {
        try {
            String text = body == null ? "" : body.string();
            return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (IOException | JSONException e) {
            throw new ResponseException(e.getMessage());
        }
    }

    public static JSONObject saveToFile(ResponseBody body, File file) throws ResponseException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            byte[] bytes = body.bytes();
            out.write(bytes);
            return new JSONObject().put("path", file.getAbsolutePath()).put("length", bytes.length);
        } catch (IOException | JSONException e) {
            throw new ResponseException(e.getMessage());
        }
    }
}
