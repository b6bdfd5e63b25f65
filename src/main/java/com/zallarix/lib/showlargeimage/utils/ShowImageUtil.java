/*
 * Computes a uniform scale pair that fits an image into a screen or bounding box, and the size
 * that results. The int overload turns non-positive dimensions into zero before passing them to
 * the float overload, which holds every fitting rule; computerScaleSize then multiplies the image
 * size by that pair.
 */
package com.zallarix.lib.showlargeimage.utils;

/**
 * 获取图片的标准缩放比,可根据屏幕宽高设定
 * 具体规则为：
 *  若图片宽高都大于屏幕宽高,按比例缩放到屏幕内能容纳的最大尺寸
 *  若图片宽高都小于3/4的屏幕宽高，按比例放大到屏幕内能容纳的最大尺寸
 *  若图片只有一边大于屏幕对应的一边，按比例缩小到该边与屏幕对等
 *  其余情况保持原样
 * */
public class ShowImageUtil {
    private ShowImageUtil() {}
    
    public static float[] computerScale(int width, int height, float screenWidth, float screenHeight) {
        // If either side is non-positive, width becomes 0, and height then becomes 0 too because
        // the check reads the updated width; the float overload returns 1,1 for that.
        width = width > 0 && height > 0 ? width : 0;
        height = width > 0 && height > 0 ? height : 0;
        return computerScale((float)width, (float)height, screenWidth, screenHeight);
    }
    
    public static float[] computerScale(float width, float height, float screenWidth, float screenHeight) {
        float[] scaleAry = new float[2];
        if (width == 0 || height == 0) {
            scaleAry[0] = 1;
            scaleAry[1] = 1;
            return scaleAry;
        }
        float scaleX = 1;
        float scaleY = 1;
        // Example: 100x200 on a 1080x1920 screen is under three quarters on both sides, so it is
        // enlarged: 1080/100=10.8 would make the height 2160, more than 1920, so the scale drops
        // to 1920/200=9.6, giving 960x1920.
        if ((width < screenWidth * 3 / 4 && height < screenHeight * 3 / 4) 
                || (width > screenWidth && height > screenHeight)) {
            if (width < height) {
                scaleX = screenWidth / width;
                if (scaleX * height > screenHeight) {
                    scaleX = screenHeight / height;
                }
                scaleY = scaleX;
            } else if (width > height) {
                scaleX = screenHeight / height;
                if (scaleX * width > screenWidth) {
                    scaleX = screenWidth / width;
                }
                scaleY = scaleX;
            } else {
                float minScreenSize = Math.min(screenHeight, screenWidth);
                scaleX = minScreenSize / width;
                scaleY = minScreenSize / height;
            }
        } else {
            // Reached when only one side overflows or the image lies between three quarters and
            // full size; only an overflowing side causes shrinking, otherwise both scales stay 1.
            if (width > screenWidth) {
                scaleX = screenWidth / width;
                scaleY = scaleX;
            } else if (height > screenHeight) {
                scaleY = screenHeight / height;
                scaleX = scaleY;
            } 
        }
        scaleAry[0] = scaleX;
        scaleAry[1] = scaleY;
        return scaleAry;
    }
    
    public static float[] computerScaleSize(float width, float height, float boundWidth, float boundHeight) {
        float[] retSizeArray = new float[2];
        // Non-positive or NaN dimensions fall back to the bound size itself.
        if (!(width > 0 && height > 0)) {
            retSizeArray[0] = boundWidth;
            retSizeArray[1] = boundHeight;
        } else {
            float[] scaleRate = computerScale(width, height, boundWidth, boundHeight);
            retSizeArray[0] = width * scaleRate[0];
            retSizeArray[1] = height * scaleRate[1];
        }
        return retSizeArray;
    }

}
