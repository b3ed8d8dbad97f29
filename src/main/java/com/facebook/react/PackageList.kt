package com.facebook.react

import com.facebook.react.shell.MainReactPackage

/**
 * Plain equivalent of the package list that React Native's autolinking generates in a Gradle
 * build: the core React Native package; the app adds its own packages to it.
 */
class PackageList(reactNativeHost: ReactNativeHost) {
    val packages: ArrayList<ReactPackage>
        get() = arrayListOf(MainReactPackage())
}
