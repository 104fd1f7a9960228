/*
 * IOException for input that is not an image; the message comes from a given string, from an
 * Image's toString, or is absent.
 */
package com.norsavia.models.regression.drej;

import java.awt.Image;
import java.io.IOException;

public final class NotImageException
        extends IOException {
    public NotImageException(Image format) {
        super(format.toString());
    }

    public NotImageException() {
    }

    public NotImageException(String message) {
        super(message);
    }
}
