package com.lorlevio.fragment;

import android.support.v4.app.Fragment;

/**
 * LOL match page while the user's zone is locked. Skeleton, to be filled in.
 */
public class LOLMatchLockFragment extends Fragment {
}
