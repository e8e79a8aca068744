package com.obnomex.p4p.compat;

import androidx.fragment.app.Fragment;

/** The AndroidX fragment base of the library's fragments. */
public class P4PFragmentBase extends Fragment {
}
