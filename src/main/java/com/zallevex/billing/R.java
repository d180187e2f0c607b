package com.zallevex.billing;

public final class R {
    private R() {}
}
