/*
 * Scores a pair of vectors; it is serializable so that objects holding a kernel, such as
 * Representer, can be serialized.
 */
package com.norsavia.models.regression.drej;

import java.io.Serializable;

import javax.vecmath.GVector;

public interface Kernel extends Serializable {
    double eval(GVector x, GVector y);
}
