/*
 * Stand-in for the SPAKE2 library's role type (io.github.muntashirakon.crypto.spake2), which no
 * registry reachable here serves. Alice is the side that starts pairing (the app), Bob the side
 * that answers (the device's adbd, here its stand-in in stubs/).
 */
package io.github.muntashirakon.crypto.spake2;

public enum Spake2Role {
    Alice,
    Bob
}
