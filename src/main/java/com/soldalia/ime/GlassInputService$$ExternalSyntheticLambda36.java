/*
 * Captures thirteen values when built (a GlassInputService, a RimeEngine, a PinyinEngine, four
 * booleans, four strings and two longs) and, when run, forwards them in constructor order to one
 * static method of GlassInputService, so the work happens there.
 */
package com.soldalia.ime;

public final /* synthetic */ class GlassInputService$$ExternalSyntheticLambda36 implements Runnable {
    public final /* synthetic */ GlassInputService f$0;
    public final /* synthetic */ boolean f$1;
    public final /* synthetic */ RimeEngine f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ boolean f$4;
    public final /* synthetic */ PinyinEngine f$5;
    public final /* synthetic */ boolean f$6;
    public final /* synthetic */ String f$7;
    public final /* synthetic */ boolean f$8;
    public final /* synthetic */ String f$9;
    public final /* synthetic */ long f$10;
    public final /* synthetic */ String f$11;
    public final /* synthetic */ long f$12;

    /**
     * Arguments map one-to-one, by position, onto the fields that run reads back, so a parameter's
     * position fixes where it lands in the forwarded call.
     */
    public /* synthetic */ GlassInputService$$ExternalSyntheticLambda36(GlassInputService glassInputService, boolean z, RimeEngine rimeEngine, String str, boolean z2, PinyinEngine pinyinEngine, boolean z3, String str2, boolean z4, String str3, long j, String str4, long j2) {
        this.f$0 = glassInputService;
        this.f$1 = z;
        this.f$2 = rimeEngine;
        this.f$3 = str;
        this.f$4 = z2;
        this.f$5 = pinyinEngine;
        this.f$6 = z3;
        this.f$7 = str2;
        this.f$8 = z4;
        this.f$9 = str3;
        this.f$10 = j;
        this.f$11 = str4;
        this.f$12 = j2;
    }

    /**
     * This method only forwards the fields, so which thread it must run on is decided by the
     * target method.
     */
    public final void run() {
        GlassInputService.$r8$lambda$uW4mZw89BOJFkN2PipQRVGuaNlA(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12);
    }
}
