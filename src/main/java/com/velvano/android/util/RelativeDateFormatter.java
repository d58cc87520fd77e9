/*
 * Turns a date into a short age label from the whole seconds since it. For example, 7,500,000 ms
 * ago is 7500 s, then 125 min, then 2 h, giving "2h". Future dates give "just now".
 */
package com.velvano.android.util;

import java.util.Date;

public class RelativeDateFormatter {
    public static String formatWorldDate(Date date) {
        String out = null;
        long diff = (System.currentTimeMillis() - date.getTime()) / 1000;

        if(diff < 0) {
            out = "just now";
        } else if (diff < 60) {
            // second
            out = diff + "sec";
        } else {
            diff = diff / 60;
            if(diff < 60) {
                // minute
                out = diff + "m";
            } else {
                diff = diff / 60;
                if(diff < 24) {
                    // hour
                    out = diff + "h";
                } else {
                    // Days have no larger unit above them, so 400 days ago reads "400d".
                    diff = diff / 24;
                    out = diff + "d";
                }
            }
        }

        return out;
    }
}
