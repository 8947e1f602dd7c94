/*
 * Holds one log entry: the time it was written and its text, both kept as plain strings.
 */
package com.sydator.boughblue.domain;

// 日誌內容物件
public class LogContent {

    private String time;
    private String content;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
