/*
 * Stand-in for OnekeyShare (cn.sharesdk.onekeyshare, ShareSDK's share panel): show(Context) hands
 * the title, the text and the link to Android's share intent, whose chooser lists the apps that
 * can send them. The stand-in keeps no accounts, so there is no single sign-on to turn off.
 */
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class OnekeyShare {
    private String title;
    private String text;
    private String url;

    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String s) {
        title = s;
    }

    public void setTitleUrl(String s) {
        if (url == null) {
            url = s;
        }
    }

    public void setText(String s) {
        text = s;
    }

    public void setImageUrl(String s) {
    }

    public void setUrl(String s) {
        url = s;
    }

    public void setComment(String s) {
    }

    public void setSite(String s) {
    }

    public void setSiteUrl(String s) {
    }

    public void show(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, (text == null ? "" : text + " ") + (url == null ? "" : url));
        Intent chooser = Intent.createChooser(send, title);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
