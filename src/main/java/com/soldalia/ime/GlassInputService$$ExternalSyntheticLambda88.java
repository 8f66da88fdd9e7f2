/*
 * Captures thirteen values when built (a GlassInputService, a RimeEngine, two Lists, two longs,
 * three booleans and four strings) and, when run, forwards them in constructor order to one static
 * method of GlassInputService.
 */
package com.soldalia.ime;

import java.util.List;

public final /* synthetic */ class GlassInputService$$ExternalSyntheticLambda88 implements Runnable {
    public final /* synthetic */ GlassInputService f$0;
    public final /* synthetic */ long f$1;
    /**
     * The lists are held by reference, so changes made to them after construction are seen when
     * run is called.
     */
    public final /* synthetic */ List f$2;
    public final /* synthetic */ boolean f$3;
    public final /* synthetic */ List f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ RimeEngine f$6;
    public final /* synthetic */ boolean f$7;
    public final /* synthetic */ long f$8;
    public final /* synthetic */ boolean f$9;
    public final /* synthetic */ String f$10;
    public final /* synthetic */ String f$11;
    public final /* synthetic */ String f$12;

    /**
     * Arguments are kept by position in the fields, and run passes them back in that same order.
     */
    public /* synthetic */ GlassInputService$$ExternalSyntheticLambda88(GlassInputService glassInputService, long j, List list, boolean z, List list2, String str, RimeEngine rimeEngine, boolean z2, long j2, boolean z3, String str2, String str3, String str4) {
        this.f$0 = glassInputService;
        this.f$1 = j;
        this.f$2 = list;
        this.f$3 = z;
        this.f$4 = list2;
        this.f$5 = str;
        this.f$6 = rimeEngine;
        this.f$7 = z2;
        this.f$8 = j2;
        this.f$9 = z3;
        this.f$10 = str2;
        this.f$11 = str3;
        this.f$12 = str4;
    }

    /**
     * Calling run more than once repeats the call with the same stored values.
     */
    public final void run() {
        GlassInputService.$r8$lambda$ddb85p6qW06f7oymJdcdxLBxW8Y(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12);
    }
}
