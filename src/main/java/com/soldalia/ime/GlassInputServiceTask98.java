/*
 * Bundles a GlassInputService, a RimeEngine, a PinyinEngine and ten other values into a Runnable.
 * run later forwards all thirteen, in field order f$0 to f$12, to a static GlassInputService
 * method. Each field is final and set exactly once in the constructor.
 */
package com.soldalia.ime;

public final class GlassInputServiceTask98 implements Runnable {
    public final GlassInputService f$0;
    public final boolean f$1;
    public final RimeEngine f$2;
    public final String f$3;
    public final boolean f$4;
    public final PinyinEngine f$5;
    public final boolean f$6;
    public final boolean f$7;
    public final String f$8;
    public final String f$9;
    public final long f$10;
    public final String f$11;
    public final long f$12;

    /**
     * Both engines are stored as references, so run acts on whatever state they hold when it
     * executes.
     */
    public GlassInputServiceTask98(GlassInputService service, boolean firstFlag, RimeEngine rimeEngine, String firstText, boolean secondFlag, PinyinEngine pinyinEngine, boolean thirdFlag, boolean fourthFlag, String secondText, String thirdText, long firstValue, String fourthText, long secondValue) {
        this.f$0 = service;
        this.f$1 = firstFlag;
        this.f$2 = rimeEngine;
        this.f$3 = firstText;
        this.f$4 = secondFlag;
        this.f$5 = pinyinEngine;
        this.f$6 = thirdFlag;
        this.f$7 = fourthFlag;
        this.f$8 = secondText;
        this.f$9 = thirdText;
        this.f$10 = firstValue;
        this.f$11 = fourthText;
        this.f$12 = secondValue;
    }

    @Override // java.lang.Runnable
    public final void run() {
        GlassInputService.$r8$lambda$GmMgDKNrdrBRDAk3MP25WDivBSw(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12);
    }
}
