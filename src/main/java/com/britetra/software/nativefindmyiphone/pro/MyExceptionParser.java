/*
 * Turns a throwable into text: getStackTrace prints the full trace, including its causes, into a
 * string, and getDescription puts the caller's message above lines for the message, the cause and
 * that trace.
 */
package com.britetra.software.nativefindmyiphone.pro;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Builds readable text descriptions of throwables and their stack traces
 */
public class MyExceptionParser {
    private static String TAG = "MyExceptionParser";

    public static String getStackTrace(final Throwable throwable) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);
        return sw.getBuffer().toString();
    }

    public String getDescription(String msg, Throwable t) {
        StringBuilder sb = new StringBuilder();
        sb.append(msg);
        sb.append("\n");
        // Prints "null" when the throwable has no message, and the cause line does the same when
        // there is no cause.
        sb.append("Message()= " + t.getMessage());
        sb.append("\n");
        sb.append("Cause()=" + t.getCause());
        sb.append("\n");
        sb.append("Trace()=" + getStackTrace(t));
        return sb.toString();
    }
}
