/*
 * Empty abstract base type that bounds Binder's type parameter.
 */
package com.velvano.android.media;

public abstract class Holder {

    public Holder() {
    }
}
