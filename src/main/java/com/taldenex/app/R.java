package com.taldenex.app;

public final class R {
    private R() {}
}
