// Stand-in for the ad service's listener, not the real SDK: a() an ad was received, b() none could
// be had; c(), d() and e() are the service's other callbacks.
package com.google.ads;

public interface AdListener {
    void a();

    void b();

    void c();

    void d();

    void e();
}
