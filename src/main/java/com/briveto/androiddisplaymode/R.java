package com.briveto.androiddisplaymode;

public final class R {
    private R() {}
}
