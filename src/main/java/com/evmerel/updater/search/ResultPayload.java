/*
 * Holds an Intent, a title, a subtitle and three keyed maps of string, Intent and integer extras,
 * and flattens them into a Parcel so the payload can travel as bytes. writeToParcel and the
 * private Parcel constructor must stay in step: both handle the fields in the same order, intent
 * first and subtitle last, and changing one without the other misreads every later field.
 */
package com.evmerel.updater.search;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class ResultPayload implements Parcelable {
    public HashMap<String, Intent> intentExtras = new HashMap();
    /**
     * Final, so it is fixed at construction; the extras maps, title and subtitle stay public and
     * can still be replaced afterwards.
     */
    protected final Intent intent;
    public HashMap<String, Integer> intExtras = new HashMap();
    public String title;
    public HashMap<String, String> stringExtras = new HashMap();
    public String subtitle;

    /**
     * Parcelable factory used when reading payloads back; createFromParcel and newArray only
     * delegate to newPayload and newPayloadArray.
     */
    public static final Creator<ResultPayload> CREATOR = new Creator<ResultPayload>() {
        public ResultPayload newPayload(Parcel in) {
            return new ResultPayload(in);
        }

        public ResultPayload[] newPayloadArray(int size) {
            return new ResultPayload[size];
        }

        public ResultPayload createFromParcel(Parcel in) {
            return newPayload(in);
        }

        public ResultPayload[] newArray(int size) {
            return newPayloadArray(size);
        }
    };

    public ResultPayload(Intent intent) {
        this.intent = intent;
    }

    /**
     * Replaces the empty default maps with the caller's maps as given, so a null argument leaves
     * that field null.
     */
    public ResultPayload(Intent intent, HashMap<String, String> stringExtras,
            HashMap<String, Intent> intentExtras, HashMap<String, Integer> intExtras) {
        this.intent = intent;
        this.stringExtras = stringExtras;
        this.intentExtras = intentExtras;
        this.intExtras = intExtras;
    }

    private ResultPayload(Parcel in) {
        this.intent = (Intent) in.readParcelable(ResultPayload.class.getClassLoader());
        this.stringExtras = in.readHashMap(HashMap.class.getClassLoader());
        this.intentExtras = in.readHashMap(HashMap.class.getClassLoader());
        this.intExtras = in.readHashMap(HashMap.class.getClassLoader());
        this.title = in.readString();
        this.subtitle = in.readString();
    }

    /**
     * Returns 0 to report that the parcel holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.intent, flags);
        dest.writeMap(this.stringExtras);
        dest.writeMap(this.intentExtras);
        dest.writeMap(this.intExtras);
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
    }
}
