package de.velnolin.translationtest;

import android.app.Activity;

public class MainActivity extends Activity {
}
