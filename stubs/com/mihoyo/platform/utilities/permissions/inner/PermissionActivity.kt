// Stand-in for the maker's permission activity: a plain Activity.
package com.mihoyo.platform.utilities.permissions.inner

import android.app.Activity

open class PermissionActivity : Activity()
