package com.brilevan.sevenartlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.brilevan.sevenartlib.inscene.SceneElement;

import java.util.Random;

/**
 * A helper class that can manage and animate animation which works like snowing, raining, shooting,
 * exploring etc.<p>
 * This class allows to generate and manage sprites (particles). A sprite is a tiny-bitmap flying.
 * 
 */
public class SpriteAnimator {
    
    /**
     * Represents particle object used by {@link SpriteAnimator}
     */
    public static class Sprite extends SceneElement {
        public long bornTime;//born time
        public boolean isAlive;//flag for 'still alive' state 
        public boolean isNew;//flag navigating that sprite was created in current update run

        public Sprite() {
            super(0);
        }
    }
    
    private float mAngleRad;
    private float mAngleDeviationRad;
    private int mSpeed;
    private int mSpeedDeviation;
    
    //bitmap to be rendered when sprite is created
    //if null, a sprite will has no bitmap until it is set manually
    private Bitmap[] mBitmaps;
    
    //sprite's emit source. Sprites are emitted in random places within this rectangle
    private final Rect mEmitRect = new Rect(0, 0, 10, 10);//default emit region inital size
    
    //settings for sprite fade-in/out animation
    private int mFadeInDuration, mFadeOutDuration;
    
    //interval between successive sprite emits in ms
    private int mBornInterval;
    
    //sprite life in ms
    private int mLifeDuration;
    
    
    private boolean mGenerateNew;//true when new sprites will be generated
    
    
    private int mMaxSpriteCount;
    private Sprite[] mSprites;  //all sprites
    private int mSpriteCount;   //alive sprite count

    /**
     * This holds the number of born rounds already handled and trails the current round by at most
     * the rounds not yet caught up.
     */
    private int mBornRound;//sprite born round. Used to check if update is in a new born round
    
    private long mTimeSinceStart;//animation time

    private final Random mRandom = new Random();
    
    public SpriteAnimator() {
        // Dithering is a setting of SceneElement as a whole, so this affects every SceneElement,
        // not just this animator.
        SceneElement.setDitheringEnabled(false);
        mGenerateNew = true;
        
        mBornInterval = 2000;
        mLifeDuration = 2500;
        mSpeed = 10;
        
        setMaxSpriteCount(5);//create 5 sprites
    }

    //set sprite inactive when it is 'dead'
    private void cleanupOldSprite(int index) {
        // Only call this for an alive sprite; the count is decremented unconditionally.
        mSprites[index].isAlive = false;
        mSprites[index].isNew = false;
        mSpriteCount -= 1;
    }
    
