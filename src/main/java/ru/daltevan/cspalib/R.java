package ru.daltevan.cspalib;

public final class R {

	private R() {
	}
}
