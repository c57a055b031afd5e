/*
 * Checks how APIResource turns an HTTP reply into callbacks, using a one-off server from
 * answering(). A 2xx JSON body goes to requestSuccessful, and an error status with a JSON body
 * becomes an error with its message and code. An error status with an empty body becomes
 * BAD_RESPONSE_FROM_SERVER, and an unparsable body or an unreachable server gives code 1.
 */
package com.ralnenor.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralnenor.ServerTestBase;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;

public class APIResourceTest extends ServerTestBase {
    /** The reply to a request that a server answers with this status and body. */
    private Object replyTo(int status, String body) throws Exception {
        HttpServer echo = answering(status, body);
        // Each call gets its own server on a free port, stopped once the reply arrives.
        APIResource.get("http://127.0.0.1:" + echo.getAddress().getPort() + "/x", new JSONObject(), this);
        Object reply = await();
        echo.stop(0);
        return reply;
    }

    @Test
    public void statusDecidesSuccessOrServerError() throws Exception {
        assertEquals(7, ((JSONObject) replyTo(201, "{\"id\":7}")).getInt("id"));

        CardFlightError error = (CardFlightError) replyTo(402, "{\"message\":\"Declined\",\"code\":1500}");
        // The error prints as the message followed by its code in parentheses, and the whole body
        // is kept in replyBody.
        assertEquals("Declined (1500)", error.toString());
        assertEquals("Declined", replyBody.getString("message"));

        error = (CardFlightError) replyTo(503, "");
        assertEquals(CardFlightError.BAD_RESPONSE_FROM_SERVER.toString(), error.toString());
    }

    @Test
    public void unreadableOrUnreachableIsCodeOne() throws Exception {
        assertEquals(1, ((CardFlightError) replyTo(200, "<html>")).getCode());
        // An unreadable body is reported without a failure body.
        assertNull(replyBody);

        // With the base server stopped the refund cannot connect; the server is started again
        // afterwards, so the @After stop has a running server to stop.
        server.stop();
        Charge.refund("ch_1", 100, null, this);
        assertEquals(1, ((CardFlightError) await()).getCode());
        server.start();
    }
}
