/*
 * Stand-in for Qt's QtActivity, which loads the Qt program (served by no registry). Here it is a
 * plain Activity, so that VeldatraActivity runs without Qt.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

/**
 * Empty body, unlike Qt's QtActivity, so no Qt libraries load and no Qt application starts.
 */
public class QtActivity extends Activity
{
}
