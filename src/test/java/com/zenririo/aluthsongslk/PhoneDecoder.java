package com.zenririo.aluthsongslk;

/** The phone's audio decoder under Robolectric (filled in with playback). */
final class PhoneDecoder {
    static void install() { }
}
