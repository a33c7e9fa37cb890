/*
 * Checks three animation rules: a SpriteAnimator emits again after its maximum sprite count
 * changes, a repeating SceneElement.LinearAnimation keeps its period after reset, and a
 * ParticleEngine type wider than its rect still gets one stripe.
 */
package com.brilevan.sevenartlib;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.brilevan.sevenartlib.inscene.SceneElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnimationRulesTest {

	@Test
	public void aNewSpritePoolEmitsAgain() {
		SpriteAnimator animator = new SpriteAnimator();
		animator.setSpriteBitmaps(new Bitmap[] { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888) });
		animator.setEmitRect(0, 0, 100, 100);
		animator.setMaxSpriteCount(2);
		animator.setSpriteLifeDuration(100000);
		for (int i = 0; i < 3; i++) {
			// Three 2000 ms updates fill the pool of two; the long life of 100000 means no sprite
			// expires in the meantime.
			animator.update(2000);
		}
		assertEquals(2, animator.getSpriteCount());
		animator.setMaxSpriteCount(3);
		animator.update(2000);
		// After the maximum changes, only one sprite exists after a single update, so the earlier
		// two are gone and emission has started again.
		assertEquals(1, animator.getSpriteCount());
	}

	@Test
	public void aRepeatingAnimationRepeatsAfterAReset() {
		SceneElement.LinearAnimation animation = new SceneElement.LinearAnimation();
		animation.setEffectiveValuesCount(1);
		animation.setDuration(1000);
		animation.setRepeatPeriodDuration(2000);
		animation.setValuesRange(new float[] { 0 }, new float[] { 100 });
		// three periods, then a reset
		for (int i = 0; i < 12; i++) {
			animation.update(500);
		}
		animation.reset();
		animation.update(500);
		animation.update(1000);
		// After the reset, 500 + 1000 = 1500 ms is past the 1000 ms duration but inside the 2000
		// ms period, so the value rests at its end of 100.
		assertEquals(100, animation.getValues()[0], 0.01f);
		// half way through the next period
		animation.update(1000);
		// 2500 ms is 500 ms into the second period: 500 / 1000 of the range 0 to 100 gives 50.
		assertEquals(50, animation.getValues()[0], 0.01f);
	}

	@Test
	public void typesWiderThanTheRectGetOneStripe() {
		ParticleEngine particles = new ParticleEngine();
		particles.addType(1, 200, 10);
		particles.setRect(0, 0, 100, 100);
		assertEquals(11, particles.generate(-1));
	}
}
