/*
 * Records in a static flag that the Huawei start-up ran. HuaweiBannerItem reads this flag, and no
 * shown code clears it.
 */
package hu.ixvetec.android.ui;

import android.app.Application;

/**
 * Start-up step of the Huawei build (resource bool "huawei" true), run from
 * HVGApplication.onCreate. This build carries no Huawei ad SDK, so it only records that the
 * Huawei start-up ran; HuaweiBannerItem shows its banner space only after it.
 */
public class HuaweiInit {

    static boolean initialized = false;

    public static void init(Application application) {
        initialized = true;
    }
}
