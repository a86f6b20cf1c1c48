/*
 * Creator reached through MessageParcel.CREATOR. It rebuilds a parcel from its UUID string and
 * allocates typed arrays of the requested size.
 */
package com.elnotec.sdk.messages;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a MessageParcel via its package constructor.
 */
final class MessageParcelCreator implements Parcelable.Creator {

    public final Object createFromParcel(Parcel parcel) {
        return new MessageParcel(parcel);
    }

    public final Object[] newArray(int size) {
        return new MessageParcel[size];
    }
}
