/*
 * Captures twelve values when built (a GlassInputService, a RimeEngine, two longs, four booleans
 * and four strings) and, when run, hands them to one static method of GlassInputService unchanged
 * and in constructor order, so all the behaviour lives in that method.
 */
package com.soldalia.ime;

public final /* synthetic */ class GlassInputService$$ExternalSyntheticLambda148 implements Runnable {
    public final /* synthetic */ GlassInputService f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ boolean f$2;
    public final /* synthetic */ RimeEngine f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ boolean f$5;
    public final /* synthetic */ boolean f$6;
    public final /* synthetic */ String f$7;
    public final /* synthetic */ boolean f$8;
    public final /* synthetic */ String f$9;
    public final /* synthetic */ String f$10;
    public final /* synthetic */ long f$11;

    /**
     * Each argument is stored in the field of matching position, and run passes the fields back in
     * that same order, so reordering a parameter here also changes which argument the target
     * receives.
     */
    public /* synthetic */ GlassInputService$$ExternalSyntheticLambda148(GlassInputService glassInputService, long j, boolean z, RimeEngine rimeEngine, String str, boolean z2, boolean z3, String str2, boolean z4, String str3, String str4, long j2) {
        this.f$0 = glassInputService;
        this.f$1 = j;
        this.f$2 = z;
        this.f$3 = rimeEngine;
        this.f$4 = str;
        this.f$5 = z2;
        this.f$6 = z3;
        this.f$7 = str2;
        this.f$8 = z4;
        this.f$9 = str3;
        this.f$10 = str4;
        this.f$11 = j2;
    }

    /**
     * Because the fields are final, every run repeats the same call with the same values.
     */
    public final void run() {
        GlassInputService.$r8$lambda$OqNxMHa0ycxceCUzjLwB83DAiH4(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11);
    }
}
