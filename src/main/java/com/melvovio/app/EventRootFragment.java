package com.melvovio.app;

/**
 * Base of the screen that is the root of an event (its launcher grid).
 */
public class EventRootFragment extends BaseFragment {
}
