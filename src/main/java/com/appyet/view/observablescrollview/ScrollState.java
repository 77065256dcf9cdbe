package com.appyet.view.observablescrollview;

/** Which way the content moved during a touch: UP when it scrolled towards its end. */
public enum ScrollState { STOP, UP, DOWN }
