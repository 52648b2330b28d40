/*
 * Declares an empty final class: no fields, no methods, only the default constructor.
 */
package com.quavitor.vpn;

public final class RungScanTuning {}
