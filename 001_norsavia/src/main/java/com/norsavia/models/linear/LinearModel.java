/*
 * Declares an empty public class with no fields or methods.
 */
package com.norsavia.models.linear;

public class LinearModel
{
}
