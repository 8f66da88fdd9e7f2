/*
 * Captures a GlassInputService, a RimeEngine and ten more values and defers a static
 * GlassInputService call until run. The fields are final and assigned once. run passes all twelve
 * in field order, from f$0 to f$11.
 */
package com.soldalia.ime;

public final class GlassInputServiceTask130 implements Runnable {
    public final GlassInputService f$0;
    public final long f$1;
    public final boolean f$2;
    public final RimeEngine f$3;
    public final String f$4;
    public final boolean f$5;
    public final boolean f$6;
    public final boolean f$7;
    public final String f$8;
    public final String f$9;
    public final String f$10;
    public final long f$11;

    /**
     * No copies are made, and the three strings and scalars are fixed from construction onward.
     */
    public GlassInputServiceTask130(GlassInputService service, long firstValue, boolean firstFlag, RimeEngine rimeEngine, String firstText, boolean secondFlag, boolean thirdFlag, boolean fourthFlag, String secondText, String thirdText, String fourthText, long secondValue) {
        this.f$0 = service;
        this.f$1 = firstValue;
        this.f$2 = firstFlag;
        this.f$3 = rimeEngine;
        this.f$4 = firstText;
        this.f$5 = secondFlag;
        this.f$6 = thirdFlag;
        this.f$7 = fourthFlag;
        this.f$8 = secondText;
        this.f$9 = thirdText;
        this.f$10 = fourthText;
        this.f$11 = secondValue;
    }

    @Override // java.lang.Runnable
    public final void run() {
        GlassInputService.$r8$lambda$GUWkRyhsiltupJ03J40zP0_AVdg(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11);
    }
}
