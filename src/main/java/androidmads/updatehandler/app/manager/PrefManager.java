/*
 * Keeps a counter and its wrap threshold in the activity package's private shared preferences.
 * setCount stores one more than getCount returns, and getCount resets the stored counter to zero
 * once it reaches the threshold, so reading can also write.
 */
package androidmads.updatehandler.app.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;

@SuppressLint("CommitPrefEdits")
public class PrefManager {

    private SharedPreferences pref;
    private SharedPreferences.Editor editor;

    public PrefManager(Activity context) {
        int PRIVATE_MODE = 0;
        pref = context.getSharedPreferences(context.getPackageName(), PRIVATE_MODE);
    }

    public void setCount(){
        editor = pref.edit();
        editor.putInt("count", this.getCount() + 1);
        editor.apply();
    }

    public int getCount(){
        int count = 0;
        // With the default threshold 5, a stored 4 returns 4 and setCount writes 5; the next
        // getCount sees 5 >= 5, stores 0 and returns 0, and setCount then writes 1.
        if(pref.getInt("count", 0) >= this.getPref()){
            editor = pref.edit();
            editor.putInt("count", 0);
            editor.apply();
        } else {
            count = pref.getInt("count", 0);
        }
        return count;
    }

    public void setPref(int count){
        editor = pref.edit();
        editor.putInt("pref", count);
        editor.apply();
    }

    private int getPref(){
        return pref.getInt("pref", 5);
    }
}
