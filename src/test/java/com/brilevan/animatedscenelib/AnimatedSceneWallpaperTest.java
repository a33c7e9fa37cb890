/*
 * Robolectric tests that run the animated scene wallpaper on a host bitmap surface and check real
 * frame pixels. They cover the loading screen, snow that falls and wraps, a scene that shifts with
 * scroll offsets except in preview, and a touch that freezes the particles until release. Private
 * fields are read by reflection so particle positions can be compared frame to frame.
 */
package com.brilevan.animatedscenelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.brilevan.host.BitmapSurfaceHolder;
import com.brilevan.host.ShadowWallpaperEngine;
import com.brilevan.host.WallpaperHost;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimatedSceneWallpaperTest {

	/**
	 * This is the opaque ARGB form of the scene background #0b1a33. A frame whose top-left pixel
	 * has this colour counts as a drawn scene rather than the black loading screen.
	 */
	private static final int BACKGROUND = 0xff0b1a33;

	private WallpaperService.Engine mEngine;

	@After
	public void stop() {
		if (mEngine != null) {
			WallpaperHost.stop(mEngine);
		}
	}

	/**
	 * Depends on the engine's private field being named mScene, and on AnimatedScene's field being
	 * named mEngine below; a rename makes these throw NoSuchFieldException.
	 */
	private AnimatedScene scene() throws Exception {
		Field field = mEngine.getClass().getDeclaredField("mScene");
		field.setAccessible(true);
		return (AnimatedScene) field.get(mEngine);
	}

	private ParticleEngine particles() throws Exception {
		Field field = AnimatedScene.class.getDeclaredField("mEngine");
		field.setAccessible(true);
		return (ParticleEngine) field.get(scene());
	}

	/**
	 * Loading may take several frames, so this pulls up to 100 more. It returns the last frame
	 * even if the colour never appeared, which leaves the failure to the caller's assertion.
	 */
	private Bitmap loadedFrame() {
		BitmapSurfaceHolder holder = WallpaperHost.holder(mEngine);
		Bitmap frame = holder.nextFrame();
		for (int i = 0; i < 100 && frame.getPixel(0, 0) != BACKGROUND; i++) {
			frame = holder.nextFrame();
		}
		return frame;
	}

	private void touch(int action) {
		WallpaperHost.touch(mEngine, action, 10, 10);
	}

	@Test
	public void showsLoadingThenFallingSnow() throws Exception {
		AnimatedSceneWallpaper service = Robolectric.setupService(AnimatedSceneWallpaper.class);
		mEngine = service.onCreateEngine();
		BitmapSurfaceHolder holder = WallpaperHost.holder(mEngine);
		mEngine.onCreate(holder);
		mEngine.onSurfaceCreated(holder);
		// no scene yet: black with "Loading..." in the middle
		Bitmap loading = holder.lastFrame();
		assertEquals(Color.BLACK, loading.getPixel(0, 0));
		assertTrue(countWhite(loading) > 0);

		// The test expects the scene only after the surface gets its size and the engine turns
		// visible.
		mEngine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, ShadowWallpaperEngine.width(), ShadowWallpaperEngine.height());
		mEngine.onVisibilityChanged(true);
		Bitmap snow = loadedFrame();
		assertEquals(BACKGROUND, snow.getPixel(0, 0));
		assertTrue(countWhite(snow) > 100);

		ParticleEngine particles = particles();
		float[] before = positions(particles);
		boolean wrapped = false;
		// Takes up to 60 frames 100 ms apart. A particle whose y went down has wrapped, and it
		// must land near the top, at a y under 150.
		for (int i = 0; i < 60 && !wrapped; i++) {
			Thread.sleep(100);
			holder.nextFrame();
			float[] after = positions(particles);
			for (int p = 0; p < after.length; p++) {
				if (after[p] < before[p]) {
					// back at the top of the scene
					assertTrue(after[p] < 150);
					wrapped = true;
				}
			}
			// On the first step, each particle either fell further or jumped up by more than 100
			// px, so none may stand still or drift up a little.
			if (i == 0) {
				for (int p = 0; p < after.length; p++) {
					assertTrue(after[p] > before[p] || after[p] < before[p] - 100);
				}
			}
			before = after;
		}
		assertTrue(wrapped);

		// the surface goes, at once after it came too, and comes back: it paints the snow again
		mEngine.onSurfaceDestroyed(holder);
		mEngine.onSurfaceCreated(holder);
		mEngine.onSurfaceDestroyed(holder);
		mEngine.onSurfaceCreated(holder);
		mEngine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, ShadowWallpaperEngine.width(), ShadowWallpaperEngine.height());
		mEngine.onVisibilityChanged(true);
		assertEquals(BACKGROUND, loadedFrame().getPixel(0, 0));
	}

	@Test
	public void particlesWrapIntoTheTypesThatAreLeft() {
		ParticleEngine particles = new ParticleEngine();
		for (int type = 1; type <= 3; type++) {
			particles.addType(type, 10, 10);
		}
		particles.setRect(0, 0, 100, 100);
		particles.generate(-1);
		particles.start(100);
		particles.removeType(3);
		// 109 px on: all but the top row wrap to the top and take another type
		particles.mStartTime -= 1090;
		particles.update();
		for (int i = 0; i < particles.getCount(); i++) {
			// A particle at y 90 or less has wrapped to the top, and after removeType(3) the wrap
			// must give it type 1 or 2. Those still below y 90 may keep type 3.
			assertTrue(particles.getY(i) > 90 || particles.getTypeOf(i) != 3);
		}
	}

	private static float[] positions(ParticleEngine particles) {
		float[] y = new float[particles.getCount()];
		for (int i = 0; i < y.length; i++) {
			y[i] = particles.getY(i);
		}
		return y;
	}

	private static int countWhite(Bitmap frame) {
		int n = 0;
		for (int y = 0; y < frame.getHeight(); y++) {
			for (int x = 0; x < frame.getWidth(); x++) {
				n += frame.getPixel(x, y) == Color.WHITE ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void scrollShiftsTheSceneExceptInPreview() {
		mEngine = WallpaperHost.start(Robolectric.setupService(AnimatedSceneWallpaper.class), false);
		loadedFrame();
		// The touch down freezes the particles, so the two frames can differ only by the scroll.
		touch(MotionEvent.ACTION_DOWN);
		// AnimatedScene.draw shifts the scene by -xOffset × (sceneWidth - width), so going from
		// offset 0 to 1 moves it left by sceneWidth - width. Half the screen width fits a scene
		// 150 percent wide: for example, a 480 px screen gives a 720 px scene and a 240 px shift.
		int shift = ShadowWallpaperEngine.width() / 2;
		mEngine.onOffsetsChanged(0, 0, 0.5f, 0, 0, 0);
		Bitmap left = WallpaperHost.holder(mEngine).nextFrame();
		mEngine.onOffsetsChanged(1, 0, 0.5f, 0, 0, 0);
		Bitmap right = WallpaperHost.holder(mEngine).nextFrame();
		assertFalse(left.sameAs(right));
		// The left frame without its first shift columns must equal the right frame's first
		// columns, which is the same content moved left.
		Bitmap leftPart = Bitmap.createBitmap(left, shift, 0, left.getWidth() - shift, left.getHeight());
		assertTrue(leftPart.sameAs(Bitmap.createBitmap(right, 0, 0, left.getWidth() - shift, left.getHeight())));
		WallpaperHost.stop(mEngine);

		mEngine = WallpaperHost.start(Robolectric.setupService(AnimatedSceneWallpaper.class), true);
		loadedFrame();
		touch(MotionEvent.ACTION_DOWN);
		Bitmap middle = WallpaperHost.holder(mEngine).nextFrame();
		mEngine.onOffsetsChanged(1, 0, 0.5f, 0, 0, 0);
		assertTrue(middle.sameAs(WallpaperHost.holder(mEngine).nextFrame()));
	}

	@Test
	public void touchFreezesTheSnowUntilReleased() throws Exception {
		mEngine = WallpaperHost.start(Robolectric.setupService(AnimatedSceneWallpaper.class), false);
		BitmapSurfaceHolder holder = WallpaperHost.holder(mEngine);
		loadedFrame();
		ParticleEngine particles = particles();
		// Two rounds, frozen for 1 s and then 0.3 s, check that every freeze and release works,
		// not just the first.
		for (int round = 0; round < 2; round++) {
			touch(MotionEvent.ACTION_DOWN);
			Bitmap frozen = holder.nextFrame();
			float[] stopped = positions(particles);
			Thread.sleep(round == 0 ? 1000 : 300);
			assertTrue(frozen.sameAs(holder.nextFrame()));
			long resumed = System.currentTimeMillis();
			touch(MotionEvent.ACTION_UP);
			holder.nextFrame();
			// it falls on from where it stopped, each time: at most 50 px/s since the touch up
			float[] going = positions(particles);
			// The allowed fall is 50 px per second over the time since the touch up, plus 2 px of
			// slack. A particle under y 60 is exempt because it may have wrapped. A jump covering
			// the whole frozen time would exceed this limit.
			float most = 50 * (System.currentTimeMillis() - resumed) / 1000f + 2;
			for (int p = 0; p < going.length; p++) {
				assertTrue(going[p] - stopped[p] <= most || going[p] < 60);
			}
			Thread.sleep(200);
			assertFalse(frozen.sameAs(holder.nextFrame()));
		}
	}
}
