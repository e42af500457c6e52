package de.bratero.smartscan.base;

import de.bratero.smartscan.GlobalActivity;

/**
 * Base class of the app's screens; all of its behaviour comes from GlobalActivity.
 */
public class BaseActivity extends GlobalActivity {
}
