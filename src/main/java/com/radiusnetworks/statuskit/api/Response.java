/*
 * Holds the outcome of one HTTP call: the status code and message, an error detail taken from a
 * JSON body, or the exception that stopped the call. httpResponse reads all of this from a
 * connection and then closes both of its streams; exceptionResponse wraps a failure that happened
 * before any status was read. Callers check isSuccessful, isError and isException. A response
 * holding only an exception keeps the status code -1, so it is neither successful nor an error.
 */
package com.radiusnetworks.statuskit.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class Response
{
    /**
     * Marks a response with no HTTP status; -1 falls outside both the success range and the error
     * range.
     */
    public static final int NULL_STATUS_CODE = -1;

    private Exception exception = null;
    private int       statusCode = NULL_STATUS_CODE;
    private String    statusMessage = null;

    private String    errorDetails = null;

    Response()
    {
    }

    public static Response exceptionResponse(Exception exception)
    {
        Response response = new Response();

        response.exception = exception;

        return response;
    }

    public static Response httpResponse(HttpURLConnection connection)
    {
        Response response = new Response();

        try
        {
            response.statusCode = connection.getResponseCode();
            response.statusMessage = connection.getResponseMessage();
            // Runs after the status is read, so a body that fails to parse still leaves the status
            // code and message set alongside the exception.
            response.parseErrorBody(connection);
        }
        catch (Exception ex)
        {
            response.exception = ex;
        }
        finally
        {
            // Runs whether or not reading failed, so the streams are released on every path.
            closeStreams(connection);
        }

        return response;
    }

    /**
     * Each stream is closed in its own try, so a failure on the input stream, for example after an
     * error status, does not stop the error stream from being closed.
     */
    private static void closeStreams(HttpURLConnection connection)
    {
        try
        {
            InputStream stream = connection.getInputStream();

            if (stream != null)
            {
                stream.close();
            }
        }
        catch (Exception ex)
        {
        }
        try
        {
            InputStream stream = connection.getErrorStream();

            if (stream != null)
            {
                stream.close();
            }
        }
        catch (Exception ex)
        {
            // nothing to do here
        }
    }

    public String getErrorDetails()
    {
        return errorDetails;
    }

    /**
     * Only JSON bodies are read. The input stream is tried first; HttpURLConnection throws an
     * IOException there for error statuses, and the error stream is used instead. The body is
     * joined line by line without newlines. Its "error" field is used if present, otherwise the
     * raw text.
     */
    private void parseErrorBody(HttpURLConnection connection) throws Exception
    {
        String   contentType = connection.getContentType();

        if (contentType != null && contentType.startsWith("application/json"))
        {
            InputStream stream;

            try
            {
                stream = connection.getInputStream();
            }
            catch (IOException e)
            {
                stream = connection.getErrorStream();
            }
            if (stream != null)
            {
                // available() only sets the builder's starting capacity; the loop below reads to
                // the end regardless.
                StringBuilder builder = new StringBuilder(stream.available());
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                String errorResponse = builder.toString();
                JSONObject responseObject = new JSONObject(errorResponse);

                if (responseObject.has("error"))
                {
                    errorDetails = responseObject.getString("error");
                }
                else
                {
                    errorDetails = errorResponse;
                }
            }
        }
    }

    public Exception getException()
    {
        return exception;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public String getStatusMessage()
    {
        return statusMessage;
    }

    public boolean isError()
    {
        // Covers 4xx client and 5xx server statuses.
        return 400 <= statusCode && statusCode < 600;
    }

    public boolean isException()
    {
        return exception != null;
    }

    public boolean isSuccessful()
    {
        return 200 <= statusCode && statusCode < 300;
    }
}
