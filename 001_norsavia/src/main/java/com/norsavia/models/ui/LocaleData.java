/*
 * Looks up UI text in the messages resource bundle.
 */
package com.norsavia.models.ui;

import java.util.ResourceBundle;

public class LocaleData {

    static ResourceBundle messages =
            ResourceBundle.getBundle("com.norsavia.models.ui.messages");

    public static String getMessage(String key){
        try {
            return messages.getString(key);
        }catch(Exception ex){
            // Any failed lookup shows the key upper-cased, so "ok" appears as "OK".
            return key.toUpperCase();
        }
    }
}
