/*
 * Declares an empty public class with no fields or methods.
 */
package com.britetra.software.nativefindmyiphone.pro;

public class GooglePlaces {}
