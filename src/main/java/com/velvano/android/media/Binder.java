/*
 * Abstract binder that keeps one Message and lets subclasses fill a cell view through a typed
 * Holder.
 */
package com.velvano.android.media;

import android.view.View;

import com.velvano.entity.Message;

public abstract class Binder<T extends Holder> {
    protected View cellView;
    protected Message message;

    public abstract void bindView(View view, T holder);

    protected Binder(Message message) {
        this.message = message;
    }
}
