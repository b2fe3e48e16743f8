/*
 * Holds one face feature as a byte array, by default FEATURE_SIZE bytes. The copy constructor and
 * clone duplicate the bytes, while the byte[] constructor and the setter keep the caller's array
 * itself.
 */
package com.taldenex.face;

public class FaceFeature {
    public static final int FEATURE_SIZE = 1032;
    byte[] featureData;

    /**
     * A null source yields a fresh zeroed buffer of FEATURE_SIZE bytes.
     */
    public FaceFeature(FaceFeature faceFeature) {
        if (faceFeature == null) {
            featureData = new byte[FEATURE_SIZE];
        } else {
            featureData = faceFeature.getFeatureData().clone();
        }
    }

    public FaceFeature() {
        featureData = new byte[FEATURE_SIZE];
    }

    public FaceFeature(byte[] featureData) {
        this.featureData = featureData;
    }

    public byte[] getFeatureData() {
        return featureData;
    }

    public void setFeatureData(byte[] featureData) {
        this.featureData = featureData;
    }

    @Override
    public FaceFeature clone() {
        return new FaceFeature(this);
    }
}
