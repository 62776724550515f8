/*
 * Stores one exchange of a named command as an ORMLite row: request and response text, an int
 * status and a timestamp. generateHTML renders request and response as a small HTML page. It
 * passes both through escapeHtml, so their text displays literally instead of being parsed as
 * markup.
 */
package com.lanberix.streamline.core.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "transmissionlogrecord")
public class TransmissionLogRecord {

    @DatabaseField(generatedId = true)
    protected int id;

    @DatabaseField(columnName = "request")
    protected String request;
    @DatabaseField(columnName = "response")
    protected String response;
    @DatabaseField(columnName = "status")
    protected int status;
    @DatabaseField(columnName = "time")
    protected long time; // milliseconds since epoch
    @DatabaseField(columnName = "commandName")
    protected String commandName;

    /**
     * No-argument constructor for ORMLite to instantiate rows; because it is protected, other code
     * outside the package and subclasses has only the full constructor.
     */
    protected TransmissionLogRecord() {
    }

    public TransmissionLogRecord(String request, String response, String commandName, int status, long time) {
        this.request = request;
        this.response = response;
        this.status = status;
        this.time = time;
        this.commandName = commandName;
    }

    public String getRequest() {
        return request;
    }

    public String getResponse() {
        return response;
    }

    public int getStatus() {
        return status;
    }

    public long getTime() {
        return time;
    }

    /**
     * Builds a new Date from the stored milliseconds on each call, so changing the returned object
     * leaves the record unchanged.
     */
    public Date getDate() {
        return new Date(time);
    }

    public String getCommandName() {
        return commandName;
    }

    public int getId() {
        return id;
    }

    /**
     * Request and response are inserted as escaped text, each in a pre block under its own heading.
     */
    public String generateHTML() {
        StringBuilder builder = new StringBuilder();
        builder.append("<html><head></head><body><br/><h1>Request:</h1><pre>").append(escapeHtml(request)).append("</pre><br/>");
        builder.append("<br/><h1>Response:</h1><pre>").append(escapeHtml(response)).append("</pre><br/>");
        builder.append("<br/></body></html>");
        return builder.toString();
    }

    private static String escapeHtml(String text) {
        // String.valueOf turns a null request or response into the text "null" instead of
        // throwing.
        String value = String.valueOf(text);
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Each character is examined once, so an ampersand produced by an earlier replacement
            // is never escaped again: "a<b&c" becomes "a&lt;b&amp;c". Quote characters pass
            // through unchanged.
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

}
