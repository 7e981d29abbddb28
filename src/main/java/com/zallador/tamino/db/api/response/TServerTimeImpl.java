/*
 * Exposes a server's user and kernel time figures taken from one message item. The constructor
 * indexes every message line by its subject. Each getter looks up a fixed subject and returns that
 * line's text, with the line's unit attribute added after a space when one is present.
 */
package com.zallador.tamino.db.api.response;

import com.zallador.tamino.db.api.namespace.TInoNamespace;

import java.util.HashMap;
import java.util.Map;

public class TServerTimeImpl implements TServerTime {

    public TServerTimeImpl(TMessageContentItem messageContentItem) {
        messageLines = new HashMap();
        for (int i = 0; i < messageContentItem.getMessageLineSize(); i++) {
            TMessageLineContentItem messageLineContentItem = messageContentItem.getMessageLine(i);

            // A later line with the same subject replaces an earlier one in the map.
            messageLines.put(messageLineContentItem.getSubject(), messageLineContentItem);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zallador.tamino.db.api.response.TServerTime#getUserTime()
     */
    public String getUserTime() {
        return getMessageText("User Time");
    }


    /*
     * (non-Javadoc)
     *
     * @see com.zallador.tamino.db.api.response.TServerTime#getKernelTime()
     */
    public String getKernelTime() {
        return getMessageText("Kernel Time");
    }

    private String getMessageText(String subject) {
        String result = "";

        TMessageLineContentItem item = (TMessageLineContentItem)messageLines.get(subject);
        result = item.getText();

        String unit = item.getAttribute(TInoNamespace.UNIT.getQualifiedName());

        // For example, text 12 with unit ms yields "12 ms"; a missing or empty unit leaves the
        // text unchanged.
        if(unit != null && !(unit.equals("")))
            result = result + " " + unit;

        return result;

    }

    private Map messageLines = null;
}
