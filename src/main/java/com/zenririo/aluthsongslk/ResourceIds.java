package com.zenririo.aluthsongslk;

/** Resource ids the custom views read their attributes with. */
final class ResourceIds {

    static final class Styleable {
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
