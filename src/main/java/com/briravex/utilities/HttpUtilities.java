/*
 * Fetches the body of a URL as text by opening a URLConnection and reading its stream as UTF-8
 * lines. getContents logs any failure, whether it comes from opening the connection or from
 * reading the body, and then returns null.
 */
package com.briravex.utilities;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class HttpUtilities {
    
    private static String convertStreamToString(InputStream input_stream) throws Exception {
        BufferedReader buffered_reader = new BufferedReader(new InputStreamReader(input_stream, "UTF-8"));
        StringBuilder string_builder = new StringBuilder();
        String buffered_string;
        // Each line is decoded as UTF-8 and gets "\n" appended. An IOException partway is
        // passed on, so a cut response is never taken for the whole text.
        while ((buffered_string = buffered_reader.readLine()) != null) {
            string_builder.append(buffered_string + "\n");
        }
        return string_builder.toString();
    }
    
    public static String getContents(String uri) {
        String contents = null;
        try {
            URLConnection connection = new URL(uri).openConnection();
            InputStream input_stream = connection.getInputStream();
            if (input_stream != null) {
                try {
                    contents = convertStreamToString(input_stream);
                }catch (Exception e) {
                    LogUtilities.show(HttpUtilities.class, e);
                } finally {
                    // The stream is closed even after a read error. A failure while closing
                    // reaches the outer catch, but any text already read stays in contents and is
                    // returned.
                    input_stream.close();
                }
            }
        }catch (Exception e) {
            LogUtilities.show(HttpUtilities.class, e);
        }
        return contents;
    }

}
