package com.obnomex.p4p.compat;

import androidx.fragment.app.DialogFragment;

/** The AndroidX dialog fragment base of the library's dialogs. */
public class P4PDialogFragmentBase extends DialogFragment {
}
