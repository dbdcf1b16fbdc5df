// Stand-in for Unity's player activity: Unity's engine is not rebuilt here. The plug-in's
// activity extends it as it extends Unity's own on a device; Unity brings the real class.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
