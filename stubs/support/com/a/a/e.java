/*
 * Stand-in for Picasso's Callback (obfuscated as com.a.a.e): a() on success, b() on error.
 */
package com.a.a;

public interface e {
    void a();

    void b();
}
