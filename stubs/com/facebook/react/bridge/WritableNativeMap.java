// Stand-in for React Native's WritableNativeMap, which is backed by React Native's native library
// and cannot load on a JVM. It is React Native's own Java map, JavaOnlyMap, under the same name.
package com.facebook.react.bridge;

public class WritableNativeMap extends JavaOnlyMap {
}
