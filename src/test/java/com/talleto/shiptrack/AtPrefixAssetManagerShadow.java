package com.talleto.shiptrack;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Host fix: Android accepts a leading "@" in getIdentifier names ("@drawable/name", as STTabScan
 * passes); Robolectric's resource table does not, so this strips it before the look-up.
 */
@Implements(value = AssetManager.class, minSdk = 35)
public class AtPrefixAssetManagerShadow extends ShadowArscAssetManager14 {

    @Implementation
    protected static int nativeGetResourceIdentifier(long ptr, String name, String defType, String defPackage) {
        return ShadowArscAssetManager10.nativeGetResourceIdentifier(ptr, name.startsWith("@") ? name.substring(1) : name, defType, defPackage);
    }
}
