/*
 * Looks up UI strings in the messages resource bundle and falls back to the key in upper case when
 * the lookup fails.
 */
package com.norsavia.models.genetictrainer.ui;

import java.util.ResourceBundle;

class LocaleData {

    static ResourceBundle messages =
            ResourceBundle.getBundle("com.norsavia.models.genetictrainer.ui.messages");

    public static String getMessage(String key){
        try {
            return messages.getString(key);
        }catch(Exception ex){
            return key.toUpperCase();
        }
    }
}
