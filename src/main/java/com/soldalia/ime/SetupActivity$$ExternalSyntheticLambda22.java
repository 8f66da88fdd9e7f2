/*
 * Captures a SetupActivity, four string arrays and two strings. When run, it passes them
 * unchanged, in constructor order, to SetupActivity.$r8$lambda$P8mnECDDmiQo3qon1NseYqZpAzU.
 */
package com.soldalia.ime;

public final class SetupActivity$$ExternalSyntheticLambda22 implements Runnable {
    public final SetupActivity f$0;
    public final String[] f$1;
    public final String[] f$2;
    public final String f$3;
    public final String[] f$4;
    public final String[] f$5;
    public final String f$6;

    public SetupActivity$$ExternalSyntheticLambda22(SetupActivity activity, String[] first, String[] second, String title, String[] third, String[] fourth, String footer) {
        this.f$0 = activity;
        this.f$1 = first;
        this.f$2 = second;
        this.f$3 = title;
        this.f$4 = third;
        this.f$5 = fourth;
        this.f$6 = footer;
    }

    @Override
    public final void run() {
        SetupActivity.$r8$lambda$P8mnECDDmiQo3qon1NseYqZpAzU(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
