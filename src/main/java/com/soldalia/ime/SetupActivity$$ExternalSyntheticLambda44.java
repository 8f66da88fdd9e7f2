/*
 * A Runnable that keeps a SetupActivity, four string arrays and two strings from its constructor
 * and, when run, passes all seven to a static method of SetupActivity.
 */
package com.soldalia.ime;

public final /* synthetic */ class SetupActivity$$ExternalSyntheticLambda44 implements Runnable {
    public final /* synthetic */ SetupActivity f$0;
    public final /* synthetic */ String[] f$1;
    public final /* synthetic */ String[] f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String[] f$4;
    public final /* synthetic */ String[] f$5;
    public final /* synthetic */ String f$6;

    public /* synthetic */ SetupActivity$$ExternalSyntheticLambda44(SetupActivity setupActivity, String[] array1, String[] array2, String text1, String[] array3, String[] array4, String text2) {
        this.f$0 = setupActivity;
        this.f$1 = array1;
        this.f$2 = array2;
        this.f$3 = text1;
        this.f$4 = array3;
        this.f$5 = array4;
        this.f$6 = text2;
    }

    @Override
    public final void run() {
        // The arguments go out in field order: the activity, two arrays, a string, two more
        // arrays, then the last string.
        SetupActivity.$r8$lambda$WYSHT4Qhyqq12kpX2Mk5qGc4Mt0(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