    //assign sprite to unused (and at hint 'index')
    private void createNewSprite(int index) {
        final Sprite sprite = mSprites[index];
        
        sprite.isAlive = true;
        sprite.isNew = true;
        
        //born time is aligned to the start of the current born round
        sprite.bornTime = mTimeSinceStart - (mTimeSinceStart % mBornInterval);
        
        if (mBitmaps != null) {
            sprite.setBitmap(mBitmaps[mRandom.nextInt(mBitmaps.length)], true, false);
        }
        
        final int bLifeDuration = mLifeDuration;
        
        // The slot's previous animation is reused when present, so re-emitting a slot allocates
        // nothing.
        SceneElement.Animation animation = sprite.getPositionAnimation();
        if (animation == null) {
            SceneElement.LinearAnimation linearAnimation = new SceneElement.LinearAnimation();
            animation = linearAnimation;
            linearAnimation.setEffectiveValuesCount(2);//pos: left, top
        }

        // nextFloat() is in [0, 1), so the angle varies by at most half the deviation either way.
        // For example, a 20° deviation spreads sprites within about ±10° of the base angle.
        final float deviatedAngleRad = mAngleRad + mAngleDeviationRad * (0.5f - mRandom.nextFloat());

        //distance travelled equals speed (per second) * life duration in seconds
        final int speed = mSpeed;
        // nextInt() needs a positive bound, so a negative deviation throws here; zero is guarded
        // above. For example, a deviation of 10 yields 5 - [0..9], which is -4..5.
        final int speedDeviation = mSpeedDeviation == 0 ? 0 : (mSpeedDeviation / 2 - 
                mRandom.nextInt(mSpeedDeviation));
        
        // nextInt() needs a positive bound, so the emit rect must have a width and height of at
        // least 1. The spawn point then falls within [left, right) x [top, bottom).
        float[] startPos = {mEmitRect.left + mRandom.nextInt(mEmitRect.width()),
                mEmitRect.top + mRandom.nextInt(mEmitRect.height())};
        
        // Travel is speed * life in seconds along the angle. For example, speed 10 and life 2500
        // ms give 25 px. Angle 0 moves right, and a positive angle moves down because canvas y
        // grows downward.
        final float[] endPos = {
                (float)(startPos[0] + 
                ((speed + speedDeviation) * (bLifeDuration / 1000f)) * Math.cos(deviatedAngleRad)),
                (float)(startPos[1] + 
                ((speed + speedDeviation) * (bLifeDuration / 1000f)) * Math.sin(deviatedAngleRad)) };
                
        
        
        // A reused animation must be reset before it is reconfigured, or it would continue from
        // the previous life's state.
        animation.reset();
        animation.setDuration(bLifeDuration);
        animation.setValuesRange(startPos, endPos);
        
        sprite.setPositionAnimation(animation, false);
        
        //
        //Alpha
        final boolean isFade = (mFadeInDuration != 0) || (mFadeOutDuration != 0);
        
        // Without any fade, the slot's old alpha animation is dropped below, so the sprite is
        // drawn without alpha animation.
        animation = sprite.getAlphaAnimation();
        if (isFade) {
            if (animation == null) {
                SceneElement.LinearAnimation linearAnimation = new SceneElement.LinearAnimation();
                animation = linearAnimation;
                linearAnimation.setEffectiveValuesCount(1);
            }
        } else {
            animation = null;
        }
        
        if (isFade) {
            animation.reset();
            if ((mFadeInDuration != 0) && (mFadeOutDuration != 0)) {
                //fade-in at beginning and fade-out at the end
                animation.setDuration(mFadeInDuration);
                animation.setValuesRange(new float[]{0f}, new float[]{255f});
                animation.setStartOffset(0);
                // This relies on the fade-out length equalling the fade-in, which the fade setters
                // enforce when both are non-zero.
                animation.setRewindStartTime(mLifeDuration - mFadeInDuration);
            } else if (mFadeInDuration != 0) {
                //only fade-in
                animation.setDuration(mFadeInDuration);
                animation.setValuesRange(new float[]{0f}, new float[]{255f});
                animation.setStartOffset(0);
                animation.setRewindStartTime(0);
            } else if (mFadeOutDuration != 0) {
                //only fade-out
                animation.setDuration(mFadeOutDuration);
                animation.setValuesRange(new float[]{255f}, new float[]{0f});
                // The fade-out is timed to end with the life. For example, life 2500 and fade-out
                // 500 start it at 2000 ms.
                animation.setStartOffset(mLifeDuration - mFadeOutDuration);
                animation.setRewindStartTime(0);
            }
            
            sprite.setAlphaAnimation(animation);
            
        } else {
            sprite.setAlphaAnimation(null);
        }
        
        // The caller must pass a slot that is not alive, or the alive count drifts above the real
        // number.
        mSpriteCount++;
    }

    /**
     * Both fades must fit inside one life; a sum equal to the life is allowed. Callers validate
     * before assigning, so a rejected value leaves the fields unchanged.
     */
    private static void validateDurations(int lifeDurationMS, int fadeInDuration, int fadeOutDuration) {
        if (fadeInDuration + fadeOutDuration > lifeDurationMS) {
            throw new IllegalArgumentException(
                    "fadeIn + fadeOut must be <= " + lifeDurationMS);
        }
    }
    
    public float getAngle() {
        return (float)(mAngleRad * 180f / Math.PI);
    }
    
