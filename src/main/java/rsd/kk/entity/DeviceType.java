/*
 * Names device categories through constant triples of code, numeric id and Chinese display name,
 * and carries an id/name pair across Android Parcels. The class itself never reads its constants;
 * it only stores, prints and parcels id and name. The ids are not consecutive (air conditioner 5,
 * projector 6, custom 101), so code that maps ids must use the constants rather than an index.
 */
package rsd.kk.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceType implements Parcelable {

    public final static String TYPE_STB = "STB";
    public final static int TYPE_STB_ID = 1;
    public final static String TYPE_STB_NAME = "机顶盒";

    public final static String TYPE_TV = "TV";
    public final static int TYPE_TV_ID = 2;
    public final static String TYPE_TV_NAME = "电视";

    public final static String TYPE_BOX = "BOX";
    public final static int TYPE_BOX_ID = 3;
    public final static String TYPE_BOX_NAME = "网络机顶盒";

    public final static String TYPE_Pro = "Pro";
    public final static int TYPE_Pro_ID = 6;
    public final static String TYPE_Pro_NAME = "投影仪";

    public final static String TYPE_AC = "AC";
    public final static int TYPE_AC_ID = 5;
    public final static String TYPE_AC_NAME = "空调";

    public final static String TYPE_OTHER = "other";
    public final static int TYPE_OTHER_ID = 101;
    public final static String TYPE_OTHER_NAME = "自定义";

    /**
     * Numeric category id; nothing here checks that it matches one of the *_ID constants.
     */
    public int id;
    public String name;

    public DeviceType() {
    }

    public DeviceType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads id then name, mirroring writeToParcel; a null name survives the round trip because
     * Parcel string writes and reads accept null.
     */
    protected DeviceType(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }

    @Override
    public String toString() {
        return "DeviceType{" +
                "id=" + id +
                ", name='" + name + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must stay in step with the Parcel constructor above.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }

    public static final Creator<DeviceType> CREATOR = new Creator<DeviceType>() {
        @Override
        public DeviceType createFromParcel(Parcel in) {
            return new DeviceType(in);
        }

        @Override
        public DeviceType[] newArray(int size) {
            return new DeviceType[size];
        }
    };
}
