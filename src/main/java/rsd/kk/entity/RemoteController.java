/*
 * Models a remote controller as an id, a frequency, a type, a list of tag/value extras and a list
 * of keys, each key pairing an id with a pulse string. All three classes are Parcelable and follow
 * the same pattern: writeToParcel writes fields in a fixed order and a protected Parcel
 * constructor reads them back in that order. The controller parcels its extras through
 * Ext.CREATOR, but it never writes keys, so a controller rebuilt from a Parcel has keys null. Key
 * has no constructor that takes values; its fields are set by direct assignment.
 */
package rsd.kk.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 遥控器
 *
 */

public class RemoteController implements Parcelable {

    public int id;            //	遥控器ID
    public int frequency;     //	频率
    public int type;          //遥控器类型

    public List<Ext> exts;
    /**
     * Not set by any constructor and not parcelled, so it is null unless assigned after
     * construction.
     */
    public List<Key> keys;


    public RemoteController() {
    }

    /**
     * Leaves keys unset; callers that need keys must assign the field afterwards.
     */
    public RemoteController(int id, int frequency, int type, List<Ext> exts) {
        this.id = id;
        this.frequency = frequency;
        this.type = type;
        this.exts = exts;
    }

    protected RemoteController(Parcel in) {
        id = in.readInt();
        frequency = in.readInt();
        type = in.readInt();
        // Reads the extras written by writeTypedList; a null exts list was written as null and
        // comes back as null rather than as an empty list.
        exts = in.createTypedArrayList(Ext.CREATOR);
    }

    @Override
    public String toString() {
        return "RemoteController{" +
                "id=" + id +
                ", frequency=" + frequency +
                ", type=" + type +
                ", exts=" + exts +
                ", keys=" + keys +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(frequency);
        dest.writeInt(type);
        // Only id, frequency, type and exts cross the Parcel; the order must match the Parcel
        // constructor.
        dest.writeTypedList(exts);
    }

    /**
     * One extra attribute of a controller, a numeric tag with a string value, parcelled as int
     * then string.
     */
    public static class Ext implements Parcelable {
        public int tag;
        public String value;

        public Ext() {
        }

        public Ext(int tag, String value) {
            this.tag = tag;
            this.value = value;
        }

        protected Ext(Parcel in) {
            tag = in.readInt();
            value = in.readString();
        }

        @Override
        public String toString() {
            return "Ext{" +
                    "tag=" + tag +
                    ", value='" + value + '\'' +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(tag);
            dest.writeString(value);
        }

        public static final Creator<Ext> CREATOR = new Creator<Ext>() {
            @Override
            public Ext createFromParcel(Parcel in) {
                return new Ext(in);
            }

            @Override
            public Ext[] newArray(int size) {
                return new Ext[size];
            }
        };
    }

    /**
     * One controller key: id is the key value and pulse is its signal carried as a string;
     * parcelled as int then string.
     */
    public static class Key implements Parcelable {
        public int id;            //	键值
        public String pulse;

        public Key() {
        }

        protected Key(Parcel in) {
            id = in.readInt();
            pulse = in.readString();
        }

        @Override
        public String toString() {
            return "Key{" +
                    "id=" + id +
                    ", pulse='" + pulse + '\'' +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(pulse);
        }

        public static final Creator<Key> CREATOR = new Creator<Key>() {
            @Override
            public Key createFromParcel(Parcel in) {
                return new Key(in);
            }

            @Override
            public Key[] newArray(int size) {
                return new Key[size];
            }
        };
    }

    public static final Creator<RemoteController> CREATOR = new Creator<RemoteController>() {
        @Override
        public RemoteController createFromParcel(Parcel in) {
            return new RemoteController(in);
        }

        @Override
        public RemoteController[] newArray(int size) {
            return new RemoteController[size];
        }
    };

}