    public float getAngleDeviation() {
        return (float)(mAngleDeviationRad * 180f / Math.PI);
    }

    public int getBornInterval() {
        return mBornInterval;
    }

    /**
     * This returns the live rect, so changes to it move the emit region.
     */
    public Rect getEmitRect() {
        return mEmitRect;
    }
    
    public int getFadeInDuration() {
        return mFadeInDuration;
    }
    
    public int getFadeOutDuration() {
        return mFadeOutDuration;
    }
    
    public int getMaxSpriteCount() {
        return mMaxSpriteCount;
    }

    public int getSpeed() {
        return mSpeed;
    }
    
    public int getSpeedDeviation() {
        return mSpeedDeviation;
    }
    
    public Bitmap[] getSpriteBitmaps() {
        return mBitmaps;
    }

    public int getSpriteCount() {
        return mSpriteCount;
    }

    public int getSpriteLifeDuration() {
        return mLifeDuration;
    }

    /**
     * The array includes dead slots; check isAlive before using an entry.
     */
    public final Sprite[] getSprites() {
        return mSprites;
    }

    public long getTimeSinceStart() {
        return mTimeSinceStart;
    }

    public boolean isDitheringEnabled() {
        return SceneElement.isDitheringEnabled();
    }

    public boolean isGenerateNewEnabled() {
        return mGenerateNew;
    }

    public void render(Canvas canvas) {
        render(canvas, 0);
    }
    
    /**
     * Render all available sprites on this canvas
     * @param canvas
     * @param timeOffset
     */
    public void render(Canvas canvas, int timeOffset) {
        for (Sprite sprite : mSprites) {
            if (sprite.isAlive) {
                sprite.render(canvas, timeOffset);
            }
        }
    }
    
    /**
     * Clear sprite pool and prepare animator for next run
     */
    public void reset() {
        mTimeSinceStart = 0;
        // With the round counter at 0, the first sprite is emitted once the time reaches one born
        // interval.
        mBornRound = 0;
        
        int i = 0;
        for (Sprite sprite : mSprites) {
            if (sprite.isAlive) {
                cleanupOldSprite(i);
            }
            i++;
        }
    }
    
    /**
     * Set the direction angle in which sprites move
     * @param rotationAngle the angle in degrees
     */
    public void setAngle(float rotationAngle) {
        mAngleRad = (float)(rotationAngle * Math.PI / 180f);
    }
    
    /**
     * Add a deviation to a angle used to move sprites. A small deviation can make a a rain look 
     * like it is in wind.
     * @param newValue the deviation in degrees
     */
    public void setAngleDeviation(float newValue) {
        mAngleDeviationRad = (float)(newValue * Math.PI / 180f);
    }

    /**
     * Sets a new interval value that controls time between sprites generation
     * @param bornInterval new interval in ms
     */
    public void setBornInterval(int bornInterval) {
        // Must be greater than 0, because update() divides by this value and createNewSprite()
        // takes a modulo by it.
        mBornInterval = bornInterval;
    }
    
    /**
     * Enable / disable dithering when rendering performed with this animator
     * @param dithering false to disable dithering
     */
    public void setDitheringEnabled(boolean dithering) {
        // This changes the SceneElement-wide setting, not one limited to this animator.
        SceneElement.setDitheringEnabled(dithering);
    }
    
    /**
     * Change sprite emit rect.
     */
    public void setEmitRect(int left, int top, int right, int bottom) {
        mEmitRect.set(left, top, right, bottom);
    }

    public void setFadeInDuration(int duration) {
        // Validates the pair as it is stored below.
        validateDurations(mLifeDuration, duration,
                (mFadeOutDuration != 0) && (duration != 0) ? duration : mFadeOutDuration);
        mFadeInDuration = duration;
        
        // When both fades are non-zero, fade-out is forced to the new fade-in value.
        if ((mFadeOutDuration != 0) && (duration != 0)) {
            //fade-in and fade-out share the same duration
            mFadeOutDuration = duration;
        }
    }

