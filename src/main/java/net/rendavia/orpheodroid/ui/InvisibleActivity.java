package net.rendavia.orpheodroid.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity with no layout. onCreate only calls the superclass.
 */
public class InvisibleActivity extends Activity
{
	/** Appele lors de la creation de l'activite */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
