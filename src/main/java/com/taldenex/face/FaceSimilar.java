/*
 * Holds the similarity score that compareFaceFeature writes; it starts at 0.
 */
package com.taldenex.face;

/**
 * 人脸相似度
 */
public class FaceSimilar {
    public float score = 0f;

    public float getScore() {
        return score;
    }
}
