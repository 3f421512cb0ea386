/*
 * Parcelable holder for an IntentSender, an optional Intent and two flag ints, written in the
 * order a, b, c, d; anything that reads it back through CREATOR must consume the values in that
 * same order.
 */
package androidx.activity.result;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

import checks.NullChecks;

public final class j_2 implements Parcelable {

    public static final Parcelable.Creator<j_2> CREATOR = new a_2(1);

    public final IntentSender a;

    public final Intent b;

    public final int c;
    public final int d;

    public j_2(IntentSender intentSender, Intent intent, int flagsMask, int flagsValues) {
        // Only the sender is null-checked; b may be null and is then written as a null parcelable.
        NullChecks.checkParameter("intentSender", intentSender);
        this.a = intentSender;
        this.b = intent;
        this.c = flagsMask;
        this.d = flagsValues;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        NullChecks.checkParameter("dest", parcel);
        parcel.writeParcelable(this.a, flags);
        parcel.writeParcelable(this.b, flags);
        parcel.writeInt(this.c);
        parcel.writeInt(this.d);
    }
}
