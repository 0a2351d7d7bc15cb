/*
 * Holds one link between a brand and a universal infrared code set for a device type, plus its
 * rank in the universal code table, and carries it across Android Parcels. writeToParcel writes
 * the four ints in a fixed order and the Parcel constructor reads them back in that same order, so
 * both sides must change together.
 */
package rsd.kk.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 品牌与万能红外码库控关联表
 *
 */

public class BrandRemoteRel implements Parcelable {

    //设备类型ID
    public int device_type_id;
    public int brand_id;//品牌ID
    public int remote_id;//万能遥控
    public int rank;//万能码表中排序


    public BrandRemoteRel() {
    }

    public BrandRemoteRel(int device_type_id, int brand_id, int remote_id, int rank) {
        this.device_type_id = device_type_id;
        this.brand_id = brand_id;
        this.remote_id = remote_id;
        this.rank = rank;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side would
     * silently swap values such as brand_id and remote_id.
     */
    protected BrandRemoteRel(Parcel in) {
        device_type_id = in.readInt();
        brand_id = in.readInt();
        remote_id = in.readInt();
        rank = in.readInt();
    }

    @Override
    public String toString() {
        return "BrandRemoteRel{" +
                "device_type_id=" + device_type_id +
                ", brand_id=" + brand_id +
                ", remote_id=" + remote_id +
                ", rank=" + rank +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(device_type_id);
        dest.writeInt(brand_id);
        dest.writeInt(remote_id);
        dest.writeInt(rank);
    }

    /**
     * Android finds this public static field by name to rebuild instances from a Parcel.
     */
    public static final Creator<BrandRemoteRel> CREATOR = new Creator<BrandRemoteRel>() {
        @Override
        public BrandRemoteRel createFromParcel(Parcel in) {
            return new BrandRemoteRel(in);
        }

        @Override
        public BrandRemoteRel[] newArray(int size) {
            return new BrandRemoteRel[size];
        }
    };
}
