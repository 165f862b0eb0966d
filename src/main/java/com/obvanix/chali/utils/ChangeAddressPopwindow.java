package com.obvanix.chali.utils;

import android.content.Context;
import android.widget.PopupWindow;

// SKELETON: compiles only; its issue gives it its behaviour.
public class ChangeAddressPopwindow extends PopupWindow {
    public interface OnAddressCListener {
        void onClick(String province, String city, String area);
    }

    public ChangeAddressPopwindow(Context context) {
    }

    public void setAddress(String province, String city, String area) {
    }

    public void setAddresskListener(OnAddressCListener listener) {
    }
}
