/*
 * Stand-in for the JSON-RPC client library, which no registry here serves: posts JSON-RPC 2.0 requests over HTTP.
 */
package org.alexd.jsonrpc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONRPCClient {

    public enum Versions {
        VERSION_2
    }

    private final String uri;
    private int connectionTimeout;
    private int soTimeout;
    private int nextId = 1;

    private JSONRPCClient(String uri) {
        this.uri = uri;
    }

    public static JSONRPCClient create(String uri, Versions version) {
        // The version is ignored and every request is sent as 2.0, whereas the real library uses
        // it to choose the request format.
        return new JSONRPCClient(uri);
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    public JSONObject callJSONObject(String method, JSONObject params) throws JSONRPCException {
        try {
            JSONObject request = new JSONObject();
            request.put("jsonrpc", "2.0");
            request.put("method", method);
            request.put("params", params);
            request.put("id", nextId++);
            JSONObject response = new JSONObject(post(request.toString()));
            JSONObject error = response.optJSONObject("error");
            if (error != null) {
                throw new JSONRPCException(error.optString("message", error.toString()));
            }
            return response.getJSONObject("result");
        } catch (JSONException e) {
            throw new JSONRPCException("Invalid JSON response", e);
        } catch (IOException e) {
            throw new JSONRPCException("IO error", e);
        }
    }

    private String post(String body) throws IOException, JSONRPCException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(soTimeout);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new JSONRPCException("HTTP error " + status);
            }
            InputStream in = connection.getInputStream();
            try {
                return new String(in.readAllBytes(), "UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
