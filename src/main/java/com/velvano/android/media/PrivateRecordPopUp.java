/*
 * A PopupWindow subclass that adds no behavior of its own.
 */
package com.velvano.android.media;

import android.widget.PopupWindow;

public class PrivateRecordPopUp extends PopupWindow {

}
