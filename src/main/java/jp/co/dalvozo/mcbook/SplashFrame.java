/*
 * Describes one splash frame: an image resource, a background color, an in-animation resource, and
 * how long the frame stays after its animation ends.
 */
package jp.co.dalvozo.mcbook;

final class SplashFrame {
    int mImageResId;
    int mColor;
    int mAnimResId;
    
    long mDuration;

    public SplashFrame(int imageResId, int color, int animResId) {
        mImageResId = imageResId;
        mColor      = color;
        mAnimResId  = animResId;
        // The default stay is 300 ms. SplashTask waits for the animation duration plus this value
        // before moving to the next frame.
        mDuration   = 300;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder(256);
        sb.append('{');
        sb.append(" mImageResId="); sb.append(mImageResId);
        sb.append(", mColor=");     sb.append(mColor);
        sb.append(", mAnimResId="); sb.append(mAnimResId);
        sb.append(", mDuration=");  sb.append(mDuration);
        sb.append(" }");
        return sb.toString();
    }
}
