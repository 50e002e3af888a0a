/*
 * Top-level screens: login, code verification, home and the offline screen.
 */
package ir.velravan.nativeapp

enum class AppScreen { Login, Verify, Home, Offline }
