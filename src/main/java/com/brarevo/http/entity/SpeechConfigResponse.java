/*
 * Gson-mapped response of a speech configuration request: a status code, a message and a list of
 * device entries read from the "resultlist" array. Each JSON key is bound through @SerializedName
 * to an m-prefixed field, and isSuccess turns the code into a yes/no answer. Keys absent from the
 * JSON leave their fields null, so callers should check isSuccess and null before using the list.
 */
package com.brarevo.http.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SpeechConfigResponse {

    /**
     * The raw status string that isSuccess compares.
     */
    @SerializedName(value = "code")
    private String mCode;
    @SerializedName(value = "msg")
    private String mMsg;
    /**
     * Null when the JSON has no "resultlist" key; each array element becomes one Resultlist.
     */
    @SerializedName(value = "resultlist")
    private List<Resultlist> mResultlist;

    /**
     *  返回code为 0000
     *
     * @return true
     */
    public boolean isSuccess() {
        // The constant comes first, so a null code gives false rather than an exception; the
        // comparison is on text, so "0" or "00000" is not success.
        return "0000".equals(mCode);
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        this.mCode = code;
    }

    public String getMsg() {
        return mMsg;
    }

    public void setMsg(String msg) {
        this.mMsg = msg;
    }

    public List<Resultlist> getResultlist() {
        return mResultlist;
    }

    public void setResultlist(List<Resultlist> resultlist) {
        this.mResultlist = resultlist;
    }

    /**
     * One device entry of the list; every field is a string taken from the key of the same name
     * without the m prefix, e.g. "did" fills mDid.
     */
    public static class Resultlist {

        @SerializedName(value = "alias")
        private String mAlias;
        @SerializedName(value = "brand")
        private String mBrand;
        @SerializedName(value = "color")
        private String mColor;
        @SerializedName(value = "description")
        private String mDescription;
        @SerializedName(value = "device")
        private String mDevice;
        @SerializedName(value = "did")
        private String mDid;
        @SerializedName(value = "feature")
        private String mFeature;
        @SerializedName(value = "location")
        private String mLocation;
        @SerializedName(value = "model")
        private String mModel;
        @SerializedName(value = "scene")
        private String mScene;
        @SerializedName(value = "type")
        private String mType;


        /**
         * These accessors keep the field's m prefix, so callers use getmAlias rather than
         * getAlias, unlike the outer class's getCode.
         */
        public String getmAlias() {
            return mAlias;
        }

        public void setmAlias(String mAlias) {
            this.mAlias = mAlias;
        }

        public String getmBrand() {
            return mBrand;
        }

        public void setmBrand(String mBrand) {
            this.mBrand = mBrand;
        }

        public String getmColor() {
            return mColor;
        }

        public void setmColor(String mColor) {
            this.mColor = mColor;
        }

        public String getmDescription() {
            return mDescription;
        }

        public void setmDescription(String mDescription) {
            this.mDescription = mDescription;
        }

        public String getmDevice() {
            return mDevice;
        }

        public void setmDevice(String mDevice) {
            this.mDevice = mDevice;
        }

        public String getmDid() {
            return mDid;
        }

        public void setmDid(String mDid) {
            this.mDid = mDid;
        }

        public String getmFeature() {
            return mFeature;
        }

        public void setmFeature(String mFeature) {
            this.mFeature = mFeature;
        }

        public String getmLocation() {
            return mLocation;
        }

        public void setmLocation(String mLocation) {
            this.mLocation = mLocation;
        }

        public String getmModel() {
            return mModel;
        }

        public void setmModel(String mModel) {
            this.mModel = mModel;
        }

        public String getmScene() {
            return mScene;
        }

        public void setmScene(String mScene) {
            this.mScene = mScene;
        }

        public String getmType() {
            return mType;
        }

        public void setmType(String mType) {
            this.mType = mType;
        }

        @Override
        public String toString() {
            // Joins every field as name and value, printing null for missing keys, e.g. "mAlias
            // =lamp ;mBrand =null ;..." through mType.
            return "mAlias =" + mAlias
                    + " ;mBrand =" + mBrand
                    + " ;mColor =" + mColor
                    + " ;mDescription =" + mDescription
                    + " ;mDevice =" + mDevice
                    + " ;mDid =" + mDid
                    + " ;mFeature =" + mFeature
                    + " ;mLocation =" + mLocation
                    + " ;mModel =" + mModel
                    + " ;mScene =" + mScene
                    + " ;mType =" + mType;

        }
    }

}
