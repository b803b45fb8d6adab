package ru.daltevan.authkey;

public final class R {
    private R() {}
}
