/*
 * Holds a GlassInputService, a RimeEngine and eleven other values so that a call to a static
 * GlassInputService method can be made whenever run is invoked. Every field is final and set once
 * in the constructor. run hands all thirteen to that method in field order, f$0 first.
 */
package com.soldalia.ime;

import java.util.List;

public final class GlassInputServiceTask121 implements Runnable {
    public final GlassInputService f$0;
    public final long f$1;
    public final List f$2;
    public final boolean f$3;
    public final List f$4;
    public final String f$5;
    public final RimeEngine f$6;
    public final boolean f$7;
    public final long f$8;
    public final boolean f$9;
    public final String f$10;
    public final String f$11;
    public final String f$12;

    /**
     * Both lists are kept by reference, so any change made to them before run executes is seen by
     * the call.
     */
    public GlassInputServiceTask121(GlassInputService service, long firstValue, List firstList, boolean firstFlag, List secondList, String firstText, RimeEngine rimeEngine, boolean secondFlag, long secondValue, boolean thirdFlag, String secondText, String thirdText, String fourthText) {
        this.f$0 = service;
        this.f$1 = firstValue;
        this.f$2 = firstList;
        this.f$3 = firstFlag;
        this.f$4 = secondList;
        this.f$5 = firstText;
        this.f$6 = rimeEngine;
        this.f$7 = secondFlag;
        this.f$8 = secondValue;
        this.f$9 = thirdFlag;
        this.f$10 = secondText;
        this.f$11 = thirdText;
        this.f$12 = fourthText;
    }

    @Override // java.lang.Runnable
    public final void run() {
        GlassInputService.$r8$lambda$k7d7UKQRL250xW12dJgyXr3oL_w(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12);
    }
}
