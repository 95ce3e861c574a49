// Stand-in for SuperToasts 2.0's Style (an outside library): only the toast type constant used here.
package com.github.johnpersano.supertoasts.library;

public class Style {
    public static final int TYPE_BUTTON = 2;
}
