/*
 * A checked exception that carries only a message; ApiClient reports it through onError.
 */
package com.ralnenor;

public class ResponseException extends Exception {

    public ResponseException(String message) {
        super(message);
    }
}
