/*
 * Something that can be evaluated at one vector point, giving back a single scalar.
 */
package com.norsavia.models.regression.drej;

import javax.vecmath.GVector;

public interface Function {
    public double eval(GVector x);
}