    public void setFadeOutDuration(int duration) {
        // Validates the pair as it is stored below.
        validateDurations(mLifeDuration, mFadeInDuration,
                (mFadeInDuration != 0) && (duration != 0) ? mFadeInDuration : duration);
        mFadeOutDuration = duration;
        
        // When both fades are non-zero, the new fade-out is overridden by the current fade-in.
        if ((mFadeInDuration != 0) && (duration != 0)) {
            //fade-in and fade-out share the same duration
            mFadeOutDuration = mFadeInDuration;
        }
    }

    public void setGenerateNewEnabled(boolean generateNew) {
        mGenerateNew = generateNew;
    }
    
    /**
     * Set how much sprites is created
     * @param spriteCount
     */
    public void setMaxSpriteCount(int spriteCount) {
        mMaxSpriteCount = spriteCount;
        // A fresh pool replaces the old one, and sprites alive in the old pool are discarded.
        mSprites = new Sprite[spriteCount];
        mSpriteCount = 0;
        for (int i = 0; i < spriteCount; ++i) {
            mSprites[i] = new Sprite();
        }
    }

    public void setSpeed(int spdPixelsPerSecond) {
        mSpeed = spdPixelsPerSecond;
    }
    
    public void setSpeedDeviation(int speedDeviation) {
        mSpeedDeviation = speedDeviation;
    }

    /**
     * Set bitmaps for created sprites; each new sprite gets a random one of them
     * @param bitmaps bitmaps to be used or null
     */
    public void setSpriteBitmaps(Bitmap[] bitmaps) {
        mBitmaps = bitmaps;
    }
    
    /**
     * Set relative how long sprite live till it's killed. Fade in/out animation time is based on this
     * value. Default is 2500ms
     * @param liveTimeInMS
     */
    public void setSpriteLifeDuration(int liveTimeInMS) {
        validateDurations(liveTimeInMS, mFadeInDuration, mFadeOutDuration);
        mLifeDuration = liveTimeInMS;
    }

    /**
     * Update state of sprites. This function is also used to configure new sprites.
     * @param updateMS
     */
    public void update(int updateMS) {
        mTimeSinceStart += updateMS;
        
        final int spriteCount = mMaxSpriteCount;
        
        //Delete old sprites
        for (int i = 0; i < spriteCount; ++i) {
            if (!mSprites[i].isAlive) {
                continue;
            }
            // The comparison is strict, so a sprite is still alive at an age exactly equal to its
            // life duration.
            if (mTimeSinceStart - mSprites[i].bornTime > mLifeDuration) {
                cleanupOldSprite(i);
            }
        }
        
        //
        //Create new sprite
        final long bornRound = mTimeSinceStart / mBornInterval;
        // At most one sprite is emitted per update, and the counter advances by one. After a long
        // step, the missed rounds are caught up over later updates. For example, interval 2000 and
        // a 5000 ms step emit one sprite now and another next update.
        if (bornRound > mBornRound) {//do this in new round
            
            //create new particle only if generating is enabled
            //and there is available space for them
            if (mGenerateNew && mSpriteCount < spriteCount) {
                for (int i = 0; i < mMaxSpriteCount; ++i) {
                    if (!mSprites[i].isAlive) {
                        createNewSprite(i);
                        break;
                    }
                }
            }
            //increase round
            mBornRound++;
        }
        
        for (Sprite sprite : mSprites) {
            if (!sprite.isAlive) {
                continue;
            }

            if (sprite.isNew) {//sprite was emitted in current update run
                // A new sprite is advanced from its round-aligned born time rather than by
                // updateMS. For example, interval 2000 and time 4300 give bornTime 4000 and offset
                // 300.
                final int timeOffset = (int)(mTimeSinceStart - sprite.bornTime);//offset is positive

                sprite.isNew = false;//clean flag
                sprite.update(timeOffset);
            } else {
                sprite.update(updateMS);
            }
        }
    }
}
