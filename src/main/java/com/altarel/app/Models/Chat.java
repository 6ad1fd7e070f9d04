/*
 * One chat message for a row, including whether it is the user's own.
 */
package com.altarel.app.Models;

public class Chat {
    public String id;
    public String user_text;
    public String user_photo;
    public String time;
    public boolean isMe;
}
