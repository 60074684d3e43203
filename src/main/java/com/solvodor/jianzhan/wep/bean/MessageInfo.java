/*
 * Data holder for one push message: its id, title and content, plus a nested MessageParams with a
 * url, a path and a map of further values.
 */
package com.solvodor.jianzhan.wep.bean;

import java.util.Map;

/** A push message as the page gets it: saveMessage lists them, notifiyMessage gets its data. */
public class MessageInfo {
    public String msgId;
    public String title;
    public String content;
    public MessageParams data;

    public MessageParams getData() {
        return data;
    }

    public void setData(MessageParams data) {
        this.data = data;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public static class MessageParams {
        public String url;
        public String path;
        /**
         * Raw Map. In MainActivityTest, a push extra other than url and path reaches the page
         * under this key.
         */
        public Map datas;
    }
}
