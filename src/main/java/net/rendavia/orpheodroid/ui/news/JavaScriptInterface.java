/*
 * Keeps a context and a string given at construction, returns the string from getOrientation, and
 * shows any text it is given as a short toast.
 */
package net.rendavia.orpheodroid.ui.news;

import android.content.Context;
import android.widget.Toast;

public class JavaScriptInterface {
    private Context mContext;
    private String orientation = "hey pachuco";

    JavaScriptInterface(Context c, String s) {
        mContext = c;
        orientation = s;
    }

    public String getOrientation() {


        return orientation;
    }

    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }
}
