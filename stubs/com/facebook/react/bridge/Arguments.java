// Stand-in for React Native's bridge (com.facebook.react), whose core is native code and cannot run off a
// device: only the members that this app calls, so that the modules run under a plain JVM host.
package com.facebook.react.bridge;

import java.util.ArrayList;

/** Arrays are plain lists here: what the module pushes is what JavaScript receives. */
public class Arguments {
    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    public static class JavaOnlyArray extends ArrayList<Object> implements WritableArray {
        @Override
        public String getString(int index) {
            return (String) get(index);
        }

        @Override
        public void pushString(String value) {
            add(value);
        }

        @Override
        public void pushDouble(double value) {
            add(value);
        }
    }
}
