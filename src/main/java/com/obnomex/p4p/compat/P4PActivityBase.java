package com.obnomex.p4p.compat;

import androidx.appcompat.app.AppCompatActivity;

/** The AndroidX activity base of the library's activities. */
public class P4PActivityBase extends AppCompatActivity {
}
